/*
 * Connects a debugger front end to a database engine's procedure debugger: each command is encoded
 * into a byte buffer, sent through a connection layer, and its reply is decoded. One root instance
 * exists per server-plus-database key, and it owns the shared registry of per-connection
 * instances, the global breakpoint list, the listener list, and a thread that captures new
 * connections. Each attached connection gets its own instance, whose polling thread prepares
 * engine events and hands them to processEvent on the Swing event thread. Public methods that take
 * a connection id look up that connection's instance through the root registry and delegate to it.
 * While a Java VM is attached, stepping and inspection switch to the Java debug object, and
 * request locking moves to that object.
 */
package com.sybase.asa.debugger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

/** 
 * A command-based interface to the debugger subsystem.
 */
public class API implements Debugger, IProcDebug
{
  /**
   * Holds exactly one outgoing request at a time: Request(cmd) resets it, each overload appends
   * its arguments, and TurnAround sends the bytes up to GetCount, so building and sending a
   * request must happen under the same lock.
   */
  private DebugByteArrayOutputStream _outBuffer;
  /**
   * Writes big-endian values into _outBuffer; all request encoding goes through this stream.
   */
  private DataOutputStream _outStream;
  /**
   * Replaced on every TurnAround; set to null when the connection layer returns no bytes.
   */
  private ByteArrayInputStream _inBufferStream;
  /**
   * When this is null, ReceiveInt and ReceiveLong answer 0 and ReceiveString answers null instead
   * of reading.
   */
  private DataInputStream _inStream;
  /**
   * The root hands its own connection layer to every connection instance it creates, so all
   * instances for one key talk through the same layer.
   */
  private IDatabaseConnection _commLayer;
  private String _name;
  /**
   * Frame handles gathered by CollectFrames, innermost first; _stackPos indexes into this list and
   * currFrame reads the selected handle.
   */
  private IntegerVector _frames = new IntegerVector();
  /**
   * Set to "breakpoint" only when the poll thread sees event 192; other events leave the previous
   * value in place.
   */
  private String _breakReason;
  /**
   * Flags of the selected frame, loaded by setFrame; only bit 1 is read, by
   * calledByForeignFrameString.
   */
  private int _frameFlags;
  /**
   * Current SQL position, refreshed by setFrame; getDebugPosition returns this object itself
   * whenever the connection is not stopped in Java.
   */
  private DebugPosition _where = new DebugPosition(this, 0, 0);
  /**
   * Name of the selected frame's procedure; getCurrentProcedureName returns it only while at a
   * breakpoint.
   */
  private String _procName;
  private String[] _procBody;
  /**
   * Gate between the poll thread and processEvent: an ordinary event is dispatched only while this
   * is true, dispatching clears it, and EventRemove sets it again, so one event at a time is in
   * flight.
   */
  private boolean _newEventNeeded = true;
  /**
   * Index into _frames of the frame the user selected; 0 is the innermost frame.
   */
  private int _stackPos;
  /**
   * Connection id, which is 0 for the root. It is written into every request right after the
   * command byte, and interrupt sends nothing when it is 0.
   */
  private int _id;
  /**
   * Last event code handed to processEvent, or 191 after EventRemove. atBreakpoint, isRunning,
   * inJava and wasInterruptedToPlantBreakpoints all branch on this value.
   */
  private int _eventBeingProcessed;
  /**
   * Created by JavaStart and cleared by JavaStop; a null value means no VM is attached and every
   * Java path short-circuits.
   */
  private IJavaDebug _japi = null;
  /**
   * Lock for request and reply traffic. It is this instance normally, _japi while a VM is
   * attached, and null after destroy, at which point processEvent returns at once.
   */
  private Object _synchObject;
  /**
   * Remembers an interruptJava request made while no VM is attached; isJavaInterruptPending reads
   * and clears it.
   */
  private boolean _javaInterruptPending;
  /**
   * Set together with a Java interrupt from interruptToPlantBreaks so the resulting event 4 plants
   * breakpoints and resumes instead of stopping.
   */
  private boolean _javaInterruptToPlantBreaks;
  /**
   * Same role as the Java flag, but for the SQL interrupt event 198;
   * wasInterruptedToPlantBreakpoints consumes it.
   */
  private boolean _interruptToPlantBreaks;
  /**
   * Read on the root by clearAllEngineProcBreakpoints, which sends it as 1 or 0 with command 140.
   */
  private boolean _loggingRequests;
  /**
   * Semicolon-separated search list used by getSource for Java classes; it is handed to the VM
   * when a Java session starts.
   */
  private String _javaClassSourcePath = "";

  /**
   * Created only by the root constructor, since connection instances never poll for new
   * connections.
   */
  private ConnectionCaptureThread _connectionCaptureThread = null;
  /**
   * Created only by the connection-instance constructor; each connection polls the engine for its
   * own events.
   */
  private ProcEventThread _procEventThread = null;
  /**
   * Created when processEvent handles event 196 and stopped on events 197, 5 and by destroy.
   */
  private JavaEventThread _javaEventThread = null;
  /**
   * Cached result of inJava() taken at the start of each processEvent; most inspection and
   * stepping methods branch on this cached value instead of recomputing it.
   */
  private boolean _inJava = false;

  // holds the server & database names found on the connection, used as the key to rootAPIs
  private String _serverAndDatabase;

  /**
   * Exception class names to stop on; breakOnException rejects duplicates, and plantBreakpoints
   * passes each one to the VM.
   */
  private Vector<String> _catching = new Vector<String>();
  /**
   * Breakpoints of this connection. setBreakpoint removes any equal entry before adding, so there
   * is at most one Break per position.
   */
  private Vector<Break> _breaks = new Vector<Break>();
  /**
   * Set after a Java session starts, so the next breakpoint event only plants breakpoints and
   * resumes rather than stopping.
   */
  private boolean _expectInitialJavaBreakpoint = false;

  // maintains a reference to all existing API connection objects for the given session
  private IntegerHashtable connectionAPIs = new IntegerHashtable();

  // the breakpoints set by the user, planted on every debugged connection
  Vector<BreakInfo> globalBreaks = new Vector<BreakInfo>();

  // the most recent DebugBreakpointConditionException raised while evaluating a conditional
  // breakpoint
  DebugBreakpointConditionException lastDebugBreakpointConditionException = null;
  
  // a list of debugger entities that are interested in receiving debug event notifications
  Vector<DebuggerListener> debuggerListeners = new Vector<DebuggerListener>();

  // an array of root debugger entities -- one for each unique [server:database] combination
  private static Hashtable<String, API> _rootAPIs = new Hashtable<String, API>();

  /**
   * Shared empty results returned by methods that have nothing to report, so those callers receive
   * a non-null value.
   */
  static final String EMPTY_STRING = "";
  static final String[] EMPTY_STRING_ARRAY = new String[] { };
  static final DebugLocal[] EMPTY_DEBUG_LOCAL_ARRAY = new DebugLocal[] { };
  /**
   * A reply equal to this one-character string is turned into null by ReceiveString; because the
   * comparison uses equals, this string is never matched by identity.
   */
  final static String NULL_VALUE = new String(new char[]{ 1 });

  /**
   *  Creates the debugger object for the root database connection.
   **/
  API(JDBCConnection con) throws DebugException
  {
    // Loads resources before any Util.rs message lookup, including the one for the duplicate-root
    // error below.
    Util.initResources();

    // this is the root debugger API:
    _commLayer = con;
    // The root always uses id 0, which also makes interrupt a no-op on the root.
    _id = 0;
    _name = _commLayer.getConnectionName(_id);
    
    _outBuffer = new DebugByteArrayOutputStream();
    _outStream = new DataOutputStream(_outBuffer);

    // this root API instance always acts as the global synch object:
    _synchObject = this;

    // keep track of all root API connections, using the combination of server name and
    // database name as the key:  
    _serverAndDatabase = con.getServerName() + con.getDatabaseName();
    // putIfAbsent registers this root atomically; a second root for the same server and database
    // is refused with ErrorAlreadyDebugging, and the catch reports any other failure here with
    // that same message.
    try {
        if (_rootAPIs.putIfAbsent(_serverAndDatabase, this) != null)
          throw new DebugException(Util.rs("ErrorAlreadyDebugging"));
    } catch(Exception e) {
      throw new DebugException(Util.rs("ErrorAlreadyDebugging"));
    }

    // this thread runs to pickup new connections to support seamless mode:
    _connectionCaptureThread = new ConnectionCaptureThread();    
    // Started only after registration, because the thread's addConnectionAPI calls reach the
    // registry through getRootAPI, which looks up this key.
    _connectionCaptureThread.start();
  }

  /**
   *  Creates the debugger object used to support seamless connections for the same 
   *  server & database.
   **/
 API(int id, IDatabaseConnection con, String serverAndDatabase) throws DebugException {
   // Connection instances use the id the engine reported to the capture thread; the root keeps id
   // 0.
   _id = id;
   _commLayer = con;
   // This shared key is what lets getRootAPI on a connection instance reach the root's registry,
   // global breakpoints and listeners.
   _serverAndDatabase = serverAndDatabase;
   _name = _commLayer.getConnectionName(id); 
   
   _outBuffer = new DebugByteArrayOutputStream();
   _outStream = new DataOutputStream(_outBuffer);

   _synchObject = this;

   // each connection API polls for its own events
   _procEventThread = new ProcEventThread();    
   // Polling starts inside the constructor, so the thread is already running when the capture
   // thread registers this instance with addConnectionAPI.
   _procEventThread.start();

 }
 
  /**
   * Returns the root API instance.
   **/
  private API getRootAPI()
  {
      // Looked up by key on every call; after the root's destroy removes the key, this and the
      // three helpers below return null.
      return _rootAPIs.get(_serverAndDatabase);
  }

  /**
   * Returns the global breaks Vector maintained within the root API instance.
   **/
  private Vector<BreakInfo> getGlobalBreaks()
  {
      // Every instance for the key sees the same list, which is the root's own field.
      API rootAPI = getRootAPI();
      if (rootAPI != null) return rootAPI.globalBreaks;
      else return null;
  }
  
  /**
   * Returns the connection APIs hashmap object maintained within the root API instance.
   **/
  private IntegerHashtable getConnectionAPIs()
  {
      // The registry maps connection ids to per-connection instances and doubles as their lock
      // through ConnectionSynchObject.
      API rootAPI = getRootAPI();
      if (rootAPI != null) {
        return rootAPI.connectionAPIs;
      }
      else return null;
  }  

  /**
   * Returns the list of DebuggerListener objects from the root API instance.
   **/
  private Vector<DebuggerListener> getDebuggerListeners()
  {
      // Listeners register once on the root, and events from any connection are delivered to all
      // of them.
      API rootAPI = getRootAPI();
      if (rootAPI != null) return rootAPI.debuggerListeners;     
      else return null;
  }
    
