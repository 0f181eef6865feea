// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): the Java debug
// session of one client connection, answering DebugAPI's protocol (see DebugAPI's class comment).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN: the Java debug session of one client connection of the stand-in server.
 * Its events form a queue; the head is the current event. A stopped thread waits until its
 * stop is removed (EVENT_REMOVE), or the session is detached or released.
 */
public class VmSession {
    private static final long WAIT_MS = 3000;              // EVENT_PENDING block, EVENT_NEXT
    private static final long STOP_MS = 10 * 60 * 1000;    // a stop nobody resumes

    private static final class Event {
        final int kind;              // 1, 3, 4, 5, 6, 7, 8
        final VmClass cls;           // 7: the loaded class, 3: the exception's class
        final VmThread thread;       // the stopped thread, null for 5 and 7
        boolean reported;

        Event(int kind, VmClass cls, VmThread thread) {
            this.kind = kind;
            this.cls = cls;
            this.thread = thread;
        }
    }

    private final Vm vm;
    // guarded by this
    private final LinkedList<Event> events = new LinkedList<>();
    private final Set<String> breaks = new HashSet<>();     // "class:method:pc"
    private final Set<VmSlot> watches = new HashSet<>();
    private boolean reportCatch, interrupt, detached = true, endReported = true;
    private VmThread thread;                                // the thread in Java, or null

    VmSession(Vm vm) { this.vm = vm; }

    /** True once the debugger has been told that Java ended (event 5 reported) or has detached. */
    public synchronized boolean javaEndReported() { return endReported; }

    /** The connection is no longer debugged: clear breakpoints and watches and let a stopped thread go on. */
    public synchronized void release() { detach(); }

    // ---- the Java thread's side ----

