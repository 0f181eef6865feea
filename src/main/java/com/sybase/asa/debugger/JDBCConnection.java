/*
 * Wraps a JDBC connection to a database server's procedure debugger. At construction it checks the
 * server's debugger version, reads the product version and the server and database names,
 * registers through sa_proc_debug_connect, and prepares one request statement that is reused for
 * every command. Later calls pass 4-byte big-endian integers and raw byte arrays to server
 * procedures to wait for, name, attach to and release debuggee connections, and to send debugger
 * commands. A lazily built cache maps display names to 64-bit object IDs for procedures, triggers,
 * events and, below product major version 10, Java classes; refresh drops it so it is rebuilt.
 * Most methods are synchronized on the instance, and most queries return an empty, null or zero
 * result while not connected.
 */
package com.sybase.asa.debugger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

// A database JDBC connection
public class JDBCConnection extends NULLConnection implements ProcDebugConst, IDatabaseConnection {
    /**
     * Set to null by close, so any later call that reaches it fails with a NullPointerException
     * wrapped in DebugException.
     */
    private Connection _conn = null;
    /**
     * Handle returned by attachToConnection. It is encoded as 4 bytes and sent as the first
     * argument of every command request, and stays 0 until an attach succeeds.
     */
    private int _debugger = 0;

    /**
     * Null means the name cache is not built; getAllProcedureIDs rebuilds every cache map and
     * array whenever it finds this null.
     */
    private Hashtable<String, Long> _procIDs;
    private Hashtable<Long, String> _procNames;
    /**
     * Holds procedures, then triggers, then events, each group in the order its query sorts by
     * name.
     */
    private ProcedureInfo[] _procInfo;

    /**
     * Java classes are keyed by negative IDs -1, -2, ... in class-name order, and are loaded only
     * when the product major version is below 10.
     */
    private Hashtable<Long, String> _classNames;
    private Hashtable<String, Long> _classIDs;
    /**
     * Stays null from version 10 on; getClassInfo then returns an empty array.
     */
    private ClassInfo[] _classInfo;

    /**
     * True only after setupConnection registers successfully and until disconnect.
     */
    private boolean _connected;
    /**
     * Prepared once in setupConnection with output parameter 3 registered, then reused by command.
     */
    private CallableStatement _request_stmt = null;
    private String _databaseName;
    private String _serverName;

    /**
     * Stays 0 if the ProductVersion query fails or returns no row; 0 is below 10, so Java classes
     * are still loaded.
     */
    private int _majorProductVersionNumber;

    private int _minorProductVersionNumber;

    private int _pointProductVersionNumber;

    private int _buildProductVersionNumber;

    /**
     * A version string such as "1.2.3 (4)" splits on these characters into the tokens 1, 2, 3 and
     * 4.
     */
    private static final String STR_VERSION_DELIMITERS = ". ()";

    /**
     * setupConnection throws DebugException if the debugger version is unsupported, the names
     * cannot be read, or registration fails.
     */
    JDBCConnection(Connection conn, String connectionName) throws DebugException {
        _conn = conn;
        setupConnection(connectionName);
    }

    String getServerName() {
        return _serverName;
    }

    String getDatabaseName() {
        return _databaseName;
    }

    // Check the server's debugger version, read server properties and register as debugger
    private void setupConnection(String connectionName) throws DebugException {
        try {

            // Check the version number returned by sa_proc_debug_version.
            CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_version(?)}");
            // The reply arrives as bytes; only its first four are decoded, big-endian, by
            // convertToInt.
            st.registerOutParameter(1, Types.LONGVARBINARY);
            st.executeUpdate();
            byte[] response = st.getBytes(1);
            int version = convertToInt(response, 0);
            st.close();

            // Now lets check the version.
            if ((version / 100 != 5 || version % 100 < 0)) {
                // The version is read as major*100+minor, and only a hundreds value of 5 is
                // accepted. For example, 502 passes as 5.2, while 601 is rejected and reported as
                // "6.1".
                throw new DebugException(Util.Subst2(Util.rs("ErrorWrongEngineVersion"), "5.0", "" + version / 100 + "." + (version % 100))); //$NON-NLS-1$//$NON-NLS-2$
            }
        }
        catch (SQLException e) {
            throw new DebugException(e);
        }