  /**
   * Runs on the Swing thread, queued by the poll threads after they have prepared state such as
   * frames or the Java session. Cases that return skip the interrupt reset at the end; cases that
   * break fall through to it.
   */
  void processEvent(int event)
  {
    // A destroyed instance has a null lock, and events still queued for it are dropped here.
    if (_synchObject == null) return;
    // A call from a thread whose name lacks "AWT" is only logged; the event is still processed.
    if (Thread.currentThread().getName().indexOf("AWT") < 0) {
        Util.debugln("!!! ERROR: API.processEvent() called from a thread other than the AWT thread.");
    }
      
    try {

      // The event code is recorded before inJava() is evaluated because inJava reads it. For
      // example, with a VM attached, event 1 gives true and event 192 gives false.
      setEventIdBeingProcessed(event);
      _inJava = inJava();

      switch (event) {

        // The poll thread has already resumed the connection for this event, so this case only
        // notifies listeners and reopens the event gate.
        case 193:
          Util.debugln("PDBEventInitialBreakpoint");
          notifyDebuggerListeners(event);
          EventRemove();
          return;

        case 192:
        case 1:
          Util.debugln("PDBEventJavaBreakpoint or PDBEventBreakPoint");
          // The first breakpoint after a Java session starts only exists to plant the user's
          // breakpoints, so the session resumes without telling listeners.
          if (_expectInitialJavaBreakpoint) {
            _expectInitialJavaBreakpoint = false;
            plantBreakpoints();
            baseDebugGo();
            return;
          }
          // A hit count of 3 with a true condition works like this: the first hit sets 2 and
          // resumes, the second sets 1 and resumes, and the third sets 0 and stops. Because of the
          // short-circuit, a false condition leaves the count untouched.
          Break b = GetBreakAt(getDebugPosition());          
          if (b != null) {
              try {
                  // resume when the condition is false or the hit count is not yet reached
                  if (!checkBreakpointCondition(b)  ||  !checkBreakCount(b)) {
                      // The matching global BreakInfo is decremented on every checked hit, whether
                      // execution resumes or stops.
                      updateGlobalBreakpointCounter(b);
                      baseDebugGo();
                      return;
                  }
                  updateGlobalBreakpointCounter(b);
                  // A passing check clears the root's stored condition error, so the front end no
                  // longer sees a stale one.
                  setLastDBCE(null);
              } catch(DebugException e) {
                 // A condition that yields neither 1 nor 0 is stored on the root, and the break
                 // still stops and notifies listeners; any other DebugException also stops without
                 // being stored.
                 if (e instanceof DebugBreakpointConditionException) {
                     setLastDBCE((DebugBreakpointConditionException)e);
                 }
              }
          }          
          notifyDebuggerListeners(event);
          break;
        
        case 8:
          Util.debugln("PDBEventJavaBreakWrite");
          notifyDebuggerListeners(event);
          break;

        case 196:
          Util.debugln("PDBEventJavaStart");
         // By this point the poll thread has already run JavaStart, so _japi exists and the lock
         // has moved to it.
         _javaEventThread = new JavaEventThread();           
          _japi.setJavaSourcePath(_javaClassSourcePath);
          // treat the connection as stopped in Java while the debug session starts
          setEventIdBeingProcessed(1);
          synchronized(SynchObject()) {
            // The session is started while holding the lock that the Java poll thread will also
            // take, so polling cannot begin until startup finishes.
            _japi.startDebugging();
          }
          // The Java poll thread starts only after the session exists, because it calls
          // pollForCompletion on _japi.
          _javaEventThread.start();
          // starting the debug session produces an initial Java breakpoint that is skipped
          _expectInitialJavaBreakpoint = true;
          EventRemove();
          notifyDebuggerListeners(event);
          return;

        case 197:
        case 5:
          // The poll thread runs JavaStop for event 197 before queuing it; for event 5 the VM
          // object stays attached.
          Util.debugln("PDBEventJavaTerminate or PDBEventJavaStop");          
          // assures that events for a disappeared connection don't get generated
          if (_javaEventThread != null) { _javaEventThread.stop();  }
          EventRemove();
          notifyDebuggerListeners(event);
          break;

        case 3:
        case 6:
          Util.debugln("PDBEventJavaTrace");          
          notifyDebuggerListeners(event);
          break;

        // Frames were collected by the poll thread before this event was queued, so listeners can
        // read the stack immediately.
        case 195:
          notifyDebuggerListeners(event);
          break;
        
        case 198:
         Util.debugln("PDBEventInterrupt");
          // This reads and clears the flag set by interruptToPlantBreaks; go() then plants the
          // breakpoints and resumes, and listeners never see the interrupt.
          if (wasInterruptedToPlantBreakpoints()) {
            // the breakpoints get planted on resuming
            go();
            EventRemove();
            return;
          }
          notifyDebuggerListeners(event);
          break;
                   
        case 4:
          Util.debugln("PDBEventJavaInterrupt");    
          // Same as the SQL case, but the breakpoints are planted here and the Java side is
          // resumed directly.
          if (wasInterruptedToPlantBreakpoints()) {     
            plantBreakpoints();
            _japi.go();
            EventRemove();
            return;
          }
          notifyDebuggerListeners(event);
          break;

        case 194:
          Util.debugln("PDBEventTerminate");    
          // assures that events for a disappeared connection don't get generated          
          if (_procEventThread != null) { _procEventThread.stop();  }
          removeConnectionAPI(this);
          // Listeners are told before destroy, while the instance still holds its connection id
          // and state.
          notifyDebuggerListeners(event);
          destroy();
          return;

        case 199:
          Util.debugln("PDBEventCancelled");          
          notifyDebuggerListeners(event);
          EventRemove();
          return;
                  
        case 191:
          // Event 191 means nothing is pending, so the code only reopens the gate.
          Util.debugln("PDBEventNone");          
          EventRemove();              
          return;

        default:
          break;
      }

      // Every event that stops the connection clears any outstanding SQL and Java interrupt
      // requests; on the root the SQL reset sends nothing.
      interrupt(false);
      interruptJava(false);
      
    } catch(DebugException e) {
      // The recorded event code remains set, so state queries keep reflecting this event even
      // though handling failed.
      Util.debugln("API.processEvent() caused a DebugException");
    }

  }    
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Debugger commands dispatched to the API of the given connection
  ///////////////////////////////////////////////////////////////////////////////////////////////
  public int getLocalsCount(int id) throws DebugException { return getAPI(id).getLocalsCount(); }
  /**
   * Every id-based command here resolves the connection through getAPI, which throws
   * ErrorAPINotFound for an unknown id. The Java-specific ones cast the result to API.
   */
  public String getLocalVariableName(int localVal, int id) throws DebugException { return(getAPI(id)).getLocalVariableName(localVal); }
  public boolean setLocalVariableValue(int localVal, String str, int id) throws DebugException {   return(getAPI(id)).setLocalVariableValue(localVal, str); }
  public String getLocalVariableType(int localVal, int id) throws DebugException { return getAPI(id).getLocalVariableType(localVal); }
  public String getLocalVariableValue(int localVal, int id) throws DebugException { return getAPI(id).getLocalVariableValue(localVal); }
  public int getTriggerRowVariableCount(int id) throws DebugException {  return getAPI(id).getTriggerRowVariableCount(); }
  public String getTriggerRowVariableName(int localVal, int id) throws DebugException { return getAPI(id).getTriggerRowVariableName(localVal); }
  public String getTriggerRowVariableColumnName(int localVal, int columnNum, int id) throws DebugException { return getAPI(id).getTriggerRowVariableColumnName(localVal,columnNum); }
  public boolean setTriggerRowVariableColumnValue(int localVal, int columnNum, String value, int id) throws DebugException { return getAPI(id).setTriggerRowVariableColumnValue(localVal, columnNum, value); }
  public String getTriggerRowVariableColumnValue(int localVal, int columnNum, int id) throws DebugException { return getAPI(id).getTriggerRowVariableColumnValue(localVal, columnNum); }
  public int getLocalVariableJNIHandle(int localVal, int id) throws DebugException { return getAPI(id).getLocalVariableJNIHandle(localVal); }
  public DebugLocal[] getJavaDebugLocals(int id) throws DebugException { return ((API)getAPI(id)).getJavaDebugLocals(); }
  public boolean isJavaDebugLocalInScope(int id, DebugLocal local) throws DebugException { return ((API)getAPI(id)).isJavaDebugLocalInScope(local); }
  public String getJavaDebugLocalValue(int id, DebugLocal local) throws DebugException { return ((API)getAPI(id)).getJavaDebugLocalValue(local); }
  public String getJavaDebugLocalType(int id, DebugLocal local) throws DebugException { return ((API)getAPI(id)).getJavaDebugLocalType(local); }
  public DebugValue getJavaDebugValue(int id, String expression) throws DebugException { return ((API)getAPI(id)).getJavaDebugValue(expression); }
  public String getJavaFieldType(int id, DebugClass cls, DebugAddress address) throws DebugException { return ((API)getAPI(id)).getJavaFieldType(cls, address); }
  public String getJavaFieldValue(int id, DebugClass cls, DebugAddress address) throws DebugException { return ((API)getAPI(id)).getJavaFieldValue(cls, address); }
  public DebugExpression getJavaDebugExpression(int id, String expression) throws DebugException { return ((API)getAPI(id)).getJavaDebugExpression(expression); }
  public String[] getStaticVariableNames(int id) throws DebugException { return ((API)getAPI(id)).getStaticVariableNames(); }

