// STAND-IN for the SQL Anywhere server (not the real product). It is reached only through
// java.sql.Connection (a java.lang.reflect.Proxy) and computes every answer from a small
// model that tests fill through the calls below: procedures, triggers, events, excluded
// objects, the Java VM's classes and client connections.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    /** What sa_proc_debug_version answers. */
    public int debuggerVersion = 500;
    /** What PROPERTY('ProductVersion') answers; major < 10 so Java classes are listed. */
    public String productVersion = "9.0.2.3456";
    /** The server's Java VM; its userClassNames() are the sysjavaclass rows. */
    public final Vm vm = new Vm();

    final String serverName, databaseName;

    // guarded by this (never held while taking a client's monitor)
    private final List<Routine> routines = new ArrayList<>();
    private final Map<String, Integer> tableIds = new LinkedHashMap<>();
    private final List<String> excluded = new ArrayList<>();   // "type:name"
    private int nextProc = 1, nextTrigger = 1, nextEvent = 1, nextClient = 1;

    private final Map<Integer, Client> clients = new ConcurrentSkipListMap<>();
    private final List<Integer> log = new ArrayList<>();

    private static final Pattern CALL = Pattern.compile("sa_proc_debug_(\\w+)");
    private static final List<String> CALLS = List.of("version", "connect", "request", "wait_for_connection",
            "get_connection_name", "attach_to_connection", "release_connection", "disconnect");
    private static final Pattern SOURCE = Pattern.compile(
            "select(proc_defnfromsysprocedurewhereproc_id|trigger_defnfromsystriggerwheretrigger_id"
            + "|actionfromsyseventwhereevent_id)=(-?\\d+)");

    public Server(String serverName, String databaseName) {
        this.serverName = serverName;
        this.databaseName = databaseName;
    }

    /** Adds a procedure; its parameters and statements come from the source text. Returns its catalog id. */
    public synchronized long addProcedure(String owner, String name, String source) {
        long id = nextProc++;
        routines.add(new Routine('P', id, owner, name, null, source.trim()));
        return id;
    }

    /** Adds a trigger on table; returns (table_id << 32) + trigger_id. */
    public synchronized long addTrigger(String owner, String table, String name, String source) {
        int tableId = tableIds.computeIfAbsent(table.toLowerCase(), t -> tableIds.size() + 1);
        long id = ((long) tableId << 32) + nextTrigger++;
        routines.add(new Routine('T', id, owner, name, table, source.trim()));
        return id;
    }

    /** Adds an event whose action is a BEGIN ... END block; returns 0x7FFFFFFF00000000L + event_id. */
    public synchronized long addEvent(String owner, String name, String action) {
        long id = 0x7FFFFFFF00000000L + nextEvent++;
        routines.add(new Routine('E', id, owner, name, null, action.trim()));
        return id;
    }

    /** A dbo.EXCLUDEOBJECT row: type 'P' or 'T'. */
    public synchronized void exclude(String name, char type) {
        excluded.add(type + ":" + name.toLowerCase());
    }

    /** A JDBC connection for the debugger. */
    public Connection connect() {
        // Only prepareCall and createStatement do work here. Every other Connection method, such
        // as close, commit or setAutoCommit, does nothing and answers false, 0 or null, where a
        // real JDBC connection carries it out.
        return (Connection) proxy(Connection.class, (self, m, a) -> {
            if (m.getName().equals("prepareCall")) return prepareCall((String) a[0]);
            if (m.getName().equals("createStatement")) return proxy(Statement.class, (s, sm, sa) ->
                    sm.getName().equals("executeQuery") ? resultSet(query((String) sa[0])) : harmless(sm, s, sa));
            return harmless(m, self, a);
        });
    }

    /** A client connection; offered to the debugger by sa_proc_debug_wait_for_connection. */
    public Client openClient(String name) {
        Client c;
        synchronized (this) { c = new Client(this, nextClient++, name); }
        clients.put(c.id(), c);
        return c;
    }

    /** The request numbers the server logged while request logging (140) was on. */
    public List<Integer> requestLog() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    // ---- model look-ups ----

    synchronized Routine routine(long id) {
        for (Routine r : routines) if (r.id == id) return r;
        return null;
    }

    synchronized Routine routine(char kind, String name) {
        for (Routine r : routines) if (r.kind == kind && r.named(name)) return r;
        return null;
    }

    void forget(Client c) {
        clients.remove(c.id());
    }

    // ---- JDBC ----

    private static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { type }, h);
    }

    /** Any call the stand-in does not need: does nothing, answers the type's default. */
    private static Object harmless(Method m, Object self, Object[] a) {
        switch (m.getName()) {
            case "toString": return "standin " + m.getDeclaringClass().getSimpleName();
            case "hashCode": return System.identityHashCode(self);
            case "equals": return self == a[0];
            default:
                Class<?> r = m.getReturnType();
                return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }
    }

    private CallableStatement prepareCall(String sql) throws SQLException {
        Matcher m = CALL.matcher(sql.toLowerCase());
        if (!m.find() || !CALLS.contains(m.group(1))) throw new SQLException("Procedure not found: " + sql, "42S02");
        String call = m.group(1);
        Map<Integer, Object> in = new HashMap<>(), out = new HashMap<>();
        return (CallableStatement) proxy(CallableStatement.class, (self, cm, a) -> {
            // Parameters are taken only through setBytes and setString, and results are read only
            // through getBytes and getString. registerOutParameter is accepted but ignored here,
            // whereas a real CallableStatement needs it before an output value can be read.
            switch (cm.getName()) {
                case "setBytes": case "setString":
                    in.put((Integer) a[0], a[1]);
                    return null;
                case "executeUpdate":
                    execute(call, in, out);
                    return harmless(cm, self, a);
                case "getBytes": case "getString":
                    return out.get(a[0]);
                default:
                    return harmless(cm, self, a);
            }
        });
    }

    private void execute(String call, Map<Integer, Object> in, Map<Integer, Object> out) throws SQLException {
        Client c = in.get(1) instanceof byte[] && !call.equals("request") ? clients.get(toInt((byte[]) in.get(1))) : null;
        switch (call) {
            case "version": out.put(1, bytes(debuggerVersion)); break;
            case "connect": break;
            case "request":
                try { out.put(3, request((byte[]) in.get(2))); }
                catch (IOException e) { throw new SQLException("Bad request: " + e, "HY000"); }
                break;
            case "wait_for_connection": out.put(1, bytes(nextOffer())); break;
            case "get_connection_name": out.put(2, c == null ? "" : c.name); break;
            case "attach_to_connection": out.put(2, bytes(c != null && c.attach() ? 1000 + c.id() : 0)); break;
            case "release_connection": if (c != null) c.release(); break;
            default: // disconnect: every connection is released and may be offered again
                for (Client each : clients.values()) each.release();
                synchronized (this) { for (Client each : clients.values()) each.offered = false; }
        }
    }

    private synchronized int nextOffer() {
        for (Client c : clients.values()) {
            if (!c.closed && !c.offered) {
                c.offered = true;
                return c.name.contains("Sybase Central") ? -c.id() : c.id();
            }
        }
        return 0;
    }

    private static byte[] bytes(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    private static int toInt(byte[] b) {
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    private static ResultSet resultSet(List<Object[]> rows) {
        int[] at = { -1 };
        return (ResultSet) proxy(ResultSet.class, (self, m, a) -> {
            switch (m.getName()) {
                case "next": return ++at[0] < rows.size();
                // Columns are read only by 1-based index; a column label fails here with
                // ClassCastException, where a real ResultSet accepts labels. Reading before next,
                // or after next gave false, throws IndexOutOfBoundsException rather than
                // SQLException.
                case "getString": {
                    Object v = rows.get(at[0])[(Integer) a[0] - 1];
                    return v == null ? null : String.valueOf(v);
                }
                case "getInt": {
                    Object v = rows.get(at[0])[(Integer) a[0] - 1];
                    return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
                }
                // wasNull falls through to this default and so always answers false, while a real
                // ResultSet answers true after a NULL is read.
                default: return harmless(m, self, a);
            }
        });
    }

    private synchronized List<Object[]> query(String sql) throws SQLException {
        // Only SELECTs whose text, lowercased with all whitespace removed, matches one of these
        // fixed shapes are answered, with rows built from the model. Any other query throws, where
        // a real server would run it.
        String q = sql.toLowerCase().replaceAll("\\s+", "");
        List<Object[]> rows = new ArrayList<>();
        Matcher m = SOURCE.matcher(q);
        if (q.equals("selectproperty('productversion')")) {
            rows.add(new Object[] { productVersion });
        } else if (q.equals("selectproperty('name'),db_property('name')")) {
            rows.add(new Object[] { serverName, databaseName });
        } else if (q.contains("fromsysprocedurejoinsysusers")) {
            for (Routine r : sorted('P')) if (listed(r)) rows.add(new Object[] { r.id, r.owner, r.name });
        } else if (q.contains("fromsystriggerjoinsystable")) {
            for (Routine r : sorted('T'))
                if (listed(r)) rows.add(new Object[] { (int) (r.id >> 32), (int) r.id, r.owner, r.table, r.name });
        } else if (q.contains("fromsyseventjoinsysusers")) {
            for (Routine r : sorted('E')) rows.add(new Object[] { (int) r.id, r.name, r.owner });
        } else if (q.contains("fromsysjavaclass")) {
            for (String n : vm.userClassNames()) rows.add(new Object[] { n });
        } else if (m.matches()) {
            char kind = m.group(1).startsWith("proc") ? 'P' : m.group(1).startsWith("trigger") ? 'T' : 'E';
            int id = Integer.parseInt(m.group(2));
            for (Routine r : routines) if (r.kind == kind && (int) r.id == id) rows.add(new Object[] { r.source });
        } else {
            throw new SQLException("Syntax error or table not found: " + sql, "42000");
        }
        return rows;
    }

    private List<Routine> sorted(char kind) {
        List<Routine> list = new ArrayList<>();
        for (Routine r : routines) if (r.kind == kind) list.add(r);
        list.sort(Comparator.comparing(r -> r.name, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** The SYS / dbo / EXCLUDEOBJECT filter of the procedure and trigger lists. */
    private boolean listed(Routine r) {
        if (r.owner.equalsIgnoreCase("SYS")) return false;
        return !r.owner.equalsIgnoreCase("dbo") || !excluded.contains(r.kind + ":" + r.name.toLowerCase());
    }

    // ---- sa_proc_debug_request ----

    private byte[] request(byte[] req) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(req));
        int cmd = in.readUnsignedByte(), cid = in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Client c = clients.get(cid);
        byte[] reply = null;
        if (cmd == 116) {
            Routine r = routine(in.readLong());
            List<Integer> lines = r == null ? List.of() : r.statementLines;
            out.writeInt(lines.size());
            for (int line : lines) out.writeInt(line);
        } else if (cmd == 141) {
            out.writeUTF("");
        } else if (c == null) {
            if (cmd == 102) out.writeInt(191);
            else out.writeLong(0);
        } else if (cmd == 126) {
            reply = vm.request(c.session, Arrays.copyOfRange(req, 5, req.length));
        } else {
            c.answer(cmd, in, out);
        }
        if (c != null && c.logging) synchronized (log) { log.add(cmd); }
        return reply != null ? reply : bytes.toByteArray();
    }
}
