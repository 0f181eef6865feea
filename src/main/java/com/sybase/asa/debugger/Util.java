/*
 * Static helpers for a debugger: resource-string lookup, message wrapping and tokenizing, string
 * sorting and de-duplication, source-file location and reading, and number formatting. Number
 * formatting is controlled by six static flags that the Display* setters, LoadSettings and
 * SaveSettings share, so every ToString call uses whatever was last set or loaded. Resource
 * lookups go through initResources, which loads the "Debug" bundle once and keeps it in a static
 * field. Sorting runs from EnumerationToVector through SortStringVector and Sort, with doCompare
 * deciding the order.
 */
package com.sybase.asa.debugger;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a generic utility class.  All methods are static.
 * All of the public routines are independent of any AWT or GUI classes.
 */
public class Util implements ProcDebugConst {

	private static ResourceBundle _resources = null;

	/**
	 * Each flag below selects a ToString format; all start false, which gives plain decimal output
	 * and quoted characters.
	 */
	private static boolean _print;

	private static boolean _charInt;
	private static boolean _charHex;
	private static boolean _byteHex;
	private static boolean _shortHex;
	private static boolean _intHex;
	private static boolean _longHex;

	public static void DisplayCharHex(boolean set) {
		_charHex = set;
	}

	public static void DisplayCharInt(boolean set) {
		_charInt = set;
	}

	public static void DisplayByteHex(boolean set) {
		_byteHex = set;
	}

	public static void DisplayShortHex(boolean set) {
		_shortHex = set;
	}

	public static void DisplayIntHex(boolean set) {
		_intHex = set;
	}

	public static void DisplayLongHex(boolean set) {
		_longHex = set;
	}

	/**
	 * Loads the bundle only while the field is still null, so repeated calls are cheap; if loading
	 * fails the field stays null and the next call tries again.
	 */
	public static void initResources() {
		if (_resources == null) {
			try {
				_resources = ResourceBundle.getBundle("Debug");
			} catch (MissingResourceException ex) {
				debugln("ERROR: Could not initialize resource bundle: " + ex);
			}
		}
	}

	private static final String FILE_SEPARATOR
		= System.getProperty("file.separator");
	private static final String PATH_SEPARATOR
		= System.getProperty("path.separator");

	public static void debugln(Object msg) {
	}

	static void Beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	static void ConsoleOutput(String str) {
		System.out.println(str);
	}

	static void Sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Returns null when the key or the bundle is missing, so callers must handle a null result.
	 */
	public static String rs(String id) {
		initResources();
		String ret_value;
		try {
			ret_value = _resources.getString(id);
		} catch (Exception ex) {
			ret_value = null;
			debugln("ERROR: Resource string not found: " + id);
			if (_resources == null) {
				debugln("ERROR: Resource file not found.");
			}
		}
		return ret_value;
	}

	/**
	 * Returns char 0 on any failure, including a missing bundle or an empty string. It does not
	 * call initResources, so rs or initResources must have loaded the bundle first.
	 */
	static char rsChar(String id) {
		char ret_value;
		try {
			ret_value = _resources.getString(id).charAt(0);
		} catch (Exception ex) {
			ret_value = (char) 0;
		}
		return ret_value;
	}

	/**
	 * Word-wraps at roughly 25 characters and returns the number of lines; with a null array it
	 * only counts. A new line starts once the current one reaches 25 characters, so a line can run
	 * past 25 by one word. Each word keeps a trailing space, so "a b" gives one line "a b ". Empty
	 * input still counts one line, holding "".
	 */
	static int Fill(String from, String[] to) {
		int ndx = 0;
		StringTokenizer tok = new StringTokenizer(from);
		String buf = "";
		while (tok.hasMoreTokens()) {
			if (buf.length() >= 25) {
				if (to != null) {
					to[ndx] = buf;
				}
				++ndx;
				buf = "";
			}
			buf += tok.nextToken() + " ";
		}
		if (to != null) {
			to[ndx] = buf;
		}
		++ndx;

		return ndx;
	}

