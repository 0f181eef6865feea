/*
 * Adapts a lower-level debugger base class to a procedure-oriented debugging interface, tracking
 * loaded classes, the current thread, frame, method, line and program counter, and the
 * breakpoints, watches and exception catches. Event handling in pollForCompletion and
 * ProcessClassLoads feeds SetExecutionInfo, which refreshes the current thread, call stack and
 * frame-derived state that the query methods read. Breaks and watches sit in hash tables; go arms
 * them through InsertBreaks, and each stop disarms them through RemoveBreaks. On disconnect the
 * tables are moved aside, so startDebugging can re-add the breakpoints in the next session.
 */
package com.sybase.asa.debugger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class SybaseVMAPI extends DebugAPI implements IJavaDebug {

    // iterated on, cleared when disconnecting
    // this is a Hashtable of DebugClass
    // the key is the DebugClass.GetName();
    private Hashtable<Object, Object> _classes;

    /**
     * Thread whose frame drives _currFrame; go sets it to null, and while it is null go and
     * singleStep return without doing anything.
     */
    private DebugThread _currThread;
    /**
     * Thread list from the last SetExecutionInfo; go resets it to null, so ListThreads and
     * getThreads return null until the next stop.
     */
    private DebugThread[] _threads;

    // "frame" of the current method
    private DebugFrame _currFrame;

    // stack of DebugFrame's of current thread
    private DebugFrame[] _currStack;

    // current method
    private DebugMethod _currMethod;

    // debug class corresponding to _currFrame
    private DebugClass _currClass;

    // line number of the current pc: _currPC
    // in DebugClass
    private DebugLineNumber _currLine;

    // current program counter
    private short _currPC;

    /**
     * Index into _currStack chosen by setStackPosition; setCurrentThread resets it to 0.
     */
    private int _stackPos;

    /**
     * Used by tweakSourcePath to find "lib" plus separator plus "classes" inside class path
     * entries.
     */
    private static String _fileSeparator = System.getProperty("file.separator");
    /**
     * Separator used when tweakSourcePath splits the class path and joins the kept entries.
     */
    private static String _pathSeparator = System.getProperty("path.separator");

    /**
     * Path list passed to Util.OpenSourceFile; it starts from the class path filtered by
     * tweakSourcePath and is null if no entry is a directory.
     */
    private String _sourcePath;

    // the hashtable contains DebugBreak, keyed by GetKey()
    private Hashtable<Object, Object> _breaks;
    /**
     * DebugWatch objects keyed by GetKey, created on the first setWatch; null until then and after
     * gameOver.
     */
    private Hashtable<Object, Object> _watches;
    /**
     * Breaks saved by gameOver; startDebugging re-adds them and then sets this to null.
     */
    private Hashtable<Object, Object> _oldBreaks;
    /**
     * Watches saved by gameOver; only ListWatchNames reads them.
     */
    private Hashtable<Object, Object> _oldWatches;

    // _catchAll is set by setBreakOnAllExceptions()
    private Hashtable<Object, Object> _catch;
    /**
     * When true, every exception event stops execution, whatever class names _catch holds.
     */
    private boolean _catchAll;

    // key of the "temporary" break
    private String _tempBreak;

    /**
     * Set when pollForCompletion consumes a class-load event; cleared by go and gameOver.
     */
    private boolean _classWasLoaded = false;

    // set in the constructor
    private Vector<Object> _forcedLoads;

    /**
     * Results of the last doParseAddress, read right after it by parseAddress and GetDebugBreak;
     * any parse in between overwrites them.
     */
    private DebugClass _parsedClass;
    private DebugLineNumber _parsedLineNumber;

    /**
     * DebugAPI.Init runs first; the class path then seeds _sourcePath, which tweakSourcePath
     * narrows to existing directories.
     */
    SybaseVMAPI() {
	DebugAPI.Init();
	_classes = new Hashtable<Object, Object>();
	_catch = new Hashtable<Object, Object>();
	_sourcePath = System.getProperty("java.class.path");
	_forcedLoads = new Vector<Object>();
	tweakSourcePath();
    }
    
    /**
     * Wraps the procedure debugging interface in a connection bridge and passes it to the base
     * class as the connection.
     */
    public void setAPI(IProcDebug api)
	throws DebugException
    {
	SybaseVMConnectionBridge bridge =
		new SybaseVMConnectionBridge(api);
	SetConnection(bridge);
    }

    /**
     * Copies the count of the DebugWatch whose key equals the watch name; a missing watch or a
     * count of -1 leaves the watch unchanged.
     */
    public void updateWatch(Watch w)
    {
	DebugWatch vmw = GetWatchAt(w);
	if (vmw == null)
	    return;
	int vmCount = vmw.GetCount();
	if (vmCount == -1) {
	    return;
	}
	w.SetCount(vmCount);
    }

    /**
     * Copies the count of the DebugBreak at the same procedure id and line; a missing break or a
     * count of -1 leaves the break unchanged.
     */
    public void updateBreak(Break b) throws DebugException
    {
	DebugBreak vmb = GetBreakAt(b);
	if (vmb == null)
	    return;
	int vmCount = vmb.GetCount();
	if (vmCount == -1) {
	    return;
	}
	b.SetCount(vmCount);
    }
    
    public void destroy() {}

    // overridden from DebugAPI
    public void Disconnect() {
	// gameOver runs before the base disconnect, so the current break and watch tables are saved
	// for the next session.
	gameOver();
	super.Disconnect();
    }

    public String getReason()
    {
	return null;
    }

    /**
     * Always throws, so a caller that calls Error after a failed lookup never goes on with the
     * null value.
     */
    public void Error(String msg) throws DebugException
    {
	throw new DebugException(msg);
    }

    // return _currClass
    public DebugClass GetCurrClass()
    {
	return _currClass;
    }

    public DebugFrame GetCurrFrame()
    {
	return _currFrame;
    }

    public DebugLineNumber GetCurrLine()
    {
	return _currLine;
    }

    public String getCurrentProcedureName() throws DebugException
    {
	if (_currClass == null)
	    return null;
	else
	    return _currClass.GetName();
    }

    /**
     * A procedure id with no loaded class makes this throw NullPointerException, while
     * findDebugClassObject returns null for it.
     */
    public String getProcedureName(long procId) throws DebugException
    {
	return FindClassByProcId(procId).GetName();
    }

    // return _currLine.GetLine()
    int getCurrLineNumber() {
	// 0 means there is no current line, either because there is no frame or because the pc has no
	// line entry.
	if (_currLine == null) {
	    return 0;
	} else {
	    return _currLine.GetLine();
	}
    }

    // return _currClass.GetProcId()
    long getCurrProcId() {
	if (_currClass == null) {
	    return 0;
	} else {
	    return _currClass.GetProcId();
	}
    }

    /**
     * Built from getCurrProcId and getCurrLineNumber, so it holds 0 and 0 when nothing is current.
     */
    public DebugPosition getDebugPosition() throws DebugException
    {
	return new DebugPosition(
		this, getCurrProcId(), getCurrLineNumber());
    }

    // FindClass -> long ProcId
    public long getProcedureId(String name) throws DebugException
    {
	DebugClass cls = FindClass(name);
	if (cls == null)
	    return 0;
	else
	    return cls.GetProcId();
    }

    public DebugClass findDebugClassObject(long procId) throws DebugException {
	return FindClassByProcId(procId);
    }

    /**
     * Names come in hash table order, unsorted; ListClassNames gives the sorted form.
     */
    public Enumeration GetClassNames()
	throws DebugException
    {
	Enumeration e = _classes.elements();
	Vector v = new Vector();
	while (e.hasMoreElements()) {
	    DebugClass cls = (DebugClass)e.nextElement();
	    v.addElement(cls.GetName());
	}
	return v.elements();
    }

    /**
     * Linear scan of the loaded classes that returns the first one with the id, or null.
     */
    public DebugClass FindClassByProcId(long procId)
    {
	Enumeration e = _classes.elements();
	while (e.hasMoreElements()) {
	    DebugClass dc = (DebugClass) e.nextElement();
	    if (dc.GetProcId() == procId)
		return dc;
	}
	return null;
    }

	/**
	 * An unknown procedure id yields an empty array rather than an error.
	 */
	public int[]
    getProcedureLineNumbers(long procedureId) throws DebugException
    {
	Util.debugln("Debugger.GetProcLines " + procedureId);
	DebugClass dc = FindClassByProcId(procedureId);
	if (dc == null)
	    return new int[0];
	return dc.GetLineNumbers();
    }

	public String[]
    getSource(long procedureId) throws DebugException
    {
	DebugClass dc = FindClassByProcId(procedureId);
	if (dc == null)
	    return new String[0];
	return dc.GetSourceLines();
    }

    public DebugMethod GetCurrMethod()
    {
	return _currMethod;
    }

    public int 
    getMethodLine( DebugMethod dm) throws DebugException
    {
	return dm.GetLineNumber();
    }

    public Vector getMethodNames(long procedureId) throws DebugException
    {
	Vector result = new Vector();
	DebugClass dc = FindClassByProcId(procedureId);
	if (dc == null)
	    return result;
	DebugMethod m[] = dc.GetMethods();
	for (int i = 0; i < m.length; i++)
	    result.addElement(m[i]);
	return result;
    }

    // static, non-final fields of the class
    public Vector getStaticVariableNames(long procedureId) throws DebugException
    {
	Vector result = new Vector();
	DebugClass dc = FindClassByProcId(procedureId);
	if (dc == null)
	    return result;
	DebugField f[] = dc.GetFields();
	for (int i = 0; i < f.length; i++) {
	    DebugField field = f[i];
	    // Finals are skipped: a static final constant is not listed, while a static non-final
	    // counter is.
	    if (field.GetIsStatic() && !field.GetIsFinal())
		result.addElement(field);
	}
	return result;
    }

    // Size of stack
    public int getCurrentStackSize() throws DebugException
    {
	return _currStack == null ? 0 : _currStack.length;
    }

    /**
     * There is no bounds check: _currStack must be set and pos must lie between 0 and
     * getCurrentStackSize() - 1, or an exception results.
     */
    public DebugFrame GetCurrStack(int pos)
    {
	return _currStack[pos];
    }

    // returns stream to java source file
    public InputStream OpenSourceFile(String fName, String packName)
    {
	return Util.OpenSourceFile(fName, packName, _sourcePath);
    }

    public int getCurrentStackPosition() throws DebugException
    {
	return _stackPos;
    }

    // java source code related
    public void setJavaSourcePath(String sPath)
    {
	// After the path changes, UnLoadSourceLines is called on each loaded class.
	_sourcePath = sPath;
	Enumeration e = _classes.elements();
	while (e.hasMoreElements())
	    {
		((DebugClass) e.nextElement()).UnLoadSourceLines();
	    }
    }


	public String getJavaSourcePath()
    {
	return _sourcePath;
    }

    public boolean setStackPosition(int pos) throws DebugException
    {
	// Out-of-range positions clamp _stackPos but keep the current frame and return false. For
	// example, with 3 frames, pos 5 sets _stackPos to 2 and returns false, while pos 1 switches
	// the frame to _currStack[1]. With an empty stack, any non-negative pos sets _stackPos to -1.
	if (pos < 0) {
	    _stackPos = 0;
	    return false;
	} else if (pos >= getCurrentStackSize()) {
	    _stackPos = getCurrentStackSize() - 1;
	    return false;
	} else {
	    _stackPos = pos;
	    SetFrame(GetCurrStack(getCurrentStackPosition()));
	    return true;
	}
    }

    // called by the constructor; keeps only directories of the class path,
    // mapping ".../lib/classes*.zip|jar" entries to ".../src"
    private void tweakSourcePath()
    {
	// With '/' and ':' as separators, the entry /opt/app/lib/classes.jar becomes /opt/app/src. Any
	// entry that is not an existing directory after this mapping is dropped.
	StringTokenizer st = new StringTokenizer(_sourcePath, _pathSeparator);
	String path = null;
	while (st.hasMoreTokens()) {
	    String classPath = st.nextToken();
	    if (classPath.endsWith(".zip") || classPath.endsWith(".jar")) {
		int jrxLoc = classPath.lastIndexOf("lib" + _fileSeparator + "classes");
		if (jrxLoc != -1) {
		    classPath = classPath.substring(0, jrxLoc) + "src";
		}
	    }
	    File thedir = new File(classPath);
	    if (thedir.isDirectory()) {
		if (path == null)
		    path = classPath;
		else
		    path = path + _pathSeparator + classPath;
	    }
	}
	// This is null when no entry is kept, and OpenSourceFile then receives that null.
	_sourcePath = path;
    }

    public void startDebugging()
	throws DebugException
    {
	// Consumes class-load events with blocking on and then loads execution info, so _currThread is
	// set before the saved breaks are re-added; Break(String, boolean) adds nothing and returns
	// null when no thread is current.
	ProcessClassLoads(true);
	if (_oldBreaks != null) {
	    Enumeration e = _oldBreaks.elements();
	    while (e.hasMoreElements()) {
		DebugBreak vmb = (DebugBreak) e.nextElement();
		// Each saved break is parsed again from its key string, so it resolves against the classes
		// loaded in this session.
		Break(vmb.GetKey(), true);
	    }
	}
	_oldBreaks = null;
    }

    public String ShortWhereString() throws DebugException
    {
	if (_currClass == null)
	    return "";
	// Expects _currMethod to be set whenever _currClass is, as SetFrame assigns both together.
	return _currClass.GetName() + "." + _currMethod.GetName();
    }

    public String calledByForeignFrameString() throws DebugException
    {
	// Tests only the lowest flag bit of the frame: a set bit gives an empty string and a clear bit
	// gives null.
	if ((_currFrame.GetFlags() & 1) != 0)	    
	    return "";
	else
	    return null;
    }
    
    public String getCurrentLine() throws DebugException
    {
	// With no line entry the raw pc is shown, for example "pc=17".
	return _currLine == null ? ("pc=" + _currPC) : ("" + _currLine.GetLine());
    }

    public String WhereString() throws DebugException
    {
	if (_currClass == null)
	    return "";
	return ShortWhereString() + " ( " + _currClass.GetFileName() + ":" + getCurrentLine() + " )";
    }

    // trace kinds: 0 = into, 1 = over, 2 = out
    public void stepOver()
	throws DebugException
    {
	singleStep(1);
    }

    public void stepInto()
	throws DebugException
    {
	singleStep(0);
    }

    public void stepOut()
	throws DebugException
    {
	singleStep(2);
    }
    
	// singleStep() is not part of the interface
    public void 
    singleStep(int kind) throws DebugException
    {
	// Trace mode is set on the current thread before go arms the breaks and resumes; with no
	// current thread nothing happens.
	if (_currThread == null)
	    return;
	_currThread.SetTraceMode(true, (byte) kind);
	go();
    }

    private void RemoveBreaks()
	throws DebugException
    {
	// Each watch and break is cleared but stays in its table, so InsertBreaks can set it again on
	// the next go.
	if (_watches != null) {
	    Enumeration e = _watches.keys();
	    while (e.hasMoreElements()) {
		((DebugWatch) _watches.get(e.nextElement())).Clear();
	    }
	}

	if (_breaks != null) {
	    Enumeration e = _breaks.keys();
	    while (e.hasMoreElements()) {
		((DebugBreak) _breaks.get(e.nextElement())).Clear();
	    }
	    // The temporary break is removed from the table here, so it can stop execution at most
	    // once.
	    if (_tempBreak != null) {
		_breaks.remove(_tempBreak);
		_tempBreak = null;
	    }
	}
	// Exception reporting is turned off while stopped; InsertBreaks turns it on again if any catch
	// is active.
	EventReportCatch(false);
    }

    public boolean ClassesLoaded()
    {
	return _classWasLoaded;
    }

    public DebugBreak FindBreak( String key)
    {
	if (_breaks == null)
	    return null;
	return (DebugBreak) _breaks.get(key);
    }

    public DebugWatch FindWatch( String key)
    {
	if (_watches == null)
	    return null;
	return (DebugWatch) _watches.get(key);
    }

    // return the DebugBreak based on current class and line number
    DebugBreak FindBreak()
    {
	// Matches by class identity and line, so it finds the break at the stop point only after
	// SetFrame has set _currClass and _currLine.
	if (_breaks == null)
	    return null;
	Enumeration e = _breaks.elements();
	while (e.hasMoreElements()) {
	    DebugBreak vmb = (DebugBreak) e.nextElement();
	    if ((vmb.GetClass() == _currClass) && (_currLine != null) && (_currLine.GetLine() == vmb.GetLine()))
		return vmb;
	}
	return null;
    }

    public boolean 
    hasBreakpointAt(DebugPosition point) throws DebugException
    {
	return GetBreakAt(point) != null;
    }

    // return DebugBreak at the given position
    public DebugBreak 
    GetBreakAt(DebugPosition point)
    {
	// Matches by procedure id and line rather than by class object, so a DebugPosition built
	// elsewhere still finds the break.
	if (_breaks == null)
	    return null;
	Enumeration e = _breaks.elements();
	while (e.hasMoreElements()) {
	    DebugBreak vmb = (DebugBreak) e.nextElement();
	    if ((vmb.GetClass().GetProcId() == point.GetProcId()) && (vmb.GetLine() == point.GetLine()))
		return vmb;
	}
	return null;
    }

    // return DebugWatch
    public DebugWatch GetWatchAt(Watch watch)
    {
	if (_watches == null)
	    return null;
	Enumeration e = _watches.elements();
	while (e.hasMoreElements()) {
	    DebugWatch vmw = (DebugWatch) e.nextElement();
	    if (vmw.GetKey().equals(watch.GetName())) 
		return vmw;
	}
	return null;
    }

    // return the first watch whose value has changed
    DebugWatch FindWatch()
	throws DebugException
    {
	// A watch counts as changed when its freshly formatted value differs from the string that
	// InsertBreaks stored before resuming; for example, an int field stored as "3" that now reads
	// "4" is returned. Ties follow hash table order.
	if (_watches == null)
	    return null;
	Enumeration e = _watches.keys();
	while (e.hasMoreElements()) {
	    DebugWatch vmw = (DebugWatch) _watches.get(e.nextElement());
	    if (!FieldValue(vmw.GetClass(), vmw.GetAddress()).equals(vmw.GetValue())) 
		return vmw;
	}
	return null;
    }

    public String getTriggeredWatch() throws DebugException
    {
	DebugWatch w = FindWatch();
	if (w==null)
	    return null;
	else
	    return w.GetKey();
    }
    
    private boolean checkConditional(DebugConditional c) throws DebugException
    {
	// No break or watch at the point counts as a condition that holds.
	if (c == null)
	    return true;
	return c.CheckCondition();
    }

    public boolean 
    CheckWatchCondition(Watch w) throws DebugException 
    {
	return checkConditional(GetWatchAt(w));
    }

    public boolean checkBreakpointCondition(DebugPosition point)
	throws DebugException
    {
	return checkConditional(GetBreakAt(point));
    }

   
    private void gameOver()
    {
	// Resets all current-position state and empties the class table, so class lookups after this
	// load classes again.
	_currThread = null;
	_currFrame = null;
	_currClass = null;
	_currMethod = null;
	_currPC = 0;
	_currLine = null;
	_currStack = null;
	_classes.clear();
	// Non-null tables are moved aside rather than dropped, so ListBreakNames and startDebugging
	// still see them; if a session had none, the tables saved earlier stay.
	if (_breaks != null)
	    _oldBreaks = _breaks;
	_breaks = null;
	if (_watches != null)
	    _oldWatches = _watches;
	_watches = null;
	_threads = null;
	_classWasLoaded = false;
    }

    public int pollForCompletion() throws DebugException {
	// Loops until an event needs the caller. Class loads are absorbed and the loop goes on,
	// exceptions without a matching catch are removed and skipped, and any code not listed here
	// also polls again.
	while (true) {
	    int event = EventPending(false);
	    boolean done = false;
	    switch (event) {
	    // Returns at once, without disarming breaks or touching the current state.
	    case 0:
		return event;
	    case 5:
		// gameOver nulls both tables, so the RemoveBreaks that follows only turns exception
		// reporting off.
		gameOver();
		done = true;
		break;
	    case 1:
	    case 2:
	    case 4:
	    case 6:
	    case 8:
		SetExecutionInfo();
		done = true;
		break;
	    case 3:
		// exception thrown: stop only if it is being caught
		String className = EventClass().GetName();
		// Matching uses the exact class name. A catch set on java.io.IOException does not stop on
		// a thrown subclass of it unless _catchAll is set.
		if (_catchAll || _catch.containsKey(className)) {
		    SetExecutionInfo();
		    done = true;
		} else
		    EventRemove();
		break;
	    case 7:
		// class loaded
		AddClass(EventClass());
		_classWasLoaded = true;
		EventRemove();
		break;
	    }
	    // Each stop disarms breaks and watches before control returns to the caller.
	    if (done) {
		RemoveBreaks();
		return event;
	    }
	}
    }

    private void InsertBreaks()
	throws DebugException
    {
	// Each watch's current value is stored before the watch is set, which gives FindWatch its
	// baseline after the next stop.
	if (_watches != null) {
	    Enumeration e = _watches.keys();
	    while (e.hasMoreElements()) {
		DebugWatch vmw = (DebugWatch) _watches.get(e.nextElement());
		vmw.SetValue(FieldValue(vmw.GetClass(), vmw.GetAddress()));
		vmw.Set();
	    }
	}

	if (_breaks != null) {
	    Enumeration e = _breaks.keys();
	    while (e.hasMoreElements()) {
		((DebugBreak) _breaks.get(e.nextElement())).Set();
	    }
	}
	// Exception reporting is requested only when _catchAll is set or _catch holds at least one
	// class.
	EventReportCatch(_catchAll || !_catch.isEmpty());
    }

    public void go()
	throws DebugException
    {
	// Only resumes from a stop; with no current thread it returns silently.
	if (_currThread == null)
	    return;
	// The current thread and thread list are cleared before the breaks are armed, and EventRemove
	// is called only after that.
	_threads = null;
	setCurrentThread(null);
	InsertBreaks();
	_classWasLoaded = false;
	EventRemove();
    }

    // return Vector
    public Vector
    ListBreakNames() throws DebugException
    {
	// While disconnected the saved tables are listed, so the breaks that startDebugging will
	// restore stay visible.
	if (_breaks == null) { 
	    if (_oldBreaks != null) {
		return BreakNames(_oldBreaks);
	    }
	    return new Vector();
	}
	return BreakNames(_breaks);
    }

    public Vector
    ListWatchNames() throws DebugException
    {
	if (_watches == null) { 
	    if (_oldWatches != null) {
		return BreakNames(_oldWatches);
	    }
	    return new Vector();
	}
	return BreakNames(_watches);
    }

    public Vector BreakNames(Hashtable b)
	throws DebugException
    {
	// The first pass only counts the entries, to size the Vector.
	int size = 0;
	Enumeration e = b.elements();
	while (e.hasMoreElements()) {
	    size++;
	    e.nextElement();
	}
	Vector v = new Vector(size);
	e = b.elements();
	while (e.hasMoreElements()) {
	    DebugConditional bk = (DebugConditional) e.nextElement();
	    String s = bk.GetKey();
	    String cond = bk.GetCondition();
	    int cnt = bk.GetCount();
	    // For example, key "Cls:52" with condition "x > 3" and count 2 gives "Cls:52 when x > 3
	    // count 2"; a null condition or a zero count is left out.
	    if (cond != null)
		s += " when " + cond;
	    if (cnt != 0)
		s += " count " + cnt;
	    v.addElement(s);
	}

	Util.SortStringVector(v, true);
	return v;
    }
    
    // return Vector
    public Vector ListBreaks()
    {
	if (_breaks == null)
	    return new Vector();
	return Util.EnumerationToVector(_breaks.elements());
    }

    // clear all breakpoints
    public void clearAllBreakpoints()
	throws DebugException
    {
	// Exception catches are cleared even when no break table exists.
	clearAllBreakOnExceptions();
	if (_breaks == null)
	    return;
	// Breaks are disarmed before the table is emptied.
	RemoveBreaks();
	_breaks.clear();
    }

    // return Vector
    public Vector
    ListWatches()
    {
	if (_watches == null) {
	    return new Vector();
	}
	return Util.EnumerationToVector(_watches.elements());
    }

    public void
    WatchClearAll()
    {
	// Only empties the table; no watch is cleared here.
	if (_watches == null)
	    return;
	_watches.clear();
    }

    // evaluate break/watch write expression given by "expr"
    // return DebugValue
    public Object evaluateBreakWriteExpression(String expr) throws DebugException
    {
	DebugValue w = new DebugExpression(this, expr).eval();
	DebugClass cls = (DebugClass)w.getDebugClass();
	// Error throws, so only values whose class reports a positive size are returned.
	if (cls.GetSize() <= 0)
	    Error(Util.Subst1(Util.rs("ErrorCantWatchSize"), expr));
	return w;
    }

    public void setWatch(String watchPoint,
	Object watchExpression,
	String condition,
	int count
	) throws DebugException
    {
	DebugValue w = (DebugValue)watchExpression;
	// The watch takes its address and class from the evaluated value; a later watch with the same
	// key replaces the earlier one in the table.
	DebugWatch vmw = new DebugWatch(this, (DebugAddress)w.getAddr(), (DebugClass)w.getDebugClass(), watchPoint);
	vmw.SetCondition(condition);
	vmw.SetCount(count);
	if (_watches == null)
	    _watches = new Hashtable();
	_watches.put(vmw.GetKey(), vmw);
    }

    // the "address" is a break point,
    // e.g. "Class:52" or "Class.method"
    public void 
    doParseAddress(String point) throws DebugException
    {
	//comp is the class name
	DebugMethod meth;
	int lineNo, i;
	i = point.indexOf(':');
	if (i != -1) {
	    String comp = point.substring(0, i);
	    _parsedClass = FindClass(comp);
	    if (_parsedClass == null)
		Error(Util.Subst1(Util.rs("ErrorClassNotFound"), comp));
	    // the part after ':' is the line number
	    String lineS = point.substring(i + 1);
	    lineNo = Integer.valueOf(lineS);
	} else {
	    //no ":"
	    i = point.indexOf('(');
	    int j;
	    if (i != -1) 
		j = point.lastIndexOf('.', i);
	    else 
		j = point.lastIndexOf('.');
	    if (j == -1)
		Error(Util.Subst1(Util.rs("ErrorBadBreakAddress"), point));
	    String owner = point.substring(0, j);
	    String name = point.substring(j+1);
	    _parsedClass = FindClass(owner);
	    if (_parsedClass == null)
		Error(Util.Subst1(Util.rs("ErrorClassNotFound"), owner));
	    meth = _parsedClass.FindMethod(name);
	    if (meth == null) 
		Error(Util.Subst2(Util.rs("ErrorMethodNotFound"), name, owner));	
	    lineNo = meth.GetLineNumber();
	}

	// Both forms must resolve to a line that has code, or Error throws, so both parsed fields are
	// non-null when this returns.
	_parsedLineNumber = _parsedClass.FindLine(lineNo);
	if (_parsedLineNumber == null) 
	    Error(Util.Subst2(Util.rs("ErrorNoCodeAtLine"), Integer.toString(lineNo), _parsedClass.GetName()));
    }

    // return DebugPosition
    public DebugPosition
    parseAddress(String location) throws DebugException
    {
	doParseAddress(location);
	// The line comes from the DebugLineNumber found, not from the parsed text.
	return (new DebugPosition(this, _parsedClass.GetProcId(), _parsedLineNumber.GetLine()));
    }

    // return DebugBreak for the address "str"
    public DebugBreak
    GetDebugBreak(String str) throws DebugException
    {
	doParseAddress(str);
	return new DebugBreak(this, _parsedClass, _parsedLineNumber);
    }

    /**
     * Find a line within class, as close to <lineNo> as possible.
     * Returns null if cannot find one.
     *
     * @param className name of the class
     * @param lineNo requested line
     * @return procid and line number of found line
     */
    public DebugPosition
    findClosestLine(
        String className, int lineNo) throws DebugException
    {
        // Returns null instead of throwing when the class is not found, even after FindClass's
        // java.lang fallback.
        DebugClass dClass = FindClass(className);
        if (dClass == null) {
            return null;
        }
        DebugLineNumber line = dClass.FindClosestLine(lineNo);
        if (line == null) {
            return null;
        }
        return new DebugPosition(this, dClass.GetProcId(), line.GetLine());
    }
    
    public void
    setBreakpoint(DebugPosition location, 
	String condition, int count, boolean stop) throws DebugException
    {
	DebugClass dClass = FindClassByProcId(location.GetProcId());
	if (dClass == null) 
	    throw new DebugException(Util.rs("ErrorBreakNotSet"));

	// Breaks are addressed as class name, colon and line, for example "Cls:52", and go through the
	// same parsing as typed addresses.
	String className = dClass.GetName();
	DebugBreak vmBreak = 
	    Break(className + ":" + location.GetLine(), stop);
	// Break returns null when no thread is current, so this throws unless execution is stopped.
	if (vmBreak == null)
	    throw new DebugException(Util.rs("ErrorBreakNotSet"));
	// The condition and count are applied after the break is already in the table.
	vmBreak.SetCondition(condition);
	vmBreak.SetCount(count);
    }
    
    // does nothing
    public void
    clearBreakpoint(DebugPosition position) throws DebugException
    {
    }

    public DebugPosition[]
    getBreakpoints() throws DebugException
    {
	if (_breaks != null) {
	    ArrayList breaks_list = new ArrayList();
	    Enumeration be = _breaks.elements();
	    while (be.hasMoreElements()) {
		breaks_list.add(be.nextElement());
	    }
	    return (DebugPosition[]) breaks_list.toArray(
		    new DebugPosition[breaks_list.size()]);
	}
	return new DebugPosition[0];
    }

    // return boolean
    public boolean
    CatchingAll()
    {
	return _catchAll;
    }

    // return Vector
    public Vector
    ListBreakCatchNames()
    {
	return Util.EnumerationToSortedStringVector(_catch.keys(), true);
    }

    public Vector
    ListBreakCatch()
    {
	return Util.EnumerationToVector(_catch.elements());
    }

    // just sets a boolean
    public void
    setBreakOnAllExceptions(boolean enable)
	throws DebugException
    {
	// Only sets the flag; it takes effect when the next go lets InsertBreaks request exception
	// reporting.
	_catchAll = enable;
    }

    public void 
    clearAllBreakOnExceptions() throws DebugException
    {
	_catch.clear();
    }


    public void setBreakOnException(String className)
	throws DebugException
    {
	// The name goes through FindClass, so "RuntimeException" resolves to
	// java.lang.RuntimeException.
	DebugClass dClass = FindClass(className);
	if (dClass == null)
	    Error(Util.Subst1(Util.rs("ErrorClassNotFound"), className));
	BreakCatch(dClass, true);
    }

    // starts (flag) or stops catching breakClass;
    // only subclasses of java.lang.Throwable can be caught
    public void BreakCatch(DebugClass breakClass, boolean flag)
	throws DebugException
    {
	String clsName = breakClass.GetName();
	// traverse all parents
	DebugClass parent = breakClass;
	// Walks the superclass chain by name. For example, java.io.IOException reaches
	// java.lang.Exception and then java.lang.Throwable and is accepted, while a class with no such
	// ancestor leaves the loop. Adding a duplicate or removing an absent catch throws through
	// Error.
	do  {
	    if (parent.GetName().equals("java.lang.Throwable")) {
		if (flag) {
		    if (_catch.containsKey( clsName)) {
			Error(Util.Subst1(Util.rs("ErrorAlreadyCatching"), clsName));
		    } else 
			_catch.put(clsName, breakClass);
		} else {
		    if (!_catch.containsKey(clsName)) {
			Error(Util.Subst1(Util.rs("ErrorNotCatching"), clsName));
		    } else
			_catch.remove(clsName);
		}
		return;
	    }
	    parent = parent.GetSuper();
	} while (parent != null);
	throw new DebugException(Util.Subst2(Util.rs("ErrorNotInstanceOf"), clsName, "java.lang.Throwable"));
    }

    // return DebugBreak, or null when there is no current thread
    public DebugBreak Break(String str, boolean flag)
	throws DebugException
    {
	// Without a current thread nothing is parsed or added, and null is returned.
	if (_currThread == null)
	    return null;
	DebugBreak vmb = GetDebugBreak(str);
	if (vmb == null)
	    return null;
	Break(vmb, flag);
	return vmb;
    }

    public boolean
    TempBreak(String str) throws DebugException
    {
	// Unlike Break, this works without a current thread and does not throw on a duplicate.
	DebugBreak vmb = GetDebugBreak(str);
	if (vmb == null)
	    return false;
	String key = vmb.GetKey();
	if (_breaks == null)
	    _breaks = new Hashtable();
	// An existing break with the same key is not marked temporary, so RemoveBreaks will not delete
	// it.
	if (_breaks.containsKey(key))
	    return true;
	_breaks.put(key, vmb);
	_tempBreak = key;
	return true;
    }

    public void
    setTemporaryBreakpoint(DebugPosition position) throws DebugException
    {
	// An unknown procedure id throws; the result of TempBreak is ignored.
	DebugClass dClass = FindClassByProcId(position.GetProcId());
	if (dClass == null)
	    throw new DebugException(Util.rs("ErrorBreakNotSet"));
	String className = dClass.GetName();
	TempBreak(className + ":" + position.GetLine());
    }

    // adds (flag) or removes a DebugBreak in _breaks(Hashtable)
    public void Break(DebugBreak vmb, boolean flag)
	throws DebugException
    {
	// Adding a key that is present, or removing one that is absent, throws through Error rather
	// than being ignored.
	if (_breaks == null)
	    _breaks = new Hashtable();
	String key = vmb.GetKey();
	if (flag) {
	    if (_breaks.containsKey( key )) {
		Error(Util.Subst1(Util.rs("ErrorAlreadyStopping"), key));
	    } else 
		_breaks.put(key, vmb);
	} else {
	    if (!_breaks.containsKey(key)) {
		Error(Util.Subst1(Util.rs("ErrorNotStopping"), key));
	    } else
		_breaks.remove(key);
	}
    }

    // add the DebugClass to the HashTable _classes
    private void
    AddClass(DebugClass dc)
	throws DebugException
    {
	// A class with the same name replaces the earlier entry.
	_classes.put(dc.GetName(), dc);
    }

    // Note: we handle the multiple class load events here.
    public void
    ProcessClassLoads(boolean block)
	throws DebugException
    {
	// consume all pending class load events
	while (EventPending(block) == 7) {
	    AddClass(EventClass());
	    EventRemove();
	}

	// Execution info is refreshed even when no class was loaded, which resets the current thread,
	// frame, stack and stack position.
	SetExecutionInfo();
    }

    public DebugClass FindClass(String name) throws DebugException
    {
	// A bare name falls back to java.lang, so "String" finds java.lang.String.
	DebugClass dc = DoFindClass(name);
	if (dc == null) 
	    dc = DoFindClass( "java.lang." + name);
	return dc;
    }

    private DebugClass DoFindClass(String name)
	throws DebugException
    {
	// A cached class is returned without any request to the target.
	DebugClass dc = (DebugClass) _classes.get(name);
	if (dc != null)
	    return dc;
	// On a miss the class is requested, the next event is taken, and pending class loads are
	// drained without blocking; if the name is still missing, the result is null. Through
	// ProcessClassLoads, this path also runs SetExecutionInfo.
	ClassLoad(name);
	EventNext();
	ProcessClassLoads(false);
	dc = (DebugClass) _classes.get(name);
	return dc;
    }

    public void AddForcedLoad(DebugClass dc) throws DebugException
    {
	if (dc == null) 
	    return;
	// Each name is kept once; a class already listed is not added again.
	for (int i = 0; i < _forcedLoads.size(); i++) {
	    if (((String) _forcedLoads.elementAt(i)).equals(dc.GetName()))
		return;
	}
	_forcedLoads.addElement(dc.GetName());
    }

    public Vector GetForcedLoads()
    {
	return _forcedLoads;
    }


    public void SetForcedLoads(Vector<Object> vecSetNames ) throws DebugException
    {
	// The caller's Vector becomes the list itself, and each name is loaded through DoFindClass,
	// without the java.lang fallback.
	_forcedLoads = vecSetNames;
	for (int i = 0; i < vecSetNames.size(); i++) {
	    DoFindClass(  (String)vecSetNames.elementAt(i) );
	}
    }

    // frame is indeed the current frame
    // we update the current class, line, and PC
    public void SetFrame(DebugFrame frame ) 
	throws DebugException
    {
	_currFrame = frame;
	if (_currFrame != null) {
	    // find the loaded class with the frame's class id
	    DebugClass cls = frame.GetClass();
	    // Looks for the loaded class whose id matches the frame's class, and makes that table
	    // entry current rather than the frame's own class object.
	    Enumeration e = _classes.keys();
	    while (e.hasMoreElements()) {
		_currClass = ((DebugClass) _classes.get(e.nextElement()));
		if (_currClass.GetId() == cls.GetId())
		    break;
	    }
	    // The frame's method index selects both the method and the method used for the pc-to-line
	    // lookup.
	    _currMethod = _currClass.GetMethods()[frame.GetMethodIndex()];
	    _currPC = _currFrame.GetPC();
	    _currLine = _currClass.FindLineByPC(frame.GetMethodIndex(), _currPC);
	} else {
	    _currClass = null;
	    _currMethod = null;
	    _currPC = 0;
	    _currLine = null;
	}
    }
    
    // thread related

    public void
    setCurrentThread(DebugThread thr) throws DebugException
    {
	// Each thread switch starts at the top frame, index 0.
	_stackPos = 0;
	_currThread = thr;
	if (thr == null) {
	    SetFrame(null);
	    _currStack = null;
	} else {
	    // The call stack is read from the frame that SetFrame has just made current.
	    SetFrame(thr.GetFrame());
	    // read out all the stack frames
	    _currStack = _currFrame.GetCallStack();
	}
    }
    
    // return _threads
    public DebugThread[] ListThreads()
    {
	return _threads;
    }

    // called by ProcessClassLoads, and pollForCompletion
    protected void SetExecutionInfo() throws DebugException
    {
	// Both the current thread and the full thread list are read from the base class at each stop.
	setCurrentThread(ThreadCurrent());
	_threads = Threads();
    }
    
    // return Vector
    public Vector
    ListClassNames()
    {
	return Util.EnumerationToSortedStringVector(_classes.keys(), true);
    }
    
    // return Vector
    public Vector
    ListClasses()
    {
	return Util.EnumerationToVector(_classes.elements());
    }

    // return String
    public String IdString(DebugAddress addr) throws DebugException 
    {
	// Identity hash 0 is shown as "null"; 255, for example, gives "#ff".
	int idHash = addr.GetIdentityHashCode();
	return idHash == 0 ? "null" : ("#" + Integer.toHexString(idHash));
    }

    // return String
    // DebugClass is the class of "addr"
    private String AllFields(DebugClass dClass, DebugAddress addr) throws DebugException
    {
	// Produces text such as "#1a class Cls { n = 3; s = "x"; };", with each field's value
	// formatted by FieldValue.
	String res = IdString(addr) + " class " + dClass.GetName() + " { ";
	DebugField f[] = dClass.GetFields();
	for (int i = 0; i < f.length; i++) {
	    DebugField field = f[i];
	    res += field.GetName() + " = ";
	    
	    DebugAddress child = field.GetAddress(addr);
	    res += FieldValue(field.GetClass(child), child);
	    res += "; ";
	}
	return res + "};";
    }

    private String AllElements(DebugClass dClass, DebugAddress addr, int first, int last) throws DebugException
    {
	String res = IdString(addr) + "{";
	DebugClass elementClass = addr.GetElementClass();
	// Prints at most 1001 elements. For example, first 0 and last 5000 prints [0] through [1000]
	// and then "[1000:5000];" for the range left out.
	int stop = last;
	if ((last - first) > 1000)
	    stop = first + 1000;
	for (int i = first; i <= stop; i++) {
	    res += "[" + i + "] = ";
	    res += FieldValue( elementClass, addr.GetArrayElement( i));
	    res += "; ";
	}
	if (stop != last)
	    res += "    " + "[" + stop + ":" + last + "];";
	return res + "};";
    }

    // return String
    // DebugClass -> kind
    // DebugAddress -> value
    public String FieldValue(DebugClass dc, DebugAddress addr) throws DebugException
    {
	// Codes 0 to 7 pick the matching primitive accessor, arrays and objects show only their
	// identity string, strings are quoted or "null", and any other code gives "???".
	switch (dc.Classify()) {
            case 0:
                return String.valueOf(addr.GetBoolean());
            case 1:
                return String.valueOf(addr.GetByte());
            case 2:
                return String.valueOf(addr.GetChar());
            case 3:
                return String.valueOf(addr.GetShort());
            case 4:
                return String.valueOf(addr.GetInt());
            case 5:
                return String.valueOf(addr.GetLong());
            case 6:
                return String.valueOf(addr.GetFloat());
            case 7:
                return String.valueOf(addr.GetDouble());
            
            // array, object
            case 8:
            case 9:
                return IdString(addr);
            // string
            case 10:
                if (addr.GetIdentityHashCode() == 0) 
                    return "null";
                return "\"" + addr.GetString() + "\"";
        }
        return "???";
    }

    private String fixName( String name)
    {
	String res = "";
	// Names without a leading '[' are returned unchanged; the name must not be empty.
	if (name.charAt( 0) != '[')
	    return name;
	// Each leading '[' adds "[ ] ", so "[[Ljava/lang/String;" becomes "[ ] [ ] java.lang.String"
	// and "[I" becomes "[ ] int"; any other letter gives "void".
	while (name.charAt( 0) == '[') {
	    name = name.substring( 1);
	    res = res + "[ ] ";
	}
	switch (name.charAt( 0)) {
	  case 'L':
	      return res + name.replace( '/', '.').substring( 1, name.length() - 1);
	  case 'I':
	      return res + "int";
	  case 'C':
	      return res + "char";
	  case 'Z':
	      return res + "boolean";
	  case 'B':
	      return res + "byte";
	  case 'J':
	      return res + "long";
	  case 'S':
	      return res + "short";
	  case 'F':
	      return res + "float";
	  case 'D':
	      return res + "double";
	  default:
	      return res + "void";
	}
    }

    // return String
    public String FieldType(DebugClass dc, DebugAddress addr) throws DebugException
    {
	switch (dc.Classify()) {
	  case 0:
	      return "boolean";
	  case 1:
	      return "byte";
	  case 2:
	      return "char";
	  case 3:
	      return "short";
	  case 4:
	      return "int";
	  case 5:
	      return "long";
	  case 6:
	      return "float";
	  case 7:
	      return "double";
	  case 8:
	      // Array size, then the element class name through fixName; for example, size 3 with
	      // element class name "int" gives "[3] int".
	      return "[" + String.valueOf(addr.GetArraySize()) +"] " + fixName(addr.GetElementClass().GetName());
	  case 9:
	      return dc.GetName();
	  case 10:
	      return "java.lang.String";
	}
	return "???";
    }

    // return boolean
    public boolean InScope( DebugLocal dl) throws DebugException
    {
	if (_currFrame == null) 
	    return false;
	// Uses the pc of the current frame, which follows setStackPosition through SetFrame.
	return dl.GetScope().Contains( _currPC);
    }

    public String
    evaluateExpression(String expr) throws DebugException
    {
	DebugValue w = new DebugExpression(this, expr).eval();
	// Array ranges are printed through AllElements, values with an address are formatted by
	// FieldValue, and anything else uses its own toString.
	if (w.isArrayRange())
	    return AllElements((DebugClass)w.getDebugClass(),
		    (DebugAddress)w.getAddr(), 
		    w.GetStartIndex(), 
		    w.GetEndIndex());
	if (w.isAddress())
	    return FieldValue((DebugClass)w.getDebugClass(),
		    (DebugAddress)w.getAddr());
	return w.toString();
    }

    public DebugValue DoCall(DebugValue w, Vector args) throws DebugException {
	// method calls are not supported
	return null;
    }

    public DebugValue 
    getDotValue(DebugValue base, String name) throws DebugException
    {
	DebugClass dc = (DebugClass)base.getDebugClass();
	// Searches the class and then each superclass. The first field with the name wins, so a
	// subclass field hides a parent field of the same name.
	while (dc != null) {
	    Util.debugln("DotValue: " + dc.GetName() + " " + name);
	    DebugField f[] = dc.GetFields();
	    for (int i = 0; i < f.length; i++) {
		DebugField field = f[i];
		String fieldName = field.GetName();
		if (fieldName.equals(name)) {
		    DebugAddress ownerAddr= (DebugAddress)base.getAddr();
		    // A nil owner address stands for static access, so only static fields can be read
		    // through it.
		    if (ownerAddr.IsNil() && !field.GetIsStatic())
			throw new DebugException(Util.Subst1(Util.rs("ErrorFieldNotStatic"), field.GetName()));
		    DebugAddress da = field.GetAddress(ownerAddr);
		    return new DebugValue(field.GetClass(da), da);
		}
	    }
	    // the parent
	    dc = dc.GetSuper();
	}
	// The error names the starting class, not the last superclass tried.
	throw new DebugException(Util.Subst2(Util.rs("ErrorFieldNotFound"), name, ((DebugClass)base.getDebugClass()).GetName()));
    }
    
    public DebugValue
    getLocalVariableValue(String name) throws DebugException
    {
	// An unknown name gives null, while a known local that is out of scope throws.
	DebugLocal dl = FindLocal(name);
	if (dl == null)
	    return null;
	if (!InScope(dl))
	    throw new DebugException(Util.rs("ErrorNotInScope"));
	DebugFrame frame = GetCurrFrame();
	return new DebugValue(dl.GetClass(frame), dl.GetAddress(frame));
    }

    // return the local variable with the given name,
    // searching the locals of GetCurrMethod()
    public DebugLocal FindLocal(String name)
	throws DebugException
    {
	// Searches only the current method, which follows the selected stack frame; the first local
	// with the name wins.
	DebugMethod method = GetCurrMethod();
	if (method == null)
	    return null;
	DebugLocal d[] = method.GetLocals();
	for (int i = 0; i < d.length; i++)
	    if (d[i].GetName().equals( name))
		return d[i];
	return null;
    }

    // return DebugValue
    public DebugValue ValueFromJNIHandle(int handle)
	throws DebugException
    {
	return new DebugValue(JNIClass(handle), JNIAddress(handle));
    }

    public IVarManager newVarManager(IVarList locals) {
	return null;
    }

    public DebugValue getStaticFieldValue(IDebugClass clazz,String fieldName) 
	throws DebugException 
    {
	// The nil address makes getDotValue accept only static fields.
	DebugValue value = new DebugValue(clazz, DebugAddress.Nil(this));
	if (value == null)
	    return value;
	// only objects and strings can be dotted
	if (!value.isAddress() || (value.getDebugClass().Classify() != 9 && value.getDebugClass().Classify() != 10))
	    throw new DebugException(Util.rs("ErrorNotDottable"));
	return getDotValue(value, fieldName);
    }

    public DebugValue arrayIndex(DebugValue value, int idx) throws DebugException
    {
	// The element class and address both come from the array value's address, and the index goes
	// straight to GetArrayElement.
	return new DebugValue(((DebugAddress)value.getAddr()).GetElementClass(),
		((DebugAddress)value.getAddr()).GetArrayElement(idx));
    }

    public DebugThread[]
    getThreads() throws DebugException
    {
	return _threads;
    }

    public DebugThread getThread() throws DebugException {
	return _currThread;
    }

    public String getThreadName(DebugThread thr) throws DebugException {
	return thr.GetName();
    }

    public String getThreadId(DebugThread thr) throws DebugException {
	return "" + thr.GetId();
    }

}