  public boolean atBreakpoint(int id) throws DebugException { return getAPI(id).atBreakpoint(); }
  public boolean atJavaBreakpoint(int id) throws DebugException { return((API)getAPI(id)).atJavaBreakpoint(); }
  public String getCurrentJavaClassName(int id) throws DebugException { return((API)getAPI(id)).getCurrentJavaClassName(); }
  public void breakOnException(boolean flag, String exception, int id) throws DebugException { getAPI(id).breakOnException(flag, exception); }
  public String[] getBreakOnExceptions(int id) throws DebugException { return getAPI(id).getBreakOnExceptions(); }
  /**
   * The stepping commands go through the baseDebug wrappers, so they reach the Java side when that
   * connection is stopped in Java, and the event gate reopens afterwards.
   */
  public void go(int id) throws DebugException { ((API)getAPI(id)).baseDebugGo(); }
  public void stepOver(int id) throws DebugException { ((API)getAPI(id)).baseDebugStepOver(); }
  public void stepInto(int id) throws DebugException { ((API)getAPI(id)).baseDebugStepInto(); }
  public void stepOut(int id) throws DebugException { ((API)getAPI(id)).baseDebugStepOut(); }
  public void interrupt(boolean flag, int id) throws DebugException { getAPI(id).interrupt(flag); }
  /**
   * The position is copied into a DebugPositionInfo rather than handing out the connection's live
   * position object.
   */
  public DebugPositionInfo getDebugPosition(int id) throws DebugException { return DebugPosition.createDebugPositionInfo(getAPI(id).getDebugPosition()); }
  public String getCurrentProcedureName(int id) throws DebugException { return getAPI(id).getCurrentProcedureName(); }
  public void setBreakpoint(BreakInfo breakInfo) throws DebugException {
      // The global list is updated first and replaces any entry at the same procedure and line;
      // connections captured later receive it through addConnectionAPI.
      addGlobalBreakpoint(breakInfo);
    // Holding the registry lock keeps the capture thread from adding a connection midway, since
    // addConnectionAPI inserts under this same lock.
    synchronized(ConnectionSynchObject()) {
      Enumeration econns = getConnectionAPIs().elements();
      IProcDebug lDebugAPI;
      while (econns.hasMoreElements()) {
            lDebugAPI = (IProcDebug)econns.nextElement();      
          // Each connection gets a fresh position bound to itself; its setBreakpoint then
          // interrupts that connection so the break can be planted.
          lDebugAPI.setBreakpoint(new DebugPosition(lDebugAPI, breakInfo.getProcedureKeyId(), breakInfo.getLine()), 
              breakInfo.getCondition(), breakInfo.getCount(), breakInfo.isEnabled());
      }
    }  
  }  
  public BreakInfo[] getAllBreakpoints() throws DebugException {
      // The result is a snapshot; later changes to the global list do not affect it.
      return getGlobalBreaks().toArray(new BreakInfo[getGlobalBreaks().size()]);    
  }
  public boolean hasBreakpointAt(BreakInfo binfo) throws DebugException {
      BreakInfo b = null;
      Enumeration gbreaks = getGlobalBreaks().elements();      
      while (gbreaks.hasMoreElements()) {
          b = (BreakInfo)gbreaks.nextElement(); 
          // Matching uses only the procedure key id and the line; condition, count and enabled
          // state are ignored.
          if (binfo.getProcedureKeyId() == b.getProcedureKeyId() &&
                b.getLine() == binfo.getLine()) {
              return true;
          }
      }
      return false;
  }
  public void setTemporaryBreakpoint(DebugPositionInfo dpi) throws DebugException {
      // A temporary breakpoint goes only to the named connection and never enters the global list.
      IProcDebug lDebugAPI = getAPI(dpi.getConnectionId());
      lDebugAPI.setTemporaryBreakpoint(new DebugPosition(lDebugAPI, dpi.getProcedureKeyId(), dpi.getLine()));    
  }  

  public void clearBreakpoint(BreakInfo binfo) throws DebugException 
  {
      // Removal from the global list comes first, so connections captured during the loop do not
      // inherit the breakpoint.
      removeGlobalBreakpoint(binfo);
    synchronized(ConnectionSynchObject()) {
        Enumeration econns = getConnectionAPIs().elements();
        IProcDebug lDebugAPI;
        while (econns.hasMoreElements()) {
            lDebugAPI = (IProcDebug)econns.nextElement();      
          lDebugAPI.clearBreakpoint(new DebugPosition(lDebugAPI, binfo.getProcedureKeyId(), binfo.getLine())); 
        }
    }
  }
  public void clearBreakpoints() throws DebugException 
  {
    synchronized(ConnectionSynchObject()) {
        Enumeration econns = getConnectionAPIs().elements();
        while (econns.hasMoreElements()) {
            ((IProcDebug)econns.nextElement()).clearAllBreakpoints();
        }
        // This clears this instance's own list after every connection has dropped its breakpoints.
        globalBreaks.clear();
    }
  }  
  public int getCurrentStackSize(int id) throws DebugException { return getAPI(id).getCurrentStackSize(); }
  public int getCurrentStackPosition(int id) throws DebugException { return getAPI(id).getCurrentStackPosition(); }
  public boolean setStackPosition(int pos, int id) throws DebugException { return getAPI(id).setStackPosition(pos); }
  public String getCurrentLine(int id) throws DebugException { return getAPI(id).getCurrentLine(); }
  public String getLastErrorForConnection(int id) throws DebugException { return getAPI(id).getLastErrorForConnection(); }
  public String evaluateExpression(String expr, int id) throws DebugException { return getAPI(id).evaluateExpression(expr); }   
  public String evaluateSourceExpression(String expr, int id) throws DebugException { 
    String s = getAPI(id).evaluateSourceExpression(expr);
    // An empty reply is normalised to null, so callers only need to test for null.
    return s != null && s.length() > 0 ? s : null;
  }
  /**
   * Only the root's copy of this flag is read, by clearAllEngineProcBreakpoints on each
   * connection.
   */
  public void enableLoggingRequests(boolean flag) throws DebugException { _loggingRequests = flag; }
  public boolean isLoggingRequests() throws DebugException { return _loggingRequests; }
  public String[] getGlobalVariableNames(int id) throws DebugException { return getAPI(id).getGlobalVariableNames(); }
  public String getGlobalVariableValue(String s, int id) throws DebugException { return getAPI(id).getGlobalVariableValue(s); }
  public String getStaticVariableValue(String s, int id) throws DebugException { return ((API)getAPI(id)).getStaticVariableValue(s); }
  public DBConnectionInfo[] getDBConnectionInfo() throws DebugException 
  {
      DBConnectionInfo[] connInfo = null;      
    synchronized(ConnectionSynchObject()) {
        // The array is sized and filled under the registry lock, so its length matches the number
        // of connections enumerated.
        connInfo = new DBConnectionInfo[getConnectionAPIs().size()];
        Enumeration econns = getConnectionAPIs().elements();
        IProcDebug debugAPI;
        int i = 0;
        while (econns.hasMoreElements()) {
            debugAPI = (IProcDebug)econns.nextElement();        
            connInfo[i] = new DBConnectionInfo(debugAPI.getConnectionId(), debugAPI.getConnectionName());          
            i++;
        }
    }
    return(connInfo);
  }
  /**
   * These three calls go straight to the connection layer without taking the request lock.
   */
  public ProcedureInfo[] getProcedureInfo() throws DebugException { return _commLayer.getProcedureInfo(); }
  public void refreshProcedureInfo() throws DebugException { _commLayer.refresh(); }
  public ClassInfo[] getClassInfo() throws DebugException { return _commLayer.getClassInfo(); }  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // END connection debugger commands 
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public IBaseDebug getBaseDebug() { return _inJava ? (IBaseDebug)_japi : this; }
  public String getProcedureName(long procId) throws DebugException
  {
    synchronized(SynchObject()) {
      // Procedure id 0 means no procedure and maps to an empty name without contacting the layer.
      if (procId == 0) return "";
      return _commLayer.getProcedureName(procId);
    }
  }
  public long getProcedureKeyId(String procName) throws DebugException { return getProcedureId(procName); }    
  public long getProcedureId(String procName) throws DebugException
  {
    synchronized(SynchObject()) {
      // Returns whatever id the layer gives; parseAddress treats 0 as not found.
      return _commLayer.getProcedureId(procName);
    }
  }  
  public String[] getSource(long procId) throws DebugException 
  {      
      InputStream iFile = null;      
    synchronized(SynchObject()) {
        // Id 0 yields no lines instead of a request.
        if (procId == 0) return EMPTY_STRING_ARRAY;
        // Java source is read from disk. With the path "/a/src;/b/Foo.java", the code tries folder
        // /a/src and then /b, and the first file that opens wins.
        if (_commLayer.isJavaProcId(procId)) {
          String sClass = _commLayer.getProcedureName(procId);
            StringTokenizer st = new StringTokenizer(getJavaSourcePath(), ";");
            if (st.hasMoreTokens()) {
                while (st.hasMoreTokens()) {       
                    String sPath = st.nextToken();
                    if (sPath.toLowerCase().endsWith(".java")) {
                        int x = sPath.lastIndexOf(File.separator);
                        // A .java entry with no separator falls back to an empty folder.
                        String folder = x == -1 ? "" : sPath.substring(0, x);                        
                        iFile = Util.OpenSourceFile(sClass,null,folder);                            
                    } else {
                        iFile = Util.OpenSourceFile(sClass,null,sPath);    
                    }
                    if (iFile != null) {
                        break;
                    }
                }
            } else {              
              // With an empty path there are no tokens, so a single attempt is made with the empty
              // path itself.
              iFile = Util.OpenSourceFile(sClass,null, getJavaSourcePath());
            }
            if (iFile == null)  return EMPTY_STRING_ARRAY;            
            return Util.ReadSourceLines(iFile);
        }
        // For SQL procedures, the engine reply to command 141 is returned as one single-element
        // array; a null or empty reply falls back to the source held by the connection layer.
        Request(141, procId);
        String s = ReceiveString();
        if (s == null || s.length() == 0) {
          return _commLayer.getProcedureSource(procId);
        }
        return new String[] { s };
    }    
  }
  
  public void setJavaSourcePath(String _path) throws DebugException
  { 
      // A null path is stored as an empty string, so getSource always has a non-null string to
      // tokenize.
      if (_path != null) {
        _javaClassSourcePath = _path;
      } else {
        _javaClassSourcePath = "";
      }
  }
  public String getJavaSourcePath() throws DebugException { return _javaClassSourcePath; }
  public void addDebuggerListener(DebuggerListener dbl) {
      // The list is locked the same way notifyDebuggerListeners locks it while iterating, so
      // registration waits for any delivery in progress.
      synchronized(getDebuggerListeners()) {
        getDebuggerListeners().add(dbl);
      }
  }
  public void removeDebuggerListener(DebuggerListener dbl) {     
      synchronized(getDebuggerListeners()) {
        getDebuggerListeners().remove(dbl);
      }
  }  

  public int[] getProcedureLineNumbers(long procId) throws DebugException
  {
    synchronized(SynchObject()) {
      int[] pLines = null;
      // Java line numbers come from the VM and are null when no VM is attached; actualLineAt then
      // accepts any requested line.
      if (_commLayer.isJavaProcId(procId)) { 
        if (_japi != null)
            pLines = _japi.getProcedureLineNumbers(procId);
        return pLines;
      } else {
        // Engine lines from command 116 are sorted ascending, which lets actualLineAt treat the
        // first element as the procedure's entry line.
        Request(116, procId);
        pLines = ReceiveIntArray();
        Arrays.sort(pLines);
        return pLines;
      }
    }
  } 
  /**
   * Takes a text address of the form [proc name][:[line]] and returns a DebugPosition
   * object, or null if the procedure is not found.
   **/
  public DebugPosition parseAddress(String address) throws DebugException {
      
      String proc_name = "";
      String line_str = "";
      int cpos = address.indexOf(':');      
      if (cpos == -1) {
        // no line number given: use the entry point
        proc_name = address;
        line_str = "0";
      } else {
        // we have an address that contains a line number following the proc name
        proc_name = address.substring(0, cpos);
        line_str = address.substring(cpos+1);
      }
      
      long pId = getProcedureId(proc_name);
      // An unknown procedure is handed whole to the VM parser when one is attached, because it may
      // name a Java class.
      if (pId == 0) {
        if (_japi != null) {
          return _japi.parseAddress(address);
        }         
        return null;
      }      
      // A non-numeric line part, such as the empty text after "p:", makes parseInt throw
      // NumberFormatException.
      int line = Integer.parseInt(line_str);      
      return new DebugPosition(this, pId, line);
  }