	/**
	 * Calls Fill twice: once to size the array and once to fill it, so both passes must split the
	 * text the same way.
	 */
	static String[] FmtMsg(String msg) {
		String[] msg_array = new String[Fill(msg, null)];
		Fill(msg, msg_array);
		return msg_array;
	}

	static String[] Tokenize(String str) {
		Vector vFrom = new Vector();
		StringTokenizer tok = new StringTokenizer(str);
		while (tok.hasMoreTokens()) {
			vFrom.addElement(tok.nextToken());
		}

		String[] vTo = new String[vFrom.size()];
		for (int i = 0; i < vTo.length; i++) {
			vTo[i] = (String) vFrom.elementAt(i);
		}

		return vTo;
	}

	/**
	 * Returns the index in str of the first case-insensitive match of ref, or -1 if there is none.
	 */
	static int indexOfIgnoreCase(String str, String ref) {
		return str.toLowerCase().indexOf(ref.toLowerCase());
	}

	public static Vector<Object> EnumerationToVector(Enumeration enumeration) {
		Vector<Object> elems = new Vector<Object>();
		while (enumeration.hasMoreElements()) {
			elems.addElement(enumeration.nextElement());
		}
		return elems;
	}

	/**
	 * Null input gives an empty array; elements must be Strings or toArray throws
	 * ArrayStoreException.
	 */
	public static String[] enumerationToStringArray(Enumeration enumeration) {

		ArrayList<Object> ret = new ArrayList<Object>();
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				ret.add(enumeration.nextElement());
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Takes an <code>Enumeration</code> (assumed to return <code>Strings</code>) and returns a sorted <code>Vector
	 * </code> with string elements. Leaves out all non-unique elements.
	 * 
	 * @param enumeration
	 *            the enumeration
	 * @return the vector
	 */
	public static Vector EnumerationToUniqSortedStringVector(
		Enumeration enumeration) {

		// Sorting case-sensitively puts equal elements next to each other, so each run of equal
		// elements can be collapsed to its first element.
		Vector vv = EnumerationToSortedStringVector(enumeration, false);

		Vector ret = new Vector();
		for (int i = 0; i < vv.size(); i++) {
			Object elem = vv.elementAt(i);
			ret.addElement(elem);
			// skip past all following elements equal to this one
			int next = vv.size();
			for (int j = i + 1; j < vv.size(); j++) {
				if (!vv.elementAt(j).equals(elem)) {
					next = j;
					break;
				}
			}
			// The outer loop's i++ then lands on the first element that differs, for example [a,
			// a, b] gives [a, b].
			i = next - 1;
		}

		return ret;
	}

	public static Vector EnumerationToSortedStringVector(
		Enumeration enumeration,
		boolean ignoreCase) {

		Vector vv = EnumerationToVector(enumeration);
		SortStringVector(vv, ignoreCase);
		return vv;
	}

	public static int CompareIgnoreCase(Object o1, Object o2) {
		return doCompare(o1, o2, true);
	}

	/**
	 * In the ignoreCase branch, strings are compared character by character after lowercasing; if
	 * one is a prefix of the other, the shorter sorts first. For example, "abc" against "ABCD"
	 * gives 3 - 4 = -1. Otherwise it is String.compareTo on the toString values.
	 */
	static int doCompare(Object o1, Object o2, boolean ignoreCase) {
		if (ignoreCase) {
			String s1 = o1.toString();
			String s2 = o2.toString();
			int n1 = s1.length();
			int n2 = s2.length();
			int min = Math.min(n1, n2);
			int i = 0;
			while (min-- != 0) {
				char ch1 = s1.charAt(i);
				char ch2 = s2.charAt(i);
				ch1 = Character.toLowerCase(ch1);
				ch2 = Character.toLowerCase(ch2);
				if (ch1 != ch2) {
					return ch1 - ch2;
				}
				i++;
			}
			return n1 - n2;
		} else {
			return o1.toString().compareTo(o2.toString());
		}
	}

	/**
	 * Interface specifing the routine to compare two <code>Objects</code>.
	 */
	public interface SortRoutine {
		/**
		 * Compares two <code>Objects</code>.
		 * 
		 * @param o1
		 *            the first <code>Object</code>
		 * @param o2
		 *            the second <code>Object</code>
		 * @return an integer < 0 if <i>o1</i> is less than <i>o2</i>, 0 if they are equal, and > 0 if <i>o1</i> is
		 *         greater
		 */
		public int Compare(Object o1, Object o2);
	}

	/**
	 * Copies the elements to an array, sorts them with Arrays.sort (stable for objects, so equal
	 * elements keep their order), then refills the same Vector in place.
	 */
	public static void Sort(Vector<Object> v, final SortRoutine compare) {
		Object[] arr = v.toArray();
		Arrays.sort(arr, new Comparator<Object>() {
			public int compare(Object _o1, Object _o2) {
				return compare.Compare(_o1, _o2);
			}

			public boolean equals(Object _o1) {
				return compare.Compare(this, _o1) == 0;
			}
		});

		v.removeAllElements();
		for (int i = 0; i < arr.length; i++) {
			v.add(arr[i]);
		}
	}

	private static class stringCompare implements SortRoutine {
		boolean _ignoreCase;

		stringCompare(boolean ignoreCase) {
			_ignoreCase = ignoreCase;
		}

		public int Compare(Object o1, Object o2) {
			return doCompare(o1, o2, _ignoreCase);
		}
	}

	public static void SortStringVector(Vector<Object> v, boolean ignoreCase) {
		Sort(v, new stringCompare(ignoreCase));
	}

	public static String[] ReadSourceLines(InputStream stream)
		throws DebugException {
		try {
			Vector<String> vector = new Vector<String>();
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				// Expands each tab to the next multiple of 8 columns. Earlier tabs are already
				// expanded, so i is the true column: a tab at index 3 becomes 5 spaces, and the
				// text after it starts at column 8.
				for (;;) {
					int i = line.indexOf('\t');
					if (i == -1) {
						break;
					}
					line = line.substring(0, i)
						+ "        ".substring(0, 8 - i % 8)
						+ line.substring(i + 1);
				}
				vector.addElement(line);
			}
			String[] lines = new String[vector.size()];
			for (int i = 0; i < lines.length; ++i) {
				lines[i] = vector.elementAt(i);
			}
			return lines;
		} catch (IOException ex)
		{
			// Read failures are wrapped in DebugException, the only checked exception callers see
			// here.
			throw new DebugException(ex);
		}
	}

