/*
 * Checks Util's static helpers: display settings that switch number and character formatting to
 * hex, with saving and loading through Properties; resource texts with %1..%3 substitution; and
 * sorting, enumeration, prefix and source-reading helpers. The settings are static state shared
 * across tests.
 */
package com.sybase.asa.debugger;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class UtilTest {

    /**
     * Loading an empty Properties brings the defaults back (decimal ints, quoted chars), so no
     * test sees hex settings left by another.
     */
    @After
    public void reset() {
        Util.LoadSettings(new Properties());
    }

    @Test
    public void displaySettingsChangeToStringAndTravelThroughProperties() {
        Util.DisplayIntHex(true);
        Util.DisplayCharInt(true);
        assertEquals("0x000000ff", Util.ToString(255));
        assertEquals("65", Util.ToString('A'));
        // Char hex wins over char-as-int here: 'A' shows as 0x0041, four hex digits for a 16-bit
        // char.
        Util.DisplayCharHex(true);
        assertEquals("0x0041", Util.ToString('A'));
        Util.DisplayByteHex(true);
        Util.DisplayShortHex(true);
        Util.DisplayLongHex(true);
        // Hex width follows the type's size: two digits for a byte (-1 is 0xff), four for a short,
        // sixteen for a long.
        assertEquals("0xff", Util.ToString((byte) -1));
        assertEquals("0x0010", Util.ToString((short) 16));
        assertEquals("0x0000000000000010", Util.ToString(16L));

        Properties saved = new Properties();
        Util.SaveSettings(saved);
        assertEquals("1", saved.getProperty("SettingDisplayIntHex"));
        Util.LoadSettings(new Properties());
        assertEquals("255", Util.ToString(255));
        assertEquals("'A'", Util.ToString('A'));
        Util.LoadSettings(saved);
        assertEquals("0x000000ff", Util.ToString(255));

        // a key without the Setting prefix is read too
        Properties old = new Properties();
        old.setProperty("DisplayLongHex", "1");
        Util.LoadSettings(old);
        assertEquals("0x0000000000000010", Util.ToString(16L));
        assertEquals("16", Util.ToString(16));
    }

    @Test
    public void resourceTextsAndSubstitution() {
        Util.initResources();
        assertEquals("Class Foo not found", Util.Subst1(Util.rs("ErrorClassNotFound"), "Foo"));
        assertEquals("No code at line 7 of Foo", Util.Subst2(Util.rs("ErrorNoCodeAtLine"), "7", "Foo"));
        assertEquals("a-b-c", Util.Subst3("%1-%2-%3", "a", "b", "c"));
        assertNull(Util.rs("NoSuchKey"));
    }

    @Test
    public void sortingAndEnumerationHelpers() throws Exception {
        Vector<Object> v = new Vector<Object>();
        v.add("b"); v.add("A"); v.add("b"); v.add("a");
        // Duplicates go but case stays: "A" and "a" are both kept, upper case first; with the true
        // flag the second "b" stays too.
        assertEquals("[A, a, b]", Util.EnumerationToUniqSortedStringVector(v.elements()).toString());
        assertEquals("[A, a, b, b]", Util.EnumerationToSortedStringVector(v.elements(), true).toString());
        assertTrue(Util.CompareIgnoreCase("abc", "ABD") < 0);
        assertArrayEquals(new String[] { "b", "A", "b", "a" }, Util.enumerationToStringArray(v.elements()));
        assertFalse(Util.EmptyEnumeration().hasMoreElements());
        assertEquals("x", Util.StripPrefix("final static x", new String[] { "static", "final" }));

        // Tabs expand to eight-column stops: "a\tb" becomes a, seven spaces, b; the final newline
        // adds no empty line.
        String[] lines = Util.ReadSourceLines(new ByteArrayInputStream("a\tb\n\tc\n".getBytes()));
        assertArrayEquals(new String[] { "a       b", "        c" }, lines);
    }
}