  //////////////////////////////////////////////////////////
  // SQL PROBE COMMAND SECTION ...
  //////////////////////////////////////////////////////////

  public boolean evaluateQuery(String sql, int id ) throws DebugException { return getAPI(id).evaluateQuery(sql); }
  public String getErrorForLastQuery(int id ) throws DebugException { return getAPI(id).getErrorForLastQuery(); }
  public int getColumnCountForLastQuery(int id ) throws DebugException { return getAPI(id).getColumnCountForLastQuery(); }
  public boolean fetchRowForLastQuery( int id ) throws DebugException { return getAPI(id).fetchRowForLastQuery(); }
  public String getColumnNameForLastQuery(int column, int id ) throws DebugException { return getAPI(id).getColumnNameForLastQuery(column); }
  public String getColumnValueForLastQuery(int column, int id ) throws DebugException { return getAPI(id).getColumnValueForLastQuery(column); }
  public String getColumnLongValueForLastQuery(int column, int id)  throws DebugException { return ((API)getAPI(id)).getColumnLongValueForLastQuery(column); }
  public int getEventIdBeingProcessed(int id) throws DebugException { return getAPI(id).getEventIdBeingProcessed(); }
  /**
   * Returns the root's stored condition error, which processEvent sets on a bad condition and
   * clears when a condition check passes.
   */
  public DebugBreakpointConditionException getDebugBreakpointConditionException() { 
      API rootAPI = getRootAPI();
      if (rootAPI !=  null) {
        return rootAPI.lastDebugBreakpointConditionException;
      } else {
        return null;
      }
  }
  
  //////////////////////////////////////////////////////////
  // END SQL PROBE COMMAND SECTION...
  //////////////////////////////////////////////////////////  

  public void destroy()
  { 
	  Util.debugln("destroy() called on connection id: " + _id);
      // Polling stops first so no new events are queued while the instance is being torn down.
      pauseEventThreads(true);
      _procEventThread = null;
      _javaEventThread = null;

      // if we're dealing w/ the root debugger then shutdown the connection capture
      // thread and dereference any other connection APIs and their contextual info
      if (getRootAPI() == this) {
         _connectionCaptureThread.stop();
          _connectionCaptureThread = null;
        Enumeration econns = connectionAPIs.elements();          
        while (econns.hasMoreElements()) {
             ((IProcDebug)econns.nextElement()).destroy();          
       }
      connectionAPIs.clear();
      connectionAPIs = null;
      debuggerListeners.clear();
      debuggerListeners = null;
      globalBreaks.clear();
      globalBreaks = null;
      }

    // remove all breaks
    try {
      // Breakpoints are cleared and the connection is resumed, so the engine is not left stopped
      // on a break that no debugger will handle.
      if (_breaks != null) { clearAllBreakpoints();  baseDebugGo();  }
    } catch(DebugException e) {}
    _breaks = null;
    try {
        if (_outBuffer != null) {
            _outBuffer.flush();        
            _outBuffer.close();
        }
    } catch(java.io.IOException e ) {
    }
    _outBuffer = null;
    try {
      if (_outStream != null) {
          _outStream.flush();
          _outStream.close();
      }
    } catch(java.io.IOException e) {}
    _outStream = null;
    if (_inBufferStream != null) {
      try { 
          _inBufferStream.close();
      } catch(java.io.IOException e) { }
      _inBufferStream = null;
    }
    if (_inStream != null) {
        try { 
          _inStream.close();
      } catch(java.io.IOException  e)  {}
      _inStream = null;
    }
    _procBody = null;
    if (_frames != null) _frames.clear();
    _frames = null;
    if (_where != null) _where.destroy();
    _where = null;
    if (_japi != null) { _japi.destroy();  _japi = null; }
    // Only the root removes the key and closes the shared connection layer; connection instances
    // leave it open for the others.
    if (getRootAPI() == this) {    
        _rootAPIs.remove(_serverAndDatabase);
      try {
          if (_commLayer != null) {
            _commLayer.close();
          }
      } catch(DebugException e) {}
      // The layer is nulled under the lock because the capture thread checks it inside that same
      // lock before each use.
      synchronized(SynchObject()) {
        _commLayer = null;
      }
    }
    if (_catching != null) _catching.clear();
    _catching = null;
    // A null lock is set last; processEvent checks it and returns early for any events still
    // queued.
    _synchObject = null;
  }  

  private void setLastDBCE(DebugBreakpointConditionException dbce) {
      API rootAPI = getRootAPI();
      if (rootAPI != null) {
        rootAPI.lastDebugBreakpointConditionException = dbce;
      }
  }
  
  private void addGlobalBreakpoint(BreakInfo breakInfo) throws DebugException { 
      // make sure the thing isn't already in the list ..
      removeGlobalBreakpoint(breakInfo);
    getGlobalBreaks().addElement(breakInfo);
  }

  /**  
  * finds and updates the breakpoint count of the matched BreakInfo
  * instance from the global breaks vector.
  */
  private void updateGlobalBreakpointCounter(Break b) { 
    BreakInfo breakInfo = null;
      Enumeration gbreaks = getGlobalBreaks().elements();      
      while (gbreaks.hasMoreElements()) {
          breakInfo = (BreakInfo)gbreaks.nextElement();
          if (breakInfo.getProcedureKeyId() == b.GetProcId() &&
                breakInfo.getLine() == b.GetLine()) {
              // Only the first entry matching the procedure and line is decremented;
              // addGlobalBreakpoint keeps entries unique per position.
              breakInfo.decrementCount();
              return;
          }
      }
  }

  private void removeGlobalBreakpoint(BreakInfo breakInfo) { 
    BreakInfo b;
      Enumeration gbreaks = getGlobalBreaks().elements();      
      while (gbreaks.hasMoreElements()) {
          b = (BreakInfo)gbreaks.nextElement();
          if (b.getProcedureKeyId() == breakInfo.getProcedureKeyId()&&
                b.getLine() == breakInfo.getLine()) {
              // Removing while enumerating is fine here because the method returns immediately
              // after the removal.
              getGlobalBreaks().removeElement(b);
              return;
          }
      }
  }
  private void removeGlobalBreakpoint(DebugPositionInfo dpi) {
    BreakInfo b;
      Enumeration gbreaks = getGlobalBreaks().elements();      
      while (gbreaks.hasMoreElements()) {
          b = (BreakInfo)gbreaks.nextElement();
          if (b.getProcedureKeyId() == dpi.getProcedureKeyId() &&
                b.getLine() == dpi.getLine()) {
              getGlobalBreaks().removeElement(b);
              return;
          }
      }
  }

  /**
   * Each wrapper routes to the VM or this instance through getBaseDebug, which uses the cached
   * _inJava, and then reopens the event gate so the poll thread delivers the next event.
   */
  private void baseDebugGo() throws DebugException { getBaseDebug().go();  EventRemove();  }
  private void baseDebugStepOver() throws DebugException { getBaseDebug().stepOver();  EventRemove();  }
  private void baseDebugStepInto() throws DebugException { getBaseDebug().stepInto();  EventRemove();  }
  private void baseDebugStepOut() throws DebugException { getBaseDebug().stepOut();  EventRemove();  }

  public IJavaDebug getIJavaDebug() throws DebugException { return _japi; }
  /**
   * Stopped in Java means a VM is attached and the event code is below 100 or equals 196. For
   * example, event 4 counts as Java, while 198 does not.
   */
  public boolean inJava() { return _japi != null && (_eventBeingProcessed < 100 || _eventBeingProcessed == 196); }  
  public void setEventIdBeingProcessed(int event) throws DebugException { _eventBeingProcessed = event; }
  public int getEventIdBeingProcessed() throws DebugException { return _eventBeingProcessed; }  
  
  public int getConnectionId() throws DebugException { return _id; }
  /**
   * The name is fetched again on every call and cached in _name.
   */
  public String getConnectionName() throws DebugException { _name = _commLayer.getConnectionName(_id); return _name; }
  public Object SynchObject() { return _synchObject; }  
  /**
   * The registry itself serves as the lock; the value is null once the root has been destroyed.
   */
  Object ConnectionSynchObject() { return getConnectionAPIs(); }
 
  /**
   * Adds the API to the collection of API connections; and we make sure that when accessing
   * the collection of API connections that this is always done via a locking mechanism.
   **/
  void addConnectionAPI(IProcDebug connAPI) throws DebugException {  
      synchronized(ConnectionSynchObject()) {
        // The registry is keyed by connection id, so a second add with the same id replaces the
        // earlier instance.
        getConnectionAPIs().put(connAPI.getConnectionId(), connAPI);
      }
            // transfer any global breakpoints to the API:
            Enumeration gbreaks = getGlobalBreaks().elements();
            while (gbreaks.hasMoreElements()) {
                BreakInfo binfo = (BreakInfo)gbreaks.nextElement();
                connAPI.setBreakpoint(new DebugPosition(connAPI, binfo.getProcedureKeyId(), binfo.getLine()), 
                    binfo.getCondition(), binfo.getCount(), binfo.isEnabled());
            }          
  }
  
  /**
   * Removes the API from the collection of API connections; and we make sure that when accessing
   * the collection of API connections that this is always done via a locking mechanism.
   **/
  void removeConnectionAPI(IProcDebug api) throws DebugException {
      Object o = ConnectionSynchObject();
      // Returns silently when the registry no longer exists, which happens during root teardown.
      if (o ==  null) return;
    synchronized(o) {
      getConnectionAPIs().remove(api.getConnectionId());
    }
  }
  
  private IProcDebug getAPI(int id) throws DebugException { 
    // The lookup happens under the registry lock, so it cannot observe a half-finished add or
    // remove.
    synchronized(ConnectionSynchObject()) {
        IProcDebug api = (IProcDebug)getConnectionAPIs().get(id);
        if (api == null) {
            throw new DebugException(Util.Subst1(Util.rs("ErrorAPINotFound"), String.valueOf(id)));
        }        
        return api;
    }
  }

  byte[] JavaCommand( byte[] request, int length) throws DebugException
  {   
     synchronized(SynchObject()) {
         // The payload is written after the command 126 header, and the raw reply goes back to the
         // caller without TurnAround, so the reply streams stay untouched.
         Request(126);
        try { _outStream.write(request, 0, length); } 
          catch(java.io.IOException e) {
            throw new DebugException(e);
        }
        return _commLayer.command( _outBuffer.GetBuff(), _outBuffer.GetCount() );
     }
  }