        // A SQLException here is ignored, leaving the version fields at 0; a token that will not
        // parse, or a missing token, throws a runtime exception that is not caught here.
        try {
            Statement st = _conn.createStatement();
            ResultSet rs = st.executeQuery("SELECT PROPERTY( 'ProductVersion' )"); //$NON-NLS-1$

            if (rs.next()) {
                String productVersion = rs.getString(1);
                StringTokenizer strTok = new StringTokenizer(productVersion, STR_VERSION_DELIMITERS);

                // Tokens are consumed in order: major, minor, point, then build.
                _majorProductVersionNumber = Integer.parseInt(strTok.nextToken());
                _minorProductVersionNumber = Integer.parseInt(strTok.nextToken());
                _pointProductVersionNumber = Integer.parseInt(strTok.nextToken());
                _buildProductVersionNumber = Integer.parseInt(strTok.nextToken());

            }
            // Closing the statement also closes its result set, as JDBC requires.
            st.close();

        }
        catch (SQLException e) {
            // ignore
        }

        // select server and database name

        try {
            Statement st = _conn.createStatement();
            ResultSet rs = st.executeQuery("select property( 'name'), db_property( 'name' )"); //$NON-NLS-1$

            // If no row comes back, both names stay null.
            if (rs.next()) {
                _serverName = rs.getString(1);
                _databaseName = rs.getString(2);
            }
            rs.close();
            st.close();

        }
        catch (SQLException e) {
            throw new DebugException(e);
        }

        try {
            CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_connect(?)}");
            st.setString(1, connectionName);
            st.executeUpdate();
            st.close();

            // Prepared only after registration succeeds; parameters 1 and 2 are set per call in
            // command.
            _request_stmt = _conn.prepareCall("{CALL sa_proc_debug_request( ?, ?, ? )}");
            _request_stmt.registerOutParameter(3, Types.LONGVARBINARY);