	/**
	 * Returns null when clsName is null or when neither candidate path can be opened; otherwise it
	 * returns an open stream that the caller must close.
	 */
	public static InputStream OpenSourceFile(String clsName, String fileName,
		String sourcePath)
	{
		String pathName = "";
		String plainName = "";
		String errName = "";
		InputStream file = null;

		if (null != clsName) {
			int packDotPos = clsName.lastIndexOf('.');
			debugln("OpenSource clsName=" + clsName + " fileName=" + fileName
				+ " sourcePath=" + sourcePath);
			// For "pkg.sub.Outer$Inner" with a '/' separator, packDir is "pkg/sub"; a class with
			// no package gives null.
			String packDir = (packDotPos == -1) ? null : clsName.substring(0,
				packDotPos).replace('.', FILE_SEPARATOR.charAt(0));
			// A derived file name drops any inner-class part after '$', so the example above
			// yields "Outer.java". An explicit fileName is used as given.
			if (null == fileName) {
				fileName = clsName.substring(packDotPos + 1);
				int posnInnerClass = fileName.indexOf('$');
				if (-1 != posnInnerClass) {
					fileName = fileName.substring(0, posnInnerClass);
				}
				fileName += ".java";
			}
			if (null == sourcePath) {
				sourcePath = ".";
			}
			if (null == packDir) {
				pathName = (sourcePath + FILE_SEPARATOR + fileName);
				plainName = pathName;
			} else {
				pathName = sourcePath + FILE_SEPARATOR + packDir
					+ FILE_SEPARATOR + fileName;
				// Fallback path that looks for the file directly under sourcePath, ignoring the
				// package directories.
				plainName = sourcePath + FILE_SEPARATOR + fileName;
			}
			try {
				debugln("Open qualified source file: " + pathName);
				file = new FileInputStream(pathName);
			} catch (FileNotFoundException ex) {
				try {
					debugln("Open source file: " + plainName);
					file = new FileInputStream(plainName);
				} catch (FileNotFoundException ex2) {
					file = null;
				}
			}
		}

		return file;
	}

