// STAND-IN for the SQL Anywhere server (not the real product): one client connection of the
// stand-in server. Its calls run on their own thread, one statement line at a time, and stop
// where the debugger asks (breakpoints, steps, interrupts).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client {
    /** A running procedure, trigger or event: its locals and, in a trigger, its row variables. */
    static final class Frame {
        final int id;
        final Routine routine;
        final int depth;
        int line;
        final List<String> names = new ArrayList<>(), types = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        String[] columns;
        final List<Object[]> rows = new ArrayList<>();

        Frame(int id, Routine routine, int depth) {
            this.id = id;
            this.routine = routine;
            this.depth = depth;
        }

        void declare(String name, String type, Object value) {
            names.add(name);
            types.add(type);
            values.add(Expr.convert(value, type));
        }
    }

    /** Ends a call that is cancelled or whose connection is closed. */
    private static final class Stop extends RuntimeException {
        Stop() { super(null, null, false, false); }
    }

    static final String NULL = "\u0001";
    private static final Pattern DECLARE = Pattern.compile(
            "(?i)DECLARE\\s+(\\w+)\\s+([\\w.$]+(?:\\s*\\([^)]*\\))?)\\s*(?:(?:=|DEFAULT\\b)\\s*(.+))?");
    private static final Pattern SET = Pattern.compile("(?i)SET\\s+(\\w+)\\s*=\\s*(.+)");
    private static final Pattern CALL = Pattern.compile("(?i)CALL\\s+([\\w.$]+)\\s*\\((.*)\\)");
    private static final Pattern AS = Pattern.compile("(?is)(.*\\S)\\s+AS\\s+(\\w+)");

    final Server server;
    private final int id;
    final String name;
    final VmSession session;
    boolean offered;                         // guarded by the server
    volatile boolean closed, logging;
    volatile String lastError;

    // guarded by this
    private boolean debugged, cancelled, stopped, interrupt;
    private boolean p194, p196, p197, p199;  // events waiting to be reported once
    private int stopEvent, step, stepDepth;
    private final Set<String> breaks = new HashSet<>(), temps = new HashSet<>();
    private final List<Frame> stack = new ArrayList<>();
    private Frame selected;
    private int nextFrame = 1;
    private Thread thread;
    private List<String> qNames = List.of(), qValues = List.of();
    private boolean qRow;
    private String qError;

    Client(Server server, int id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.session = server.vm.newSession();
    }

    public int id() { return id; }

    public String lastError() { return lastError; }

    /** Runs the procedure on the client's own thread; returns at once. */
    public void call(String procedure, Object... args) {
        Routine r = need('P', procedure);
        start(() -> exec(r, args, null, null, null));
    }

    /** Runs a trigger the same way, with the row the caller gives. */
    public void fire(String trigger, String[] columns, Object[] oldValues, Object[] newValues) {
        Routine r = need('T', trigger);
        start(() -> exec(r, new Object[0], columns, oldValues, newValues));
    }

    /** Runs an event's action the same way. */
    public void runEvent(String event) {
        Routine r = need('E', event);
        start(() -> exec(r, new Object[0], null, null, null));
    }

    private Routine need(char kind, String name) {
        Routine r = server.routine(kind, name);
        if (r == null) throw new IllegalArgumentException("no such " + kind + ": " + name);
        return r;
    }

    /** Waits for the running call to end; true if it ended. */
    public boolean await(long millis) {
        Thread t;
        synchronized (this) { t = thread; }
        if (t == null) return true;
        try { t.join(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return !t.isAlive();
    }

    /** Cancels the running call (a stopped one is woken and ended): event 199 to the debugger. */
    public synchronized void cancel() {
        if (thread == null || !thread.isAlive()) return;
        cancelled = true;
        stopped = false;
        if (debugged) p199 = true;
        notifyAll();
    }

    /** Ends the connection (and its call): event 194 to the debugger. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        stopped = false;
        if (debugged) p194 = true;
        else server.forget(this);
        notifyAll();
    }

    synchronized boolean attach() {
        if (closed) return false;
        debugged = true;
        return true;
    }

    /** Not debugged any more: breakpoints cleared, a stopped call goes on. */
    void release() {
        synchronized (this) {
            debugged = false;
            breaks.clear();
            temps.clear();
            interrupt = false;
            step = 0;
            p196 = p197 = false;
            stopped = false;
            logging = false;
            notifyAll();
        }
        session.release();
    }

    private synchronized void start(Runnable body) {
        if (closed) throw new IllegalStateException("connection closed");
        if (thread != null && thread.isAlive()) throw new IllegalStateException("a call is running");
        cancelled = false;
        lastError = null;
        thread = new Thread(() -> {
            try {
                body.run();
            } catch (Expr.Fail e) {
                lastError = e.getMessage();
            } catch (Stop e) {
                if (cancelled) lastError = "Statement interrupted by user";
            } finally {
                synchronized (Client.this) {
                    stack.clear();
                    step = 0;
                    stopped = false;
                    selected = null;
                }
            }
        }, "standin-client-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- running ----

    private void exec(Routine r, Object[] args, String[] columns, Object[] oldValues, Object[] newValues) {
        Frame f;
        synchronized (this) { f = new Frame(nextFrame++, r, stack.size() + 1); }
        for (int i = 0; i < r.params.size(); i++)
            f.declare(r.params.get(i)[0], r.params.get(i)[1], i < args.length ? args[i] : null);
        if (columns != null) {
            f.columns = columns.clone();
            for (boolean isNew : r.rowIsNew) {
                Object[] row = (isNew ? newValues : oldValues).clone();
                for (int c = 0; c < row.length; c++) row[c] = Expr.convert(row[c], "");
                f.rows.add(row);
            }
        }
        synchronized (this) { stack.add(f); }
        try {
            for (int line : r.statementLines) {
                arrive(f, line);
                execute(f, r.lines[line - 1]);
            }
        } finally {
            synchronized (this) { stack.remove(f); }
        }
    }

    /** On arriving at a statement line: stop when an interrupt, a step or a breakpoint says so. */
    private synchronized void arrive(Frame f, int line) {
        f.line = line;
        if (cancelled || closed) throw new Stop();
        if (!debugged) return;
        String key = f.routine.id + ":" + line;
        int ev = interrupt ? 198
                : step == 111 || step == 110 && f.depth <= stepDepth || step == 112 && f.depth < stepDepth ? 195
                : breaks.contains(key) || temps.contains(key) ? 192 : 0;
        while (ev != 0) {
            temps.remove(key);
            interrupt = false;
            step = 0;
            stopEvent = ev;
            selected = f;
            stopped = true;
            while (stopped) {
                try { wait(); } catch (InterruptedException e) { throw new Stop(); }
            }
            if (cancelled || closed) throw new Stop();
            // a stop for an interrupt comes before the line's breakpoint check: a go from it checks them
            ev = ev == 198 && step == 0 && (breaks.contains(key) || temps.contains(key)) ? 192 : 0;
        }
    }

    private void execute(Frame f, String text) {
        String s = text.trim();
        if (s.endsWith(";")) s = s.substring(0, s.length() - 1).trim();
        Matcher m;
        if ((m = DECLARE.matcher(s)).matches()) {
            f.declare(m.group(1), m.group(2), m.group(3) == null ? null : Expr.eval(m.group(3), this, f));
        } else if ((m = SET.matcher(s)).matches()) {
            int i = Expr.indexOf(f.names, m.group(1));
            if (i < 0) throw new Expr.Fail("Column '" + m.group(1) + "' not found");
            f.values.set(i, Expr.convert(Expr.eval(m.group(2), this, f), f.types.get(i)));
        } else if ((m = CALL.matcher(s)).matches()) {
            List<Object> args = new ArrayList<>();
            for (String a : Expr.splitTopLevel(m.group(2))) args.add(Expr.eval(a, this, f));
            String target = m.group(1);
            int dot = target.lastIndexOf('.');
            if (dot > 0 && server.vm.hasMethod(target.substring(0, dot), target.substring(dot + 1))) {
                callJava(target.substring(0, dot), target.substring(dot + 1), args.toArray());
            } else {
                Routine r = server.routine('P', target);
                if (r == null) throw new Expr.Fail("Procedure '" + target + "' not found");
                exec(r, args.toArray(), null, null, null);
            }
        }
    }

    private void callJava(String cls, String method, Object[] args) {
        boolean debug;
        synchronized (this) {
            debug = debugged;
            if (debug) p196 = true;
        }
        try {
            server.vm.invoke(session, debug, cls, method, args);
        } catch (SQLException e) {
            throw new Expr.Fail(e.getMessage());
        } finally {
            synchronized (this) { if (debug && debugged) p197 = true; }
        }
    }

    // ---- the debugger's requests for this connection (all but 126) ----

    synchronized void answer(int cmd, DataInputStream in, DataOutputStream out) throws IOException {
        switch (cmd) {
            case 101: resume(0); break;
            case 110: case 111: case 112: resume(cmd); break;
            case 102: out.writeInt(pendingEvent()); break;
            case 103: out.writeInt(stopped ? stack.get(stack.size() - 1).id : 0); break;
            case 104: {
                int i = stack.indexOf(frame(in.readInt()));
                out.writeInt(i > 0 ? stack.get(i - 1).id : 0);
                break;
            }
            case 105: {
                Frame f = frame(in.readInt());
                if (f != null) selected = f;
                out.writeLong(f == null ? 0 : f.routine.id);
                break;
            }
            case 106: { Frame f = frame(in.readInt()); out.writeInt(f == null ? 0 : f.line); break; }
            case 107: { Frame f = frame(in.readInt()); out.writeInt(f == null ? 0 : f.names.size()); break; }
            case 108: case 109: case 128: case 129: case 124: {
                Frame f = frame(in.readInt());
                int i = in.readInt();
                boolean ok = f != null && i >= 0 && i < f.names.size();
                Object v = ok ? f.values.get(i) : null;
                if (cmd == 129) out.writeInt(v != null && server.vm.isJavaObject(v) ? server.vm.jniHandle(v) : 0);
                else if (cmd == 124) out.writeInt(ok && store(f.values, i, in.readUTF(), f.types.get(i)) ? 1 : 0);
                else out.writeUTF(!ok ? "" : cmd == 108 ? f.names.get(i) : cmd == 128 ? f.types.get(i) : text(v));
                break;
            }
            case 113: case 115: {
                long proc = in.readLong();
                int line = in.readInt();
                Routine r = server.routine(proc);
                boolean ok = r != null && r.isStatementLine(line);
                if (ok) (cmd == 113 ? breaks : temps).add(proc + ":" + line);
                out.writeInt(ok ? 1 : 0);
                break;
            }
            case 114: breaks.remove(in.readLong() + ":" + in.readInt()); break;
            case 119: { Frame f = frame(in.readInt()); out.writeInt(f == null ? 0 : f.rows.size()); break; }
            case 120: {
                Frame f = frame(in.readInt());
                int i = in.readInt();
                out.writeUTF(f != null && i >= 0 && i < f.rows.size() ? f.routine.rowNames.get(i) : "");
                break;
            }
            case 121: case 122: case 125: {
                Frame f = frame(in.readInt());
                int i = in.readInt(), c = in.readInt();
                boolean ok = f != null && i >= 0 && i < f.rows.size() && c >= 0 && c < f.columns.length;
                if (cmd == 121) out.writeUTF(ok ? f.columns[c] : "");
                else if (cmd == 122) out.writeUTF(ok ? text(f.rows.get(i)[c]) : "");
                else {
                    String value = in.readUTF();
                    boolean set = false;
                    if (ok) {
                        Object old = f.rows.get(i)[c];
                        List<Object> row = Arrays.asList(f.rows.get(i));
                        set = store(row, c, value, old instanceof Long ? "BIGINT" : old instanceof Double ? "DOUBLE" : "");
                    }
                    out.writeInt(set ? 1 : 0);
                }
                break;
            }
            case 123: interrupt = in.readInt() != 0; break;
            case 130: case 131: {
                String e = in.readUTF();
                try {
                    out.writeUTF(text(Expr.eval(e, this, stopped ? selected : null)));
                } catch (Expr.Fail x) {
                    out.writeUTF(cmd == 130 ? x.getMessage() : "");
                }
                break;
            }
            case 132: out.writeInt(0); break;
            case 133: out.writeInt(query(in.readUTF()) ? 1 : 0); break;
            case 134: out.writeInt(qRow ? 1 : 0); qRow = false; break;
            case 135: case 136: case 142: {
                int c = in.readInt();
                String v = c < 0 || c >= qNames.size() ? "" : cmd == 135 ? qNames.get(c) : qValues.get(c);
                if (cmd == 136 && v != null && v.length() > 255) v = v.substring(0, 255);
                out.writeUTF(v == null ? NULL : v);
                break;
            }
            case 137: out.writeInt(qNames.size()); break;
            case 138: out.writeUTF(lastError == null ? NULL : lastError); break;
            case 139: {
                int i = in.readInt();
                out.writeUTF(i >= 0 && i < Expr.GLOBALS.length ? Expr.GLOBALS[i] : "");
                break;
            }
            case 140: logging = in.readInt() != 0; break;
            case 143: out.writeUTF(qError == null ? NULL : qError); break;
            default: out.writeLong(0);
        }
    }

    private int pendingEvent() {
        if (p199) { p199 = false; return 199; }
        if (p194) { p194 = false; server.forget(this); return 194; }
        if (p197) {   // Java's end comes before the SQL side's next stop, once the VM has reported its 5
            if (!session.javaEndReported()) return 191;
            p197 = false;
            return 197;
        }
        if (p196) { p196 = false; return 196; }
        return stopped ? stopEvent : 191;
    }

    private void resume(int stepKind) {
        if (!stopped) return;
        step = stepKind;
        stepDepth = stack.size();
        stopped = false;
        notifyAll();
    }

    /** A frame of the stopped stack, or null. */
    private Frame frame(int frameId) {
        if (!stopped) return null;
        for (Frame f : stack) if (f.id == frameId) return f;
        return null;
    }

    private static String text(Object v) {
        String s = Expr.show(v);
        return s == null ? NULL : s;
    }

    private static boolean store(List<Object> values, int i, String text, String type) {
        try {
            values.set(i, Expr.convert(text, type));
            return true;
        } catch (Expr.Fail e) {
            return false;
        }
    }

    private boolean query(String sql) {
        qNames = new ArrayList<>();
        qValues = new ArrayList<>();
        qRow = false;
        qError = null;
        String s = sql.trim();
        if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
        try {
            if (!s.regionMatches(true, 0, "SELECT ", 0, 7)) {
                throw new Expr.Fail("Syntax error near '" + s.split("\\s+")[0] + "'");
            }
            for (String item : Expr.splitTopLevel(s.substring(7))) {
                Matcher m = AS.matcher(item);
                boolean alias = m.matches();
                qValues.add(Expr.show(Expr.eval(alias ? m.group(1) : item, this, stopped ? selected : null)));
                qNames.add(alias ? m.group(2) : item);
            }
        } catch (Expr.Fail e) {
            qNames = List.of();
            qValues = List.of();
            qError = e.getMessage();
            return false;
        }
        qRow = true;
        return true;
    }
}