    synchronized void begin(VmThread t, List<VmClass> loaded) {
        // the debugger detaches from the previous Java call (on 197) before it takes this one's 196
        long end = System.currentTimeMillis() + WAIT_MS;
        for (long left; !detached && (left = end - System.currentTimeMillis()) > 0; ) {
            try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        events.clear();
        detached = false;
        endReported = false;
        interrupt = false;
        thread = t;
        for (VmClass c : loaded) events.add(new Event(7, c, null));
    }

    synchronized void end(VmThread t) {
        if (thread == t) thread = null;
        if (!detached) {
            events.add(new Event(5, null, null));
            notifyAll();
        }
    }

    synchronized void classLoaded(VmClass c) {
        if (!detached) {
            events.add(new Event(7, c, null));
            notifyAll();
        }
    }

    /** On arriving at a line: an interrupt (4), a trace step (6), a breakpoint (1) stops the thread. */
    synchronized void arrive(VmThread t, VmThread.Frame f) {
        if (detached) return;
        int depth = t.stack.size();
        if (interrupt) stop(t, 4, null);
        else if (t.traceOn && (t.traceKind == 0 || t.traceKind == 1 && depth <= t.traceDepth
                || t.traceKind == 2 && depth < t.traceDepth)) stop(t, 6, null);
        else if (breaks.contains(f.method.owner.id + ":" + f.method.index() + ":" + f.pc)) stop(t, 1, null);
    }

    synchronized void written(VmThread t, VmSlot s) {
        if (!detached && watches.contains(s)) stop(t, 8, null);
    }

    synchronized void thrown(VmThread t, VmClass cls) {
        if (!detached && reportCatch) stop(t, 3, cls);
    }

    /** A loop spinning on its line until an interrupt stops the thread there (4); at most max ms. */
    synchronized void busy(VmThread t, VmThread.Frame f, long max) {
        if (t.stopKind == 4 && t.stopFrame == f && t.stopPc == f.pc) return;   // stopped here on arriving
        long end = System.currentTimeMillis() + max;
        for (long left; !interrupt && !detached && (left = end - System.currentTimeMillis()) > 0; ) {
            try { wait(Math.min(left, 200)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        if (interrupt) stop(t, 4, null);
    }

    /** Queues the stop and waits until it is removed (or the session detached). */
    synchronized void stop(VmThread t, int kind, VmClass cls) {
        if (detached) return;
        interrupt = false;
        t.traceOn = false;
        t.stopKind = kind;
        t.stopFrame = t.top();
        t.stopPc = t.stopFrame.pc;
        Event e = new Event(kind, cls, t);
        events.add(e);
        notifyAll();
        long end = System.currentTimeMillis() + STOP_MS;
        while (events.contains(e) && !detached && System.currentTimeMillis() < end) {
            try { wait(500); } catch (InterruptedException x) { Thread.currentThread().interrupt(); break; }
        }
        events.remove(e);
    }

    private void detach() {
        events.clear();
        breaks.clear();
        watches.clear();
        reportCatch = interrupt = false;
        if (thread != null) thread.traceOn = false;
        detached = true;
        endReported = true;
        notifyAll();
    }

    // ---- the debugger's side ----

    synchronized byte[] request(byte[] request) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            try {
                answer(in.readByte(), in, new DataOutputStream(answer));
                out.writeBoolean(true);
                out.write(answer.toByteArray());
            } catch (RuntimeException | IOException e) {
                out.writeBoolean(false);
                out.writeUTF(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void answer(int op, DataInputStream in, DataOutputStream out) throws IOException {
        switch (op) {
            case 1: { // EVENT_PENDING
                boolean block = in.readBoolean();
                if (block) waitForEvent();
                Event e = events.peek();
                int kind = e == null ? 0 : e.kind;
                if (kind == 5) endReported = true;
                if (!block && e != null && kind != 7) {
                    if (e.reported) kind = 0;
                    e.reported = true;
                }
                out.writeInt(kind);
                break;
            }
            case 2: { Event e = events.peek(); out.writeInt(e == null || e.cls == null ? 0 : e.cls.id); break; }
            case 3: events.poll(); notifyAll(); break;
            case 4: waitForEvent(); break;
            case 5: reportCatch = in.readBoolean(); break;
            case 6: { // CLASS_LOAD
                VmClass c = vm.exact(in.readUTF());
                if (c != null && c.kind > 8) {
                    vm.load(c, null);
                    events.addFirst(new Event(7, c, null));
                    notifyAll();
                }
                break;
            }
            case 7: { // THREAD_CURRENT
                int id = 0;
                for (Event e : events) if (e.thread != null) { id = e.thread.top() == null ? 0 : e.thread.id; break; }
                out.writeInt(id);
                break;
            }
            case 8: {
                boolean in_java = thread != null && thread.top() != null;
                out.writeInt(in_java ? 1 : 0);
                if (in_java) out.writeInt(thread.id);
                break;
            }
            case 9: {
                VmThread t = thread(in.readInt());
                out.writeUTF(t.name);
                out.writeInt(t.top() == null ? 0 : t.top().id);
                break;
            }
            case 10: { // THREAD_TRACE
                VmThread t = thread(in.readInt());
                t.traceOn = in.readBoolean();
                t.traceKind = in.readByte();
                t.traceDepth = t.stack.size();
                break;
            }
            case 11: { // FRAME_INFO
                int id = in.readInt();
                List<VmThread.Frame> stack = thread == null ? List.of() : thread.stack;
                int i = 0;
                while (i < stack.size() && stack.get(i).id != id) i++;
                if (i == stack.size()) throw new IllegalArgumentException("no frame " + id);
                VmThread.Frame f = stack.get(i);
                out.writeInt(f.fromSql ? 1 : 0);
                out.writeInt(f.method.owner.id);
                out.writeInt(f.method.index());
                out.writeShort(f.pc);
                out.writeInt(i == 0 ? 0 : stack.get(i - 1).id);
                break;
            }
            case 12: { // CLASS_INFO
                VmClass c = vm.byId(in.readInt());
                out.writeUTF(c.name);
                out.writeLong(vm.procId(c));
                out.writeByte(c.kind);
                out.writeInt(c.kind < 8 ? Vm.SIZES[c.kind] : c.size);
                out.writeInt(c.superClass == null ? 0 : c.superClass.id);
                out.writeUTF(c.fileName);
                break;
            }
            case 13: { // CLASS_METHODS
                VmClass c = vm.byId(in.readInt());
                out.writeInt(c.methods.size());
                for (VmMethod m : c.methods) {
                    out.writeUTF(m.name);
                    out.writeInt(m.lines.size());
                    for (int i = 0; i < m.lines.size(); i++) {
                        out.writeInt(m.lines.get(i).line);
                        out.writeShort(i * 4);
                    }
                    out.writeInt(m.locals.size());
                    for (int i = 0; i < m.locals.size(); i++) {
                        int[] scope = m.scope(m.locals.get(i));
                        out.writeUTF(m.locals.get(i).name);
                        out.writeShort(scope[0]);
                        out.writeShort(scope[1]);
                        out.writeInt(i);
                    }
                }
                break;
            }
            case 14: { // CLASS_FIELDS
                VmClass c = vm.byId(in.readInt());
                out.writeInt(c.fields.size());
                for (VmClass.Field f : c.fields) {
                    out.writeUTF(f.name);
                    out.writeBoolean(f.isStatic);
                    out.writeBoolean(f.isFinal);
                }
                break;
            }
            case 15: case 16: { // BREAK_SET, BREAK_CLEAR
                VmClass c = vm.byId(in.readInt());
                int m = in.readInt();
                short pc = in.readShort();
                if (m < 0 || m >= c.methods.size()) throw new IllegalArgumentException("no method " + m);
                if (op == 15) breaks.add(c.id + ":" + m + ":" + pc);
                else breaks.remove(c.id + ":" + m + ":" + pc);
                break;
            }
            case 17: { // LOCAL_ADDRESS
                VmThread.Frame f = frame(in.readInt());
                out.writeLong(vm.address(f.locals[in.readInt()]));
                break;
            }
            case 18: { // FIELD_ADDRESS
                VmClass.Field f = vm.byId(in.readInt()).fields.get(in.readInt());
                long owner = in.readLong();
                VmSlot s = f.staticSlot;
                if (!f.isStatic) {
                    Object o = vm.slotAt(owner).value;
                    if (!(o instanceof VmObject)) throw new IllegalArgumentException("null pointer");
                    s = ((VmObject) o).fields.get(f);
                }
                out.writeLong(vm.address(s));
                break;
            }
            case 19: { // ADDRESS_CLASS
                VmSlot s = vm.slotAt(in.readLong());
                Object v = s.value;
                out.writeInt(v instanceof VmObject ? ((VmObject) v).cls.id : v instanceof String ? vm.need("java.lang.String").id : s.type.id);
                break;
            }
            case 20: out.writeLong(in.readLong()); break;   // ADDR_NEW_GLOBAL: slots outlive frames
            case 21: in.readLong(); break;
            case 22: get(vm.slotAt(in.readLong()), in.readByte(), out); break;
            case 23: { // ADDRESS_SET
                VmSlot s = vm.slotAt(in.readLong());
                byte kind = in.readByte();
                Object v;
                switch (kind) {
                    case 0: v = in.readBoolean(); break;
                    case 1: v = in.readByte(); break;
                    case 2: v = in.readChar(); break;
                    case 3: v = in.readShort(); break;
                    case 4: v = in.readInt(); break;
                    case 5: v = in.readLong(); break;
                    case 6: v = in.readFloat(); break;
                    case 7: v = in.readDouble(); break;
                    default: v = in.readUTF();
                }
                s.value = vm.convert(s.type, v);
                break;
            }
            case 24: { // ADDRESS_ELEMENT
                VmObject a = array(in.readLong());
                int i = in.readInt();
                if (i < 0 || i >= a.elements.length) throw new IllegalArgumentException("index " + i + " out of bounds");
                out.writeLong(vm.address(a.elements[i]));
                break;
            }
            case 25: out.writeInt(array(in.readLong()).cls.element.id); break;
            case 26: { VmSlot s = vm.slotAt(in.readLong()); in.readInt(); watches.add(s); break; }
            case 27: watches.remove(vm.slotAt(in.readLong())); break;
            case 28: out.writeInt(vm.handle(in.readInt()).cls.id); break;
            case 29: out.writeLong(vm.holder(vm.handle(in.readInt()))); break;
            case 30: interrupt = in.readBoolean(); notifyAll(); break;
            case 31: detach(); break;
            default: throw new IllegalArgumentException("unknown request " + op);
        }
    }

    private void waitForEvent() {
        long end = System.currentTimeMillis() + WAIT_MS;
        for (long left; events.isEmpty() && (left = end - System.currentTimeMillis()) > 0; ) {
            try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    private VmThread thread(int id) {
        if (thread == null || thread.id != id) throw new IllegalArgumentException("no thread " + id);
        return thread;
    }

    private VmThread.Frame frame(int id) {
        if (thread != null) for (VmThread.Frame f : thread.stack) if (f.id == id) return f;
        throw new IllegalArgumentException("no frame " + id);
    }

    private VmObject array(long address) {
        return array(vm.slotAt(address).value);
    }

    private static VmObject array(Object v) {
        if (!(v instanceof VmObject) || ((VmObject) v).elements == null) throw new IllegalArgumentException("not an array");
        return (VmObject) v;
    }

    private void get(VmSlot s, int kind, DataOutputStream out) throws IOException {
        Object v = s.value;
        switch (kind) {
            case 0: out.writeBoolean((Boolean) vm.convert(vm.byId(1), v)); break;
            case 1: case 3: case 4: case 5: case 6: case 7: {
                if (!(v instanceof Number || v instanceof Character || v instanceof Boolean))
                    throw new IllegalArgumentException("not a number");
                Number n = (Number) vm.convert(vm.byId(kind + 1), v);
                if (kind == 1) out.writeByte(n.byteValue());
                else if (kind == 3) out.writeShort(n.shortValue());
                else if (kind == 4) out.writeInt(n.intValue());
                else if (kind == 5) out.writeLong(n.longValue());
                else if (kind == 6) out.writeFloat(n.floatValue());
                else out.writeDouble(n.doubleValue());
                break;
            }
            case 2: out.writeChar((Character) vm.convert(vm.byId(3), v)); break;
            case 10: out.writeUTF(v == null ? "" : String.valueOf(v)); break;
            case 11: out.writeInt(v == null ? 0 : System.identityHashCode(v) | 1); break;
            case 12: out.writeInt(array(v).elements.length); break;
            default: throw new IllegalArgumentException("bad kind " + kind);
        }
    }
}