	/**
	 * Returns the numbers 1 to num, so 3 gives {1, 2, 3}; zero gives an empty array.
	 */
	static int[] CountArray(int num) {
		int num_array[] = new int[num];
		for (int i = 0; i < num; ++i) {
			num_array[i] = i + 1;
		}

		return num_array;
	}

	/**
	 * Joins the toString values with the separator; an empty Vector gives "".
	 */
	static String VectorToString(Vector Vec, String separator) {
		String strResult = null;
		for (int i = 0; i < Vec.size(); i++) {
			String item = Vec.elementAt(i).toString();
			if (strResult == null) {
				strResult = item;
			} else {
				strResult = strResult + separator + item;
			}
		}
		return (strResult == null ? "" : strResult);
	}

	/**
	 * Splits on each occurrence of the separator, keeping empty pieces: "a,,b" gives [a, "", b]
	 * and "a," gives [a, ""]. Null or "" gives an empty Vector.
	 */
	static Vector StringToVector(String strElements, String separator) {
		Vector Vec = new Vector();
		if (strElements == null) {
			return Vec;
		}
		if (strElements.equals("")) {
			return Vec;
		}
		for (;;) {
			int pos = strElements.indexOf(separator);
			if (pos == -1) {
				Vec.addElement(strElements);
				break;
			}
			Vec.addElement(strElements.substring(0, pos));
			strElements = strElements.substring(pos + separator.length());
		}
		return Vec;
	}

	/**
	 * Repeats whole passes until no prefix matches, trimming after each removal. For example, with
	 * prefix "a", "a a x" becomes "a x" and then "x".
	 */
	public static String StripPrefix(String currentExpr, String[] prefixes) {
		boolean stripped;
		do {
			stripped = false;
			for (int i = 0; i < prefixes.length; i++) {
				if (currentExpr.indexOf(prefixes[i]) == 0) {
					currentExpr = currentExpr.substring(prefixes[i].length())
						.trim();
					stripped = true;
				}
			}
		} while (stripped);
		return currentExpr;
	}