            // This is the only place the flag is set, so a failure above leaves the object
            // unconnected and its queries return empty results.
            _connected = true;
        }
        catch (SQLException e) {
            // When the driver chains a second exception, its text is reported instead of the first
            // one's.
            SQLException exception = e;
            if (e.getNextException() != null) {
                exception = e.getNextException();
            }
            throw new DebugException(exception.toString());
        }
    }

    /**
     * Big-endian decode of four bytes starting at pos. For example, 00 00 01 F6 gives 502. The
     * array must hold at least pos+4 bytes, or an index exception is thrown.
     */
    private int convertToInt(byte[] data, int pos) {

        return ((((((data[pos + 0] & 0xFF) << 8) | (data[pos + 1] & 0xFF)) << 8) | (data[pos + 2] & 0xFF)) << 8) | (data[pos + 3] & 0xFF);

    }

    /**
     * Inverse of convertToInt, most significant byte first. For example, 502 is written as 00 00
     * 01 F6.
     */
    private void convertFromInt(int value, byte[] data, int pos) {

        data[pos + 3] = (byte) value;
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 0] = (byte) (value >> 24);

    }

    // Return one piece of data
    synchronized String select(String columns) throws DebugException {
        // Returns the first column of the first row, trimmed, or null when there is no row or the
        // value is SQL NULL; any failure is wrapped in DebugException.
        try {
            Statement st = _conn.createStatement();
            ResultSet rs = st.executeQuery("select " + columns); //$NON-NLS-1$

            String response = null;

            if (rs.next()) {
                response = rs.getString(1);
            }

            // null means no result
            if (response != null) {
                response = response.trim();
            }

            rs.close();
            st.close();

            return response;
        }
        catch (Exception e) {
            throw new DebugException(e);
        }
    }

    // Get all procedure names and IDs
    private synchronized void getAllProcedureIDs() throws DebugException {

        // not connected
        if (!_connected) {
            // Returning here leaves every cache null; public callers check _connected before
            // calling, so they never reach the maps in this state.
            return;
        }

        try {
            // The caches are built only once and reused until refresh or a failed build sets
            // _procIDs back to null.
            if (_procIDs == null) {
                Statement st = _conn.createStatement();
                ResultSet rs = null;

                _procIDs = new Hashtable<String, Long>();
                _procNames = new Hashtable<Long, String>();
                _procInfo = null;

                ArrayList<ProcedureInfo> procNamesList = new ArrayList<ProcedureInfo>();

                // Get IDs for stored procedures
                rs = st
                        .executeQuery("select proc_id, name, proc_name from sysprocedure join sysusers where name != 'SYS' and name != 'dbo' or (name = 'dbo' and proc_name not in (select name from dbo.EXCLUDEOBJECT where  type = 'P')) order by proc_name");

                // Stored procedures keep their plain proc_id as the ID, so the upper 32 bits are
                // 0, which getProcedureSource uses to recognise them.
                int id;
                String owner;
                String procName;
                Long ID;
                long objectID;

                while (rs.next()) {
                    id = rs.getInt(1);
                    owner = rs.getString(2).trim();
                    procName = rs.getString(3).trim();
                    ID = new Long(id);

                    // Display key has the form "name (owner)". A duplicate key overwrites the
                    // earlier map entry, but both entries stay in the list.
                    StringBuffer sb = new StringBuffer(procName).append(' ').append('(').append(owner).append(')');

                    _procIDs.put(sb.toString(), ID); //$NON-NLS-1$
                    _procNames.put(ID, sb.toString());

                    procNamesList.add(new ProcedureInfo(id, sb.toString(), procName, owner, null));

                }
                rs.close();

                // Get IDs for table triggers; the table ID goes in the upper 32 bits
                rs = st
                        .executeQuery("select systrigger.table_id, systrigger.trigger_id, sysusers.name, systable.table_name, systrigger.trigger_name from systrigger join systable join sysusers where sysusers.name != 'dbo' and sysusers.name != 'SYS' or (sysusers.name = 'dbo' and systrigger.trigger_name not in (select name from dbo.EXCLUDEOBJECT where type = 'T')) order by systrigger.trigger_name"); //$NON-NLS-1$

                String triggerName;
                String tableName;

                while (rs.next()) {

                    triggerName = rs.getString(5);
                    if (triggerName == null) {
                        continue;
                    }

                    triggerName = triggerName.trim();
                    // For example, table 5 and trigger 3 give 5<<32 + 3 = 21474836483. Because the
                    // upper half is non-zero, getProcedureSource treats the ID as a trigger.
                    objectID = ((long) (rs.getInt(1)) << 32) + rs.getInt(2);
                    ID = new Long(objectID);

                    owner = rs.getString(3).trim();
                    tableName = rs.getString(4).trim();

                    // Trigger keys have the form "trigger (owner.table)", so triggers with the
                    // same name on different tables stay distinct.
                    StringBuffer sb = new StringBuffer(triggerName).append(' ').append('(').append(owner).append(".").append(tableName).append(')'); //$NON-NLS-1$

                    _procIDs.put(sb.toString(), ID); //$NON-NLS-1$
                    _procNames.put(ID, sb.toString());

                    procNamesList.add(new ProcedureInfo(ID.longValue(), sb.toString(), triggerName, owner, tableName));
                }
                rs.close();

                // Get IDs for events; 0x7FFFFFFF goes in the upper 32 bits
                rs = st.executeQuery("select sysevent.event_id, sysevent.event_name, sysusers.name from sysevent join sysusers order by sysevent.event_name");

                // Events are keyed by their bare name, with no owner, and get an empty owner
                // string in their ProcedureInfo.
                int event_id;
                String event_name;

                while (rs.next()) {
                    event_id = rs.getInt(1);
                    event_name = rs.getString(2);

                    if (event_name == null)
                        continue;

                    String eventString = event_name.trim();

                    // For example, event 7 becomes 0x7FFFFFFF00000007; getProcedureSource
                    // recognises that upper half as an event.
                    ID = new Long(0x7FFFFFFF00000000L + event_id);
                    _procIDs.put(eventString, ID);
                    _procNames.put(ID, eventString);

                    procNamesList.add(new ProcedureInfo(ID.longValue(), eventString, eventString, "", null)); //$NON-NLS-1$
                }

                rs.close();

                // The array is built before the list is cleared, so it keeps every entry.
                _procInfo = procNamesList.toArray(new ProcedureInfo[procNamesList.size()]);
                procNamesList.clear();

                _classIDs = new Hashtable<String, Long>();
                _classNames = new Hashtable<Long, String>();
                _classInfo = null;

                ArrayList<ClassInfo> classNamesList = new ArrayList<ClassInfo>();

                // Java classes get negative IDs
                if (_majorProductVersionNumber < 10) {
                    // IDs start at -1 and decrease, so isJavaProcId can tell classes from
                    // procedures by sign alone.
                    objectID = -1;
                    rs = st.executeQuery("select class_name from sysjavaclass where type_id is not null order by class_name"); //$NON-NLS-1$
                    String className;
                    while (rs.next()) {
                        ID = new Long(objectID);
                        className = rs.getString(1);
                        className = className.trim();
                        _classIDs.put(className, ID); //$NON-NLS-1$
                        _classNames.put(ID, className);

                        classNamesList.add(new ClassInfo(objectID, className));

                        objectID = objectID - 1;
                    }
                    rs.close();

                    _classInfo = classNamesList.toArray(new ClassInfo[classNamesList.size()]);
                }
                // One statement serves all queries in turn; each result set is closed before the
                // next query runs.
                st.close();
            }
        }
        catch (Exception e) {
            // Nulling _procIDs makes the next lookup retry the whole build; the other maps may
            // hold partial data until that rebuild replaces them.
            _procIDs = null;
            throw new DebugException(e);
        }
    }

    // Destroy connection
    @Override
    public synchronized void close() throws DebugException {
        // disconnect runs first and calls close again; the monitor is reentrant, and the inner
        // call finds _connected false, so it clears the caches and returns before this call goes
        // on.
        disconnect();

        if (_procIDs != null) {
            _procIDs.clear();
            _procIDs = null;
        }

        if (_procNames != null) {
            _procNames.clear();
            _procNames = null;
        }

        _procInfo = null;
        

        if (_classNames != null) {
            _classNames.clear();
            _classNames = null;
        }

        if (_classIDs != null) {
            _classIDs.clear();
            _classIDs = null;
        }
        _classInfo = null;

        // Closing an already closed JDBC statement has no effect, so the second pass through here
        // does no harm.
        if (_request_stmt != null) {
            try {
                _request_stmt.close();
                _request_stmt = null;
            }
            catch (SQLException e) {
                throw new DebugException(e);
            }
        }

        _conn = null;

    }

    @Override
    public synchronized void disconnect() throws DebugException {
        // Returning early also skips the close() at the end, so close still has to clear the state
        // itself.
        if (!_connected) {
            return;
        }

        try {
            if (_request_stmt != null) {
                // The server disconnect call is sent only when a request statement exists, that
                // is, when registration reached its final step.
                _request_stmt.close();

                CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_Disconnect()}");
                st.executeUpdate();
                st.close();
            }

        }
        catch (Exception e) {
            throw new DebugException(e);
        }

        _connected = false;
        // Clears the caches and drops the connection, so this object cannot be reconnected
        // afterwards.
        close(); // close as well
    }

    // Cancel a pending request
    @Override
    public synchronized void abort() throws DebugException {
        // Aborting disconnects completely; no separate cancel call is sent to the server.
        disconnect();
    }

    // text = text to send; len = number of bytes in text
    @Override
    public synchronized byte[] command(byte[] text, int len) throws DebugException {

        // not connected
        if (!_connected) {
            return null;
        }

        try {
            // create a request

            byte[] request = new byte[len];
            // Only the first len bytes are sent; a len larger than text throws, and the error is
            // wrapped in DebugException.
            System.arraycopy(text, 0, request, 0, len);

            byte[] debugger = new byte[4];
            // The handle from attachToConnection identifies this debugger to the server on every
            // request.
            convertFromInt(_debugger, debugger, 0);

            _request_stmt.setBytes(1, debugger);
            _request_stmt.setBytes(2, request);

            _request_stmt.executeUpdate();

            // The reply is the raw output parameter 3, returned without being decoded.
            return _request_stmt.getBytes(3);
        }
        catch (Exception e) {
            throw new DebugException(e);
        }

    }

    // Wait for a new connection
    @Override
    public synchronized int waitForConnection() throws DebugException {
        // not connected
        if (!_connected) {
            // 0 is also the value callers get when not connected, so it cannot be told apart from
            // a wait with no result.
            return 0;
        }

        try {
            CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_wait_for_connection( ? )}");

            st.registerOutParameter(1, Types.LONGVARBINARY);
            st.executeUpdate();

            byte[] result = st.getBytes(1);

            st.close();

            // The first four reply bytes hold the new connection's ID.
            return convertToInt(result, 0);

        }
        catch (Exception e) {
            throw new DebugException(e);
        }

    }

    // Get a connection name
    @Override
    public synchronized String getConnectionName(int connectionID) throws DebugException {

        // not connected
        if (!_connected) {
            return null;
        }

        try {
            // ID 0 gets an empty name without a server call; isInternalConnection treats that as
            // not internal.
            if (connectionID == 0) {
                return ""; //$NON-NLS-1$
            }

            CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_get_connection_name( ?, ? )}");

            byte[] conn = new byte[4];
            convertFromInt(connectionID, conn, 0);

            st.setBytes(1, conn);
            st.registerOutParameter(2, Types.LONGVARCHAR);
            st.executeUpdate();

            String name = st.getString(2);

            st.close();

            return name;

        }
        catch (Exception e) {
            throw new DebugException(e);
        }

    }

    @Override
    public boolean isInternalConnection(int connectionID) throws DebugException {
        // A null result (not connected) or an empty result returns false; otherwise the name is
        // searched for a fixed marker substring.
        String s = getConnectionName(connectionID);
        if (s == null || s.length() == 0) {
            return false;
        }
        return s.indexOf("Sybase Central") != -1; //$NON-NLS-1$
    }

    // Release a new connection
    @Override
    public synchronized void releaseConnection(int connectionID) throws DebugException {
        // not connected
        if (!_connected) {
            return;
        }

        try {
            // The connection ID is sent as 4 big-endian bytes, the same encoding every connection
            // call here uses.
            CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_release_connection( ? )}");

            byte[] conn = new byte[4];
            convertFromInt(connectionID, conn, 0);

            st.setBytes(1, conn);
            st.executeUpdate();
            st.close();
        }
        catch (Exception e) {
            throw new DebugException(e);
        }

    }

    // Attach to a connection
    @Override
    public synchronized boolean attachToConnection(int connectionID) throws DebugException {
        // not connected
        if (!_connected) {
            return false;
        }

        try {
            CallableStatement st = _conn.prepareCall("{CALL sa_proc_debug_attach_to_connection( ?, ? )}");
            byte[] conn = new byte[4];
            convertFromInt(connectionID, conn, 0);

            st.setBytes(1, conn);
            st.registerOutParameter(2, Types.LONGVARBINARY);
            st.executeUpdate();

            byte[] result = st.getBytes(2);

            // Stored for all later command calls; a result of 0 means the attach failed, so false
            // is returned.
            _debugger = convertToInt(result, 0);

            st.close();

            return _debugger != 0;

        }
        catch (Exception e) {
            throw new DebugException(e);
        }

    }

    // Flush cached procedure IDs, etc.
    @Override
    public synchronized void refresh() throws DebugException {
        // Only _procIDs is nulled, but that alone makes the next lookup rebuild every cache map
        // and array, Java classes included.
        _procIDs = null;
    }

    @Override
    public boolean isJavaProcId(long procID) throws DebugException {
        // Only Java class IDs are negative; procedure, trigger and event IDs have a non-negative
        // upper half.
        return procID < 0;
    }

    // Get a list of all procedures in the database
    @Override
    public synchronized ProcedureInfo[] getProcedureInfo() throws DebugException {
        // not connected
        if (!_connected) {
            // A fresh empty array while not connected, so callers never get null.
            return new ProcedureInfo[0];
        }
        getAllProcedureIDs();
        // Returns the cached array itself, so every caller shares the same instance until the next
        // rebuild.
        return _procInfo;
    }

    // Get a list of all Java classes in the database
    @Override
    public synchronized ClassInfo[] getClassInfo() throws DebugException {
        // not connected
        if (!_connected) {
            return new ClassInfo[0];
        }
        getAllProcedureIDs();

        // Null from version 10 on, since class loading is skipped there.
        if (_classInfo == null) {
            return new ClassInfo[0];
        }
        return _classInfo;
    }

    // Get a procedure name by its ID
    @Override
    public synchronized String getProcedureName(long procedureID) throws DebugException {
        // not connected
        if (!_connected) {
            return ""; //$NON-NLS-1$
        }

        getAllProcedureIDs();
        // Procedure, trigger and event names are checked before class names; an ID found in
        // neither map gives null.
        String s = _procNames.get(new Long(procedureID));
        if (s != null) {
            return s; //$NON-NLS-1$
        }
        else {

            String className = _classNames.get(new Long(procedureID));
            if (className != null) {
                return className;
            }
            else {
                return null;
            }
        }

    }

    // Get a procedure ID by its name
    @Override
    public synchronized long getProcedureId(String procedureName) throws DebugException {
        // not connected
        if (!_connected) {
            // 0 serves as "not found" both here and at the end of the method.
            return 0;
        }

        // A null name skips the lookup and returns 0.
        if (procedureName != null) {
            getAllProcedureIDs();
            Long id = _procIDs.get(procedureName);
            if (id != null) {
                // Auto-unboxed from Long; procedure names take priority over class names.
                return id;
            }

            Long classId = _classIDs.get(procedureName);
            if (classId != null) {
                return classId;
            }
        }

        return 0;
    }

    // Get a procedure's source code by its ID
    @Override
    public synchronized String[] getProcedureSource(long id) throws DebugException {
        // not connected
        if (!_connected) {
            return new String[0];
        }

        try {
            String source;
            String[] lines;
            int i, count, pos;

            // Splits the ID built in getAllProcedureIDs into an upper half (0 for procedures,
            // 0x7FFFFFFF for events, the table ID for triggers) and a lower object number.
            int source_id = (int) (id >> 32);
            int proc_id = (int) (id);

            // event
            if (source_id == 0x7FFFFFFF) {
                // The lower half is the event_id.
                source = select("action from sysevent where event_id = " + proc_id); //$NON-NLS-1$
            }

            // stored procedure
            else if (source_id == 0) {
                // An upper half of 0 marks a stored procedure.
                source = select("proc_defn from sysprocedure where proc_id = " + proc_id); //$NON-NLS-1$
            }

            // table trigger
            else {
                // Any other upper half is a trigger; only the lower trigger_id is used in the
                // query.
                source = select("trigger_defn from systrigger where trigger_id = " + proc_id); //$NON-NLS-1$
            }

            // A missing row or a NULL definition gives an empty array.
            if (source == null) {
                return new String[0];
            }

            // count lines in source
            count = 1;
            // The line count is the number of newlines plus one. For example, "a\r\nb" has one
            // newline, so two slots are allocated.
            pos = -1;

            while (true) {
                pos = source.indexOf('\n', pos + 1);
                if (pos == -1) {
                    break;
                }
                count++;
            }

            // allocate lines
            lines = new String[count];

            // separate source into lines
            i = 0;
            // Each pass cuts off the text up to the next newline and keeps the rest for the
            // following pass.
            while (true) {

                pos = source.indexOf('\n');
                if (pos == -1) {
                    break;
                }

                lines[i] = source.substring(0, pos);

                source = source.substring(pos + 1);

                // remove CR
                pos = lines[i].indexOf('\r');
                // Text from the first carriage return onward is dropped, which removes the CR of
                // CRLF endings.
                if (pos != -1) {
                    lines[i] = lines[i].substring(0, pos);
                }

                i++;
            }

            // The text after the last newline, possibly empty, fills the final slot that the count
            // reserved.
            lines[i] = source;

            return lines;
        }
        catch (Exception e) {
            throw new DebugException(e);
        }

    }
}