  private void Request(int cmd) throws DebugException 
  {
    // Resetting is what makes each request start fresh: one command byte, then the four-byte
    // connection id, then the arguments that the overloads append in order.
    _outBuffer.reset();
    try {     
      _outStream.writeByte(cmd);
      _outStream.writeInt(_id);     
    } catch(java.io.IOException e) {
      throw new DebugException(e);
    }
  }
  private void Request(int cmd, int a) throws DebugException 
  {
    Request(cmd);
    try { _outStream.writeInt(a); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, long a) throws DebugException 
  {
    // A long argument takes eight bytes, so Request(141, procId) builds 1 + 4 + 8 = 13 bytes.
    Request(cmd);
    try { _outStream.writeLong(a); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, int a, int b) throws DebugException 
  {
    Request(cmd, a);
    try { _outStream.writeInt(b); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }  
  private void Request(int cmd, int a, int b, String c) throws DebugException 
  {
    Request(cmd, a, b);
    // writeUTF prefixes the text with a two-byte length, which limits encoded strings to 65535
    // bytes.
    try { _outStream.writeUTF(c); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, String s) throws DebugException 
  {
    Request(cmd);
    try { _outStream.writeUTF(s); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, int a, int b, int c) throws DebugException 
  {
    Request(cmd, a, b);
    try { _outStream.writeInt(c); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, int a, int b, int c, String s ) throws DebugException 
  {
    Request(cmd, a, b, c);
    try { _outStream.writeUTF(s); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, long a, int b, String s, int c) throws DebugException 
  {
    Request(cmd, a, b);
    try { 
        _outStream.writeUTF(s);
        _outStream.writeInt(c);
    } catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }
  private void Request(int cmd, long a, int b) throws DebugException 
  {
    Request(cmd, a);
    try { _outStream.writeInt(b); } 
      catch(java.io.IOException e) {
        throw new DebugException(e);
    }
  }  
  // sends the buffered request and prepares the reply for reading
  private void TurnAround() throws DebugException
  {      
      // This sends the buffered request, then rebuilds the reply streams from the returned bytes,
      // so each request is answered by exactly one TurnAround.
      byte[] x = _commLayer.command( _outBuffer.GetBuff(), _outBuffer.GetCount() );
    if (x != null) {
      _inBufferStream = new ByteArrayInputStream(x);
      _inStream = new DataInputStream(_inBufferStream);
    } else {
      _inBufferStream = null;
      _inStream = null;
    }
  }
  
  private void ReceiveVoid() throws DebugException {
    TurnAround();
  }
  private int ReceiveInt() throws DebugException
  {
    TurnAround();
    try {
      // An absent reply reads as 0, which callers see as false, not set, or an empty count.
      if (_inStream == null) return 0;
      return _inStream.readInt();
    } catch( java.io.IOException e ) {
      throw new DebugException(e); 
    }
  }
  private long ReceiveLong() throws DebugException
  {
    TurnAround();
    try {
      if (_inStream == null) return 0;
      return _inStream.readLong();
    } catch( java.io.IOException e ) {
      throw new DebugException(e); 
    }
  }
  private int[] ReceiveIntArray() throws DebugException
  {
    // The reply is a count followed by that many ints; for example, 3, 10, 12, 15 gives [10, 12,
    // 15].
    int count = ReceiveInt();
    int[] lines = new int[count];
    int index;
    for (index = 0; index < count; index++) {
      try {
        lines[index] = _inStream.readInt();
      } catch( java.io.IOException e ) {
        throw new DebugException(e); 
      }
    }
    return lines;    
  }  
  private String ReceiveString() throws DebugException
  {
    TurnAround();
    try {
      String ret = null;
      if (_inStream != null ) {
          // The string is read with readUTF, the counterpart of the writeUTF framing used for
          // requests.
          ret = _inStream.readUTF();
      }
      // The engine's null marker becomes a real null here, so callers never see the marker string.
      if (ret != null && ret.equals(NULL_VALUE)) ret = null; 
      return ret;
    } catch( java.io.IOException e ) {
      throw new DebugException(e); 
    }
  }
  
  // stops or restarts the event polling threads
  private void pauseEventThreads(boolean flag) {
      // Stopping only sets a flag; each thread finishes its current sleep or poll before it exits.
      if (flag) {
        if (_procEventThread != null) {  _procEventThread.stop(); }      
        if (_javaEventThread != null) {  _javaEventThread.stop(); }      
      } else {
        if (_procEventThread != null) {  _procEventThread.start(); }      
        if (_javaEventThread != null) {  _javaEventThread.start(); }            
      }      
  }
  
  public void go() throws DebugException {
      // Breakpoints are planted before every resume; this is also how interrupts raised by
      // interruptToPlantBreaks take effect.
      plantBreakpoints();
    synchronized(SynchObject()) {  
      // The resume target follows the cached _inJava, so a connection stopped in Java is resumed
      // through the VM.
      if (_inJava) {  _japi.go(); } 
      else {
        Request(101);
        ReceiveVoid();          
      }
    }
  }
  public void stepOver() throws DebugException {
    synchronized(SynchObject()) {      
      // Unlike go, stepping plants nothing, so a breakpoint added while stopped takes effect only
      // at the next go.
      Request(110);
      ReceiveVoid();
    }
  }
  public void stepInto() throws DebugException {
    synchronized(SynchObject()) {  
      Request(111);
      ReceiveVoid();
    }
  }
  public void stepOut() throws DebugException {
    synchronized(SynchObject()) {  
      Request(112);
      ReceiveVoid();
    }
  }

  public boolean atBreakpoint() throws DebugException {
    synchronized(SynchObject()) {   
      // Only these codes count as stopped at a break; 191, which is set by EventRemove, and all
      // codes not listed return false.
      switch (_eventBeingProcessed) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 8:
        case 192:
        case 195:
        case 196:
        case 198:
        return true;

        default:
        return false;
      }
    }
  }
  
  public boolean atJavaBreakpoint() throws DebugException { return _inJava; }
  public String getCurrentJavaClassName() throws DebugException {
    if (!_inJava || _japi == null) return null;
    synchronized(SynchObject()) {
      return ((SybaseVMAPI)_japi).getCurrentProcedureName();
    }
  }  
  public boolean isRunning() throws DebugException {
    synchronized(SynchObject()) {   
      // These codes mean the connection is not running. The list is wider than atBreakpoint's and
      // also includes 5, 193 and 194.
      switch(_eventBeingProcessed) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 192:
        case 193:
        case 194:
        case 195:
        case 196:
        case 198:
        return false;

        default:
        return true;
      }
    }
  }
  
  public void EventRemove() throws DebugException {
    synchronized(SynchObject()) {      
      // Marks the event as handled and reopens the gate; until this runs, the poll thread
      // dispatches only events 199 and 194.
      setEventIdBeingProcessed(191);
      _newEventNeeded = true;
    }
  }
  public String getBreakReason() throws DebugException { return(_breakReason); }

  private boolean checkCondition(IConditional b) throws DebugException
  {
    // A missing break or an empty condition always counts as true.
    if (b == null)
      return true;

    String cond = b.GetCondition();
    if (cond == null  ||  cond.length() == 0) {
      return true;
    }

    // The condition "x > 5" is sent with command 130 as "if x > 5 then 1 else 0 endif".
    Request(130, "if " + cond + " then 1 else 0 endif");
    String x = ReceiveString();
    if (x != null && x.equals("1")) 
      return true;
    if (x != null && x.equals("0"))
      return false;        

    // Any other reply, including null, becomes an exception carrying both the condition text and
    // the reply.
    throw new DebugBreakpointConditionException(cond, x);
  }

  public boolean checkBreakpointCondition(DebugPosition b) throws DebugException { 
    return checkCondition(GetBreakAt(b));
  } 
  
  /**
   * Watches have no condition checking; every watch passes.
   */
  public boolean CheckWatchCondition(Watch w ) throws DebugException { 
    return true;
  }

  void JavaStart() throws DebugException
  {
    // The VM debug class is loaded by name and created reflectively only once; later calls while a
    // VM object exists do nothing.
    if (_japi == null) {        
      try {
          Class vmApiClass = Class.forName("com.sybase.asa.debugger.SybaseVMAPI");
          _japi = (IJavaDebug)vmApiClass.newInstance();
      } catch (Exception e) {
          throw new DebugException(e);
      }
       _japi.setAPI(this);
          _japi.attachToVM(0);
      // After attaching, requests lock on the VM object, which the Java poll thread also locks on.
      _synchObject = _japi;
    }
  }

  void JavaStop() throws DebugException
  {
    if (_japi != null) {
      _japi.detachFromVM(0);
      _japi = null;
      // Detaching returns locking to this instance and makes every Java path short-circuit again.
      _synchObject = this;
    }
  }
  
  void CollectFrames() throws DebugException
  {
    // Resetting to 0 means a new stop always selects the innermost frame.
    _stackPos = 0;
    try {
       synchronized(SynchObject()) {            
          Request(103);
          
          // Command 103 returns the innermost frame handle, and callers are followed until 0. For
          // example, 7, then caller(7) = 4, then caller(4) = 0 gives frames [7, 4].
          int c = ReceiveInt();
          _frames.removeAllElements();
          while (c != 0) {
            _frames.add(c);
            c = FrameCaller(c);
          }
          
       }
      // Selecting frame 0 loads its position, flags, name and source; an empty frame list makes
      // setFrame return false.
      setFrame(0);
    } catch(DebugException e) {
      throw new DebugException(e);
    }
  }
  
  int FrameCaller(int level) throws DebugException {
    synchronized(SynchObject()) {   
      // Each of these frame queries sends the frame handle as its only argument and reads one
      // value back.
      Request(104, level );
      return ReceiveInt();
    }
  }

  int FrameFlags(int level) throws DebugException {
    synchronized(SynchObject()) {   
      Request(132, level );
      return ReceiveInt();
    }
  }

  long FrameProc( int level ) throws DebugException {
    synchronized(SynchObject()) {   
      Request(105, level );
      return ReceiveLong();
    }
  }

  public String getCurrentProcedureName() throws DebugException {
    synchronized(SynchObject()) {   
      if (!_inJava || _japi == null) {
        // For SQL, the name was loaded by setFrame and is reported only while stopped at a break.
        if (!atBreakpoint()) return(null);
        return(_procName);
      }
      if (!atJavaBreakpoint()) return(null);
      return ((SybaseVMAPI)_japi).getCurrentProcedureName();
    }
  }
  
  public String getLastErrorForConnection() throws DebugException {
    synchronized(SynchObject()) {   
      Request(138);
      return ReceiveString();
    }
  }
    
  public String getCurrentLine() throws DebugException {
    synchronized(SynchObject()) {   
      if (!_inJava || _japi == null) { 
        if (!atBreakpoint()) return("");
        
        // A frame line equal to 0x7ffffffe is reported as an empty string rather than as a number.
        if (_where.GetLine() == 0x7ffffffe)
            return("");

        return("" + _where.GetLine());
      }
      if (!atJavaBreakpoint()) return(null);
      return ((SybaseVMAPI)_japi).getCurrentLine();                         
    }                           
  }
    
  public String evaluateExpression(String expression) throws DebugException {
    synchronized(SynchObject()) {
      if (!_inJava || _japi == null) {        
        if (!atBreakpoint())  return("");     
        // This is the same command 130 that checkCondition uses for breakpoint conditions, here
        // with the user's expression sent unchanged.
        Request(130, expression);
        return ReceiveString();
      }
      if (!atJavaBreakpoint()) return(null);
      return ((SybaseVMAPI)_japi).evaluateExpression(expression);                         
    }                           
  }  

  public String evaluateSourceExpression(String expression) throws DebugException {
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return("");
      Request(131, expression);
      return ReceiveString();
    }                           
  }

  public String calledByForeignFrameString() throws DebugException {
    synchronized(SynchObject()) {   
        // Bit 1 of the selected frame's flags produces an empty string; otherwise the result is
        // null.
        if ((_frameFlags & 1) != 0)
          return "";
        return null;
      }    
  }

  public boolean setStackPosition(int s) throws DebugException {    
    synchronized(SynchObject()) {   
      if (!_inJava || _japi == null) {
        if (!atBreakpoint()) return false;
        // An out-of-range or negative index returns false and keeps the current frame.
        return setFrame(s);
      }
      if (!atJavaBreakpoint()) return false;
      return ((SybaseVMAPI)_japi).setStackPosition(s);
    }
  }  

  public int getCurrentStackPosition() throws DebugException
  { 
    if (!_inJava || _japi == null) {
        // Outside a break, the position and size both read as 0.
        if (!atBreakpoint()) return(0);
        else return _stackPos;
    }
    if (!atJavaBreakpoint()) return 0;
    else return ((SybaseVMAPI)_japi).getCurrentStackPosition();
  }
  public int getCurrentStackSize() throws DebugException
  { 
      if (!_inJava || _japi == null) {
        if (!atBreakpoint()) return(0);
        else return _frames.size();
      }
      if (!atJavaBreakpoint()) return 0;
      else return ((SybaseVMAPI)_japi).getCurrentStackSize();
  }  

  public int getLocalsCount() throws DebugException {
      // Java locals are served by getJavaDebugLocals, so this SQL path reports none while the
      // connection is stopped in Java.
      if (_inJava) return(0);
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return 0;
      // Locals are counted in the frame selected by setStackPosition, not necessarily the
      // innermost one.
      Request(107, currFrame());
      return ReceiveInt();
    }
  }
  public String getLocalVariableName(int localVal) throws DebugException {
      if (_inJava) return("");
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return "";
      Request(108, currFrame(), localVal);
      return ReceiveString();     
    }
  }
  public String getGlobalVariableName(int globalVal) throws DebugException {
      if (_inJava) return("");    
    synchronized(SynchObject()) {
      // Global variables are fetched by index with command 139, and no break is required.
      Request(139, globalVal);
        return ReceiveString();         
    }
  }
  public String[] getGlobalVariableNames() throws DebugException {
      ArrayList result = new ArrayList();
      if (_inJava) return EMPTY_STRING_ARRAY;      
      String nextName = null;
      int i = 0;
      // Indexes are asked for from 0 upward until an empty name comes back; for example, "a", "b",
      // "" gives ["a", "b"].
      while (true) {
          nextName = getGlobalVariableName(i);
          if (nextName.length() == 0) break;
          result.add(nextName);
          i++;
      }
      return (String[])result.toArray(new String[result.size()]);
  }
  public String getGlobalVariableValue(String name) throws DebugException {
      if (_inJava) return("");
      // A global's value is obtained by evaluating its name as an expression, so it needs a break
      // like evaluateExpression does.
      return evaluateExpression(name);
  }
  public String getStaticVariableValue(String name) throws DebugException
  {    
      if (!_inJava || _japi == null ) return "";     
    synchronized(SynchObject()) {
        return ((SybaseVMAPI)_japi).evaluateExpression(name);     
    }
  }
  
  public int getLocalVariableJNIHandle(int localVal) throws DebugException { 
    synchronized(SynchObject()) {   
      // Unlike the neighbouring methods, this one has no Java check, so it queries the SQL frame
      // even while the connection is stopped in Java.
      if (!atBreakpoint()) return 0;
      Request(129, currFrame(), localVal);
      return ReceiveInt();     
    }
  }
  
  public String getLocalVariableValue(int localVal) throws DebugException { 
      if (_inJava) return("");
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return "";
      Request(109, currFrame(), localVal);
      return ReceiveString();     
    }
  }

  public String getLocalVariableType(int localVal) throws DebugException { 
      if (_inJava)  return("");
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return "";
      Request(128, currFrame(), localVal);
      return ReceiveString();     
    }
  }
  public boolean setLocalVariableValue(int localVal, String value) throws DebugException { 
      // In Java or outside a break, nothing is sent and the call reports success.
      if (_inJava) return(true);
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return true;		
      Request(124, currFrame(), localVal, value);
      // A non-zero engine reply means the value was accepted.
      return ReceiveInt() != 0;
    }
  }  
  
  public int getTriggerRowVariableCount() throws DebugException { 
      if (_inJava) return(0);
    synchronized(SynchObject()) {   
      if (!atBreakpoint())  return 0;
      // Trigger row variables are counted in the selected frame, much like locals.
      Request(119, currFrame());
      return ReceiveInt();
    }
  }

  public String getTriggerRowVariableName(int localVal) throws DebugException { 
      if (_inJava) return("");
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return("");
      Request(120, currFrame(), localVal);
      return ReceiveString();
    }
  }
  
  public String getTriggerRowVariableColumnName(int localVal, int columnNum) 
  throws DebugException { 
      if (_inJava) return("");
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return "";
      // The column is addressed by both the row variable index and the column number, in that
      // order.
      Request(121, currFrame(), localVal, columnNum);
      return ReceiveString();
    }
  }

  public String getTriggerRowVariableColumnValue(int localVal, int columnNum) 
  throws DebugException { 
      if (_inJava)  return("");
    synchronized(SynchObject()) {
      if (!atBreakpoint()) return("");
      Request(122, currFrame(), localVal, columnNum);
      return ReceiveString();
    }
  }

  public boolean setTriggerRowVariableColumnValue(int localVal, int columnNum, String value) 
  throws DebugException { 
      if (_inJava)  return(true);
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return true;
      // Returns true without sending anything in Java or outside a break, just as
      // setLocalVariableValue does.
      Request(125, currFrame(), localVal, columnNum, value);
      return ReceiveInt() != 0;
    }
  }
 
  //////////////////////////////////////////////////////////////////////////////////
  // JAVA STUFF
  public DebugLocal[] getJavaDebugLocals() throws DebugException {
    if (!_inJava || _japi == null) {
        return(EMPTY_DEBUG_LOCAL_ARRAY); 
    }
    synchronized(SynchObject()) {        
      if (!atBreakpoint()) {
        return EMPTY_DEBUG_LOCAL_ARRAY;
      }
      // A stop with no current method yields no locals rather than an error.
      if (((SybaseVMAPI)_japi).GetCurrMethod() == null) {
        return EMPTY_DEBUG_LOCAL_ARRAY;
      }
      return((SybaseVMAPI)_japi).GetCurrMethod().GetLocals();
    }
  }
  public boolean isJavaDebugLocalInScope( DebugLocal local ) throws DebugException { 
    if (!_inJava || _japi == null ) return(false);
    synchronized(SynchObject()) {
      return ((SybaseVMAPI)_japi).InScope(local);
    }
  }  
  public String getJavaDebugLocalType( DebugLocal local ) throws DebugException {
    if (!_inJava || _japi == null ) return("");
    synchronized(SynchObject()) {
      // The local's class and address are resolved against the VM's current frame before the type
      // is looked up.
      return ((SybaseVMAPI)_japi).FieldType(
        local.GetClass(((SybaseVMAPI)_japi).GetCurrFrame()),
     local.GetAddress(((SybaseVMAPI)_japi).GetCurrFrame()));
    }
  }
  public String getJavaDebugLocalValue( DebugLocal local ) throws DebugException {
    if (!_inJava || _japi == null) return("");
    synchronized(SynchObject()) {
      return ((SybaseVMAPI)_japi).FieldValue(
            local.GetClass(((SybaseVMAPI)_japi).GetCurrFrame()),
        local.GetAddress(((SybaseVMAPI)_japi).GetCurrFrame()));
    }
  }
  public DebugValue getJavaDebugValue( String expression ) throws DebugException {
    if (!_inJava || _japi == null )
      return null;
    synchronized(SynchObject()) {
        DebugExpression expr = new DebugExpression(_japi, expression);
        // Evaluation failures are reported as null rather than thrown.
        try {
          return expr.eval();
        } catch(DebugException e) {
          return null;
        }
    }  
  }
  public String getJavaFieldValue( DebugClass dClass, DebugAddress address ) 
  throws DebugException
  {
    if (!_inJava || _japi == null ) return(null);
    synchronized(SynchObject()) {
      return ((SybaseVMAPI)_japi).FieldValue(dClass, address);
    }  
  }
  public DebugExpression getJavaDebugExpression( String expression ) 
  throws DebugException
  {
    if (!_inJava || _japi == null )  return(null);
    synchronized(SynchObject()) {
      // The expression is only built here; evaluation is left to the caller.
      return(new DebugExpression(_japi, expression));
    }  
  }
  public String getJavaFieldType(DebugClass dClass, DebugAddress address) 
  throws DebugException
  {
    if (!_inJava || _japi == null )  return null;
    synchronized(SynchObject()) {
      return ((SybaseVMAPI)_japi).FieldType(dClass, address);
    }  
  }
  public String[] getStaticVariableNames() throws DebugException
  {       
      String names[];
      int i = 0;
      
      // Empty unless stopped at a break in Java with a VM attached.
      if (!_inJava || _japi == null || !atBreakpoint())  return EMPTY_STRING_ARRAY;      
    synchronized(SynchObject()) {
      DebugClass clazz = ((SybaseVMAPI)_japi).GetCurrClass();
      long procId = ((SybaseVMAPI)_japi).getCurrProcId();
      Vector staticFields = ((SybaseVMAPI)_japi).getStaticVariableNames(procId);
      names = new String[staticFields.size()];
      for (Enumeration e = staticFields.elements(); e.hasMoreElements();) {
        // Each name is qualified with the class display text, so a field f of class C appears as
        // "C.f".
        names[i++] = clazz.getDisplayText() + "." + ((DebugField)e.nextElement()).getDisplayText();
      }
      return(names);
    }  
  }
  // JAVA STUFF
  //////////////////////////////////////////////////////////////////////////////////

  int FrameLine(int level) throws DebugException {
    synchronized(SynchObject()) {   
      // Returns the line the frame is at; setFrame stores it in _where together with the frame's
      // procedure.
      Request(106, level);
      return ReceiveInt();
    }
  }
  public boolean evaluateQuery(String sql) throws DebugException {
    synchronized(SynchObject()) {
      // The query runs with command 133, and the other last-query methods read its results through
      // commands 134 to 137 and 142 to 143.
      Request(133, sql);
      return ReceiveInt() != 0;  
    }
  }
  public boolean fetchRowForLastQuery() throws DebugException {
    synchronized(SynchObject()) {      
      Request(134);
      // A non-zero reply means a row was fetched and its columns can be read.
      return ReceiveInt() != 0;  
    }
  }
  public int getColumnCountForLastQuery() throws DebugException {
    synchronized(SynchObject()) {   
      Request(137);
      return ReceiveInt();  
    }
  }
  public String getErrorForLastQuery() throws DebugException {
    synchronized(SynchObject()) {   
     Request(143);
     return ReceiveString();
    }
  }  
  public String getColumnNameForLastQuery(int columnNum) throws DebugException {
    synchronized(SynchObject()) {   
      // Column names and values are read only at a break; elsewhere the answer is an empty string.
      if (!atBreakpoint()) return("");
      Request(135, columnNum);
      return ReceiveString();
    }
  }
  public String getColumnValueForLastQuery(int columnNum) throws DebugException {
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return("");
      Request(136, columnNum);
	  return ReceiveString();
    }
  }

  public String getColumnLongValueForLastQuery(int columnNum) throws DebugException {
    synchronized(SynchObject()) {   
      if (!atBreakpoint()) return("");
      Request(142, columnNum);
      return(ReceiveString());
    }
  }
   //////////////////////////////////////////////////////////////
   //// EVENT POLL ROUTINES FOLLOW
   //////////////////////////////////////////////////////////////
 
  private void notifyDebuggerListeners(int event) {   
      // Calls from other threads are only logged; listeners are still notified on that thread.
      if (Thread.currentThread().getName().indexOf("AWT") < 0) {
          Util.debugln("!!! ERROR: API.notifyDebugListeners() called from a thread other than the AWT thread.");
      }
      Vector<DebuggerListener> debuggerListeners = getDebuggerListeners();
      DebuggerListener dbEventListener = null;
    // After the root is destroyed, there are no listeners to notify.
    if (debuggerListeners == null) return;
    // Holding the list lock blocks adds and removes during delivery; an exception from one
    // listener is ignored and the rest are still called.
    synchronized(debuggerListeners) {    
      for (int i = 0; i < debuggerListeners.size(); i++) {
          dbEventListener = debuggerListeners.get(i);
            try {
                dbEventListener.debuggerEventOccurred(event, getConnectionId());
            } catch(DebugException de) {
          }
      }
    } 
  }
  
  ////////////////////////////
    //// BREAKPOINTING ROUTINES
    /////////////////////////////
    /**
     * Maintain a list of exceptions that should break execution; throws if breaking is
     * switched on for an exception that is already caught, or switched off for one
     * that is not caught.
     **/
    public void breakOnException(boolean breaking, String exceptionClass)
            throws DebugException {
        if (breaking) {
            // Switching on an exception that is already in the list, or switching off one that is
            // not, is rejected instead of ignored.
            if (_catching.contains(exceptionClass))
                throw new DebugException(Util.Subst1(Util.rs("ErrorAlreadyCatching"), exceptionClass));
            _catching.addElement(exceptionClass);
        } else {
            if (!_catching.contains(exceptionClass))
                throw new DebugException(Util.Subst1(Util.rs("ErrorNotCatching"), exceptionClass));
            _catching.removeElement(exceptionClass);
        }
    }

    public String[] getBreakOnExceptions() throws DebugException
    {
        // Returns a copy of the list as an array, so callers cannot change it.
        return Util.enumerationToStringArray(_catching.elements());
    }
    
    private void breakSet(DebugPosition b, String cond, int count) throws DebugException {

    synchronized(SynchObject()) {        
        // Only the position is sent with command 113; the condition and count stay on the client,
        // where processEvent checks them when the break hits.
        Request(113, b.GetProcId(), b.GetLine());
        // A zero reply means the engine refused the position.
        if (ReceiveInt() == 0)
            throw new DebugException(Util.rs("ErrorBreakNotSet"));
    }
    }
    
    public void clearBreakpoint(DebugPosition b) throws DebugException
    {      
        // The engine break is cleared first; then the last equal Break is dropped from the list,
        // and a position with no Break changes only the engine.
        clearEngineBreakpoint(b);
    for (int i = _breaks.size() - 1; i >= 0; i--)
      if (_breaks.elementAt(i).equals(b)) {
        _breaks.remove(i);
        return;
      }
    }

  /*  
  * Returns the line a breakpoint at the position would stop on: the first break line
  * when the line is 0, the line itself when it is a break line, otherwise 0.
  * Without line information the requested line is returned.
  */
 int actualLineAt(DebugPosition b) throws DebugException
 {
    
    IProcDebug debugAPI = (IProcDebug) b.GetAPI();
    int[] breakLines = debugAPI.getProcedureLineNumbers(b.GetProcId());
    if (breakLines == null) return(b.GetLine());

    for (int i = 0; i != breakLines.length; i++) {
      if (b.GetLine() == 0) return(breakLines[i]);
      if (b.GetLine() == breakLines[i]) return(b.GetLine());
    }

    return(0);
  }

  public void clearEngineBreakpoint(DebugPosition b) throws DebugException {
    synchronized(SynchObject()) {   
      // Command 114 clears a single position, and nothing is read from the reply.
      Request(114, b.GetProcId(), b.GetLine());
      ReceiveVoid();
    }
  }

  private void clearAllEngineProcBreakpoints() throws DebugException
  {
    // Each listed break is cleared in the engine one by one, whether it is enabled or not.
    for (int i = 0; i < _breaks.size(); i++) {
      clearEngineBreakpoint(_breaks.elementAt(i));
    }
    synchronized(SynchObject()) {
        // The root stops after the per-break clears; only connection instances also send command
        // 140.
        if (getRootAPI() == this) {
            return;
        }
      // The root's logging flag travels with command 140 as 1 or 0, and 0 is sent when no root is
      // registered.
      Request(140, getRootAPI() != null && getRootAPI()._loggingRequests ? 1 : 0);
      ReceiveVoid();
    }
  }

  public void clearAllBreakpoints() throws DebugException
  {
    clearAllEngineProcBreakpoints();
    // The VM's breakpoints are cleared as well, and each Break is destroyed before the list is
    // emptied.
    if (_japi != null)
      _japi.clearAllBreakpoints();
    Enumeration e = _breaks.elements();
    while (e.hasMoreElements())
      ((Break)e.nextElement()).destroy();
    _breaks.removeAllElements();
  }

  public boolean hasBreakpointAt(DebugPosition b) throws DebugException {   
    for (Enumeration e = _breaks.elements(); e.hasMoreElements();)
      if (((Break)e.nextElement()).equals(b))
        return true;
    return false;
  }
  
  private void updateConditional(IConditional a,  IConditional b)
  {
    // No current break means there is nothing to copy.
    if (b == null) return;
    int cnt = b.GetCount();
    // A count of -1 means unset, so the existing count is kept.
    if (cnt != -1)
      a.SetCount(cnt);
  }  
 
  public Break GetBreakAt(DebugPosition b)
  {    
    Break bp = null;
    // This is a linear search by equals, so the first matching position wins.
    for (int i = 0; i < _breaks.size(); i++) {      
       bp = _breaks.elementAt(i);
      if (bp.equals(b)) return bp;
    }
    return null;
  }

  public void UpdateWatch( Watch w ) {
  }

  public void updateBreak( Break b ) throws DebugException
  {
    updateConditional(b, GetBreakAt(b));
  }
  
  public void setBreakpoint(DebugPosition b, String cond, int count, boolean enabled) throws DebugException
  {
    // When there is no existing break, GetBreakAt returns null and removing null changes nothing.
    _breaks.remove(GetBreakAt(b));
    Break bp = new Break(b);
    bp.SetCondition( cond );
    bp.SetCount( count );
    bp.SetEnabled( enabled );
    _breaks.addElement( bp );
    // The break is only recorded here; it reaches the engine through plantBreakpoints on the next
    // go, which the interrupt forces if the connection is running.
    interruptToPlantBreaks();
  }

  public DebugPosition[] getBreakpoints() throws DebugException
  {
    if (_breaks != null) {
        return _breaks.toArray( new DebugPosition[_breaks.size()] );
    } else return new DebugPosition[0];
  }

  public void setWatch(String symbol, Object source, String value, int count) 
  throws DebugException {
      if (_inJava && _japi != null) _japi.setWatch(symbol, source, value, count);
  }

  public void setTemporaryBreakpoint( DebugPosition b ) throws DebugException 
  {
    synchronized(SynchObject()) {
        if (_inJava && _japi != null) {
            _japi.setTemporaryBreakpoint(b);
        } else {
            // The caller's position is changed in place to the actual break line; a result of 0
            // means the line cannot hold a break.
            b.SetLine( actualLineAt(b) );
            if (b.GetLine() == 0)
              throw new DebugException(Util.rs("ErrorBreakNotSet"));
            // Java procedures get no engine request on this SQL path; only SQL procedures are sent
            // with command 115.
            if (!_commLayer.isJavaProcId(b.GetProcId())) {
                Request(115, b.GetProcId(), b.GetLine());
                if (ReceiveInt() == 0)
                  throw new DebugException(Util.rs("ErrorBreakNotSet"));
            }
        }
      }
  }

  public boolean wasInterruptedToPlantBreakpoints() throws DebugException
  {
    boolean x = false;
    // The flag that matches the event kind is read and cleared in one step, so each interrupt is
    // consumed at most once.
    switch (_eventBeingProcessed) {
    case 4:
      x = _javaInterruptToPlantBreaks;
      _javaInterruptToPlantBreaks = false;
      break;
    case 198:
      x = _interruptToPlantBreaks;
      _interruptToPlantBreaks = false;
      break;
    default:
      break;
    }
    return x;
  }

  public void interruptToPlantBreaks() throws DebugException
  {
    synchronized(SynchObject()) {
      boolean inJ = inJava();

      // when not stopped in Java but a Java VM is attached, interrupt the Java side;
      // the resulting Java interrupt plants the breakpoints
      if (!inJ && _japi != null) {
        // The flag is set after the call because interrupt(true) on the VM side does not clear it,
        // but interruptJava(true) would.
        _japi.interrupt(true);
        _javaInterruptToPlantBreaks = true;
      }

      // interrupt the SQL side when in Java or not stopped at a breakpoint
      if (inJ || !atBreakpoint()) {
        // interrupt(true) resets _interruptToPlantBreaks, so the flag must be set after the call.
        // When stopped at an SQL break, nothing is interrupted, and the next go plants the breaks.
        interrupt(true);
        _interruptToPlantBreaks = true;
      } 
    }
  }

  private void plantBreakpoints() throws DebugException {
   
    // All engine breaks are removed before re-planting, so disabled or removed breaks do not
    // linger.
    clearAllEngineProcBreakpoints();
    
    if (inJava()) {
        _japi.clearAllBreakpoints();
        // w/ Java need to plant any java exceptions that the user may have set a 
        // catch flag for ..
        String[] bEx = getBreakOnExceptions();
        for (int i = 0; i < bEx.length; i++) {
            _japi.setBreakOnException(bEx[i]);
        }
    }
    
    for (int i = 0; i < _breaks.size(); i++) {
      
      Break b = _breaks.elementAt(i);
      if (b.GetEnabled()) {
        // Positions with a negative procedure id, and breaks already moved to Java, skip the SQL
        // path.
        if (!b.isInJava() && b.GetProcId() >= 0) { 
              breakSet(b, b.GetCondition(), b.GetCount());
        } else if (inJava()) {
            // map the breakpoint onto the closest Java source line
            DebugPosition jb = _japi.findClosestLine(getProcedureName(b.GetProcId()), b.GetLine());

            if (jb != null) {
                _japi.setBreakpoint(jb, b.GetCondition(), b.GetCount(), b.GetEnabled());
                // The Break is moved for good to the Java position and API, so later plantings
                // take the Java branch directly.
                b.setPosition(jb.GetProcId(), jb.GetLine());
                b.setAPI(_japi);
                b.setInJava(true);
            }
        }
      }
    }
  }
  
  public void interruptJava(boolean flag) throws DebugException
  {
    synchronized(SynchObject()) {
      // A true flag cancels any pending plant request, so a user interrupt is not mistaken for
      // one.
      if (flag) _javaInterruptToPlantBreaks = false;
      // Without a VM, the request is only remembered.
      if (_japi == null) _javaInterruptPending = flag;
      else _japi.interrupt(flag);
    }
  }  

  private boolean isJavaInterruptPending() {
    // This is a read-and-clear, so a pending Java interrupt is reported once.
    boolean x = _javaInterruptPending;
    _javaInterruptPending = false;
    return x;
  }

  public void interrupt(boolean flag) throws DebugException
  {
    synchronized(SynchObject()) {
      if (flag) _interruptToPlantBreaks = false;
      // The root connection sends nothing, although the flag reset above still applies.
      if (_id == 0) return;

      Request(123, flag ? 1 : 0);
      ReceiveVoid();
      }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Internal routines
  ///////////////////////////////////////////////////////////////////////////

  private int currFrame() { return _frames.getInt(_stackPos); }
  
  private boolean setFrame(int level ) throws DebugException 
  {
    synchronized(SynchObject()) {
      // Valid levels run from 0 to the frame count minus 1; for example, with 2 frames, level 2
      // returns false.
      if (level >= _frames.size()) return(false);
      if (level < 0) return(false);
      
      _stackPos = level;

      int index = currFrame();

      // Five more requests follow, for procedure, line, flags, name and source, all made under the
      // lock so they describe the same frame.
      _where.setPosition(FrameProc( index ), FrameLine( index ));
      _frameFlags = FrameFlags( index );      
      _procName =  getProcedureName( _where.GetProcId() );
      _procBody = getSource( _where.GetProcId() );
      return(true);
    }
  }

  public DebugPosition getDebugPosition() throws DebugException
  {
    synchronized(SynchObject()) {
      if (_inJava && _japi != null) {
         // The VM's position carries its own procedure id; that id is replaced by the one the
         // connection layer gives for the current procedure name.
         long procId = getProcedureId(_japi.getCurrentProcedureName());
         DebugPosition dp = _japi.getDebugPosition();
         dp.procId = procId;
         return dp;        
      } else {
        // This returns the live _where object, which setFrame later updates in place.
        return _where;
      }
    }
  }
    
  public void setDebugPosition(DebugPosition di) throws DebugException
  {
    synchronized(SynchObject()) {
      // The caller's object becomes the live position, and later setFrame calls update it.
      _where = di;
    }
  }

  //////////////////////////////////////////////////////////////
  // Private watch & breakpointing methods 
  //////////////////////////////////////////////////////////////
  
  private boolean checkBreakCount(IConditional b)
  {
    // A count of 1, 0 or below stops now and leaves the count at 0; larger counts are decremented
    // and execution resumes.
    if (b.GetCount() <= 1) {
      b.SetCount(0);
      return(true);
    }
    b.SetCount(b.GetCount() - 1);
    return(false);
  }
 
    ///////////////////////////////////////////////////////
    // ConnectionCaptureThread: 
    //   Polls for connections that need to be debugged 
    // on the root API's server and database.  
    ///////////////////////////////////////////////////////    
    class ConnectionCaptureThread implements Runnable {
        /**
         * Starts out stopped, so start launches exactly one thread, and a second start while
         * running does nothing.
         */
        private boolean _stop = true; 
        /**
         * Cleared after the first pass, so only that pass can send the initial-breakpoint
         * notification.
         */
        private boolean _startup = true; // used to notify listeners when connection is first picked up
        
        void start() {
            if (_stop) {
                 _stop = false;                 
                 new Thread(this, "ConnectionCaptureThread").start();
            }
        }
        void stop() { _stop = true; }
        public void run() {   
            int conn = 0;        
            boolean notifyRootConn = false;
            while (!_stop) {         
            // The thread waits half a second between polls for new connections.
            Util.Sleep( 500 );      
                try {
                    // waitForConnection returns 0 when no connection is waiting, which skips the
                    // inner loop.
                    if (_commLayer != null) conn = _commLayer.waitForConnection();
                    
                    while (_commLayer != null && !_stop && conn != 0) {
               Util.Sleep( 1000 );
                        if (SynchObject() != null) {
                            synchronized (SynchObject()) {
                                // The destroy of the root nulls the layer under this same lock, so
                                // this check stops the capture of new connections after teardown.
                                if (_commLayer == null) break;
                                
                                // internal connections are released rather than attached to
                                if (conn < 0) conn = - conn;  
                                if (!_commLayer.isInternalConnection(conn)) {
                                    _commLayer.attachToConnection(conn);
                                    // The new instance starts its own poll thread; registering it
                                    // copies the global breakpoints and interrupts it so they get
                                    // planted.
                                    addConnectionAPI(new API(conn, _commLayer, _serverAndDatabase));                        
                                    notifyRootConn = true;
                                    Util.debugln("ConnectionCaptureThread.run() - attached to connection id: " + conn);
                                } else {
                                    _commLayer.releaseConnection(conn);
                                    Util.debugln("ConnectionCaptureThread.run() - release connection id: " + conn);
                                }
                                // Each connection waiting to be debugged is handled in turn until
                                // the layer reports 0.
                                conn = _commLayer.waitForConnection();                                
                            }
                        }
                    }           
                    // Listeners get event 193 once, on the Swing thread, and only if the first
                    // pass attached at least one connection.
                    if (!_stop && _startup && notifyRootConn) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {                                            
                                notifyDebuggerListeners(193);
                            }
                        });
                    }
                    _startup = false;
                } catch(DebugException e) { 
                    Util.debugln("ConnectionCaptureThread.run() caused a DebugException" + e.toString());                    
                    // Only these SQL states stop polling, with HY000 counting only for error -308.
                    // Other failures are logged and polling continues.
                    if (e.actualException instanceof java.sql.SQLException) {
                        SQLException sqle = (SQLException)e.actualException;
                        String sqlState = sqle.getSQLState();
                        int errCode = sqle.getErrorCode();

                        if (sqlState != null &&
                            (sqlState.equals("08S01") || sqlState.equals("JZ0C0") ||
                             sqlState.equals("HY000") && errCode == -308 )) {             

                            // the connection to the server is lost: stop polling
                            stop();
                        }            
                    }            
                }
            } 
        }
    }

  class ProcEventThread implements Runnable {
    /**
     * Starts stopped so the constructor's start launches the thread once.
     */
    private boolean _stop = true;    
    void start() {
      if (_stop) {
         _stop = false;        
        new Thread(this, "ProcEventThread").start();
      }
    }
    void stop() { _stop = true; }
    public void run() {    
      int event;
      while (!_stop) {   
        Util.Sleep(500);
        // The flag is checked again after sleeping so a stop during the sleep skips the next poll.
        if (_stop) continue;
    
        try {
            synchronized(SynchObject()) {
              // Command 102 polls for this connection's next event; an absent reply reads as 0.
              Request(102);        
              event = ReceiveInt();
              // Cancel and terminate events bypass the gate, so they reach processEvent even while
              // an earlier event is still unhandled.
              if (event == 199 ||
                    event == 194) {
                    final int _event = event;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {                        
                            // A stop issued after queuing makes the queued event do nothing.
                            if (!_stop) processEvent(_event);
                        }
                    });
              } else if (_newEventNeeded) {                                     
                switch (event) {
                    // Frames are collected here, on the poll thread, so processEvent and listeners
                    // find the stack ready.
                    case 192:  
                      _breakReason = "breakpoint";                 
                      CollectFrames();                 
                      break;
                    case 195:	
                    case 198:
                      CollectFrames();                                      
                      break;

                    // The initial breakpoint is resumed at once; processEvent later only notifies
                    // and reopens the gate.
                    case 193: baseDebugGo();  break;
                    // The VM object is created before event 196 is queued, which processEvent
                    // relies on when it starts the session.
                    case 196:  JavaStart();  break;
                    case 197:  JavaStop();  break;
                    default:  break;
                }
                {
                    // Event 191 is never dispatched; any other event closes the gate until
                    // processEvent calls EventRemove.
                    if (event != 191) {
                        _newEventNeeded = false;    
                        Util.debugln("ProcEventThread calling API.processEvent() on AWT thread: " + event);
                        final int _event = event;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {                        
                                if (!_stop) processEvent(_event);
                            }
                        });
                    }
                }              
              }    
            }     
        } catch(DebugException e) {
          Util.debugln("ProcEventThread.run() caused a DebugException" + e.toString());
        }
      }
    }    
  }
  
  class JavaEventThread implements Runnable {
    /**
     * Starts stopped so the single start call in processEvent launches one thread.
     */
    private boolean _stop = true;    
    void start() {
      if (_stop) {
         _stop = false;        
          new Thread(this, "JavaEventThread").start();
      }
    }
    void stop() {
        _stop = true;
    }
    public void run() {
      int event;
      while (!_stop) {
        Util.Sleep(500);
        if (_stop) continue;
        try {
            synchronized(SynchObject()) {
                // The thread ends for good once the VM is detached; a later Java start creates a
                // new thread.
                if (_japi == null)  return;     
                // Any non-zero completion code is queued; unlike the SQL poll thread, no gate
                // holds back Java events.
                if ((event = _japi.pollForCompletion()) != 0) {
                    {
                        final int _event = event;
                        Util.debugln("JavaEventThread calling API.processEvent() on AWT thread: " + event);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {    
                                if (!_stop)
                                    processEvent(_event);
                            }
                        });
                    }
                }                           
            }
        } catch(DebugException e) {
          Util.debugln("JavaEventThread.run() caused a DebugException" + e.toString());
        }
      }
    }    
  }

}