	/**
	 * nextElement returns null rather than throwing, since hasMoreElements always reports false.
	 */
	static class NullEnum implements Enumeration {
		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			return null;
		}
	}

	public static Enumeration EmptyEnumeration() {
		return new NullEnum();
	}

	public static String ToString(byte b) {
		String str;

		if (_byteHex) {
			// Masking with 0xFF keeps negative bytes in the range 00 to ff. For example, -1 gives
			// "0xff", and 5 is left-padded to "0x05".
			str = Integer.toHexString(b & 0xFF);
			String prefix = "00";
			return ("0x" + prefix.substring(0, 2 - str.length()) + str);
		} else {
			str = Integer.toString(b);
		}

		return str;
	}

	public static String ToString(char c) {
		String str;

		// Hex takes precedence over the integer flag; with neither set, the character is shown in
		// single quotes.
		if (_charHex) {
			str = Integer.toHexString(c & 0xffff);
			String prefix = "0000";
			return ("0x" + prefix.substring(0, 4 - str.length()) + str);
		} else if (_charInt) {
			str = Integer.toString(c);
		} else {
			char value[] = new char[3];
			value[0] = '\'';
			value[1] = c;
			value[2] = '\'';
			str = new String(value);
		}

		return str;
	}

	public static String ToString(short s) {
		String str;

		if (_shortHex) {
			str = Integer.toHexString(s & 0xffff);
			String prefix = "0000";
			return ("0x" + prefix.substring(0, 4 - str.length()) + str);
		} else {
			str = Integer.toString(s);
		}

		return str;
	}

	public static String ToString(int i) {
		String str;

		// Negative values already give all 8 hex digits, so the padding slice is empty.
		if (_intHex) {
			str = Integer.toHexString(i);
			String prefix = "00000000";
			return ("0x" + prefix.substring(0, 8 - str.length()) + str);
		} else {
			str = Integer.toString(i);
		}

		return str;
	}

	public static String ToString(long l) {
		String str;

		if (_longHex) {
			str = Long.toHexString(l);
			String prefix = "0000000000000000";
			return ("0x" + prefix.substring(0, 16 - str.length()) + str);
		} else {
			str = Long.toString(l);
		}

		return str;
	}

	/**
	 * Missing or empty properties load as false; a value that is not a number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static void LoadSettings(Properties props) {
		_charHex = Util.LoadIntProperty(props, "SettingDisplayCharHex") != 0;
		_charInt = Util.LoadIntProperty(props, "SettingDisplayCharInt") != 0;
		_byteHex = Util.LoadIntProperty(props, "SettingDisplayByteHex") != 0;
		_shortHex = Util.LoadIntProperty(props, "SettingDisplayShortHex") != 0;
		_intHex = Util.LoadIntProperty(props, "SettingDisplayIntHex") != 0;
		_longHex = Util.LoadIntProperty(props, "SettingDisplayLongHex") != 0;
	}

	public static void SaveSettings(Properties props) {
		Util.SaveIntProperty(props, "SettingDisplayCharHex", _charHex ? 1 : 0);
		Util.SaveIntProperty(props, "SettingDisplayCharInt", _charInt ? 1 : 0);
		Util
			.SaveIntProperty(props, "SettingDisplayByteHex", _byteHex ? 1 : 0);
		Util.SaveIntProperty(props, "SettingDisplayShortHex", _shortHex
			? 1
			: 0);
		Util.SaveIntProperty(props, "SettingDisplayIntHex", _intHex ? 1 : 0);
		Util.SaveIntProperty(props, "SettingDisplayLongHex", _longHex ? 1 : 0);
	}

	/**
	 * Looks first for the setting name, then for the name without the
	 * "Setting" prefix.
	 */
	public static String LoadProperty(Properties props, String key) {
		// For example, a missing "SettingDisplayIntHex" falls back to the key "DisplayIntHex".
		String ret = props.getProperty(key);
		if (ret == null && key.indexOf("Setting") == 0) {
			ret = props.getProperty(key.substring("Setting".length()));
		}
		return ret;
	}

	public static int LoadIntProperty(Properties props, String key) {
		String str = LoadProperty(props, key);
		int ret;
		if (str == null) {
			ret = 0;
		} else if (str.equals("")) {
			ret = 0;
		} else {
			ret = Integer.parseInt(str);
		}
		return ret;
	}

	public static void SaveProperty(Properties props, String key, String value)
	{
		props.put(key, value);
	}

	public static void SaveIntProperty(Properties props, String key, int value)
	{
		SaveProperty(props, key, Integer.toString(value));
	}

	/**
	 * Replaces only the first "%" plus tok and assumes tok is a single digit, since it skips
	 * exactly two characters.
	 */
	static String Subst(String str, int tok, String param) {
		int pos = str.indexOf("%" + tok);
		return str.substring(0, pos) + param + str.substring(pos + 2);
	}

	public static String Subst1(String str, String p1) {
		return Subst(str, 1, p1);
	}

	/**
	 * Substitutes %1 and then %2, so "%1 of %2" with "3" and "7" gives "3 of 7".
	 */
	public static String Subst2(String str, String p1, String p2) {
		str = Subst1(str, p1);
		return Subst(str, 2, p2);
	}

	public static String Subst3(String str, String p1, String p2, String p3)
	{
		str = Subst2(str, p1, p2);
		return Subst(str, 3, p3);
	}
}
