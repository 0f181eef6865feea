// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): a Java call of one
// client connection, run line by line on the connection's own thread, with its stack of frames.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VmThread {
    /** A running method: its locals (slots by index) and the pc of the line it is at. */
    public static final class Frame {
        final int id;
        final VmMethod method;
        final VmSlot[] locals;
        final boolean fromSql;
        volatile int pc;

        Frame(int id, VmMethod method, boolean fromSql) {
            this.id = id;
            this.method = method;
            this.fromSql = fromSql;
            locals = new VmSlot[method.locals.size()];
        }
    }

    /** A thrown Java exception on its way out. */
    public static final class Throw extends Exception {
        final VmObject exception;

        Throw(VmObject exception) {
            super(exception.cls.name, null, false, false);
            this.exception = exception;
        }
    }

    final Vm vm;
    final int id;
    final String name;
    final VmSession session;     // null when the call is not debugged
    final List<Frame> stack = new CopyOnWriteArrayList<>();
    // trace (guarded by the session): kind 0 into, 1 over, 2 out, relative to depth
    boolean traceOn;
    int traceKind, traceDepth;
    // the last stop (guarded by the session)
    int stopKind, stopPc;
    Frame stopFrame;

    VmThread(Vm vm, int id, String name, VmSession session) {
        this.vm = vm;
        this.id = id;
        this.name = name;
        this.session = session;
    }

    Frame top() {
        int n = stack.size();
        return n == 0 ? null : stack.get(n - 1);
    }

    /** Runs m; initial: stop (1) before its first line. */
    void run(VmMethod m, Object[] args, boolean initial) throws Throw {
        vm.load(m.owner, this);
        Frame f = new Frame(vm.nextId(), m, stack.isEmpty());
        for (int i = 0; i < f.locals.length; i++) f.locals[i] = vm.slot(m.locals.get(i).type, null);
        for (int i = 0; i < m.params; i++) f.locals[i].value = vm.convert(f.locals[i].type, args[i]);
        stack.add(f);
        try {
            if (initial && session != null) session.stop(this, 1, null);
            for (int i = 0; i < m.lines.size(); i++) {
                f.pc = i * 4;
                if (session != null) session.arrive(this, f);
                VmAction a = m.lines.get(i).action;
                if (a != null) a.run(this, f);
            }
        } finally {
            stack.remove(stack.size() - 1);
        }
    }

    // ---- what the actions use ----

    /** The place a path names: local "x", "x.f", "Cls.f", any of them followed by "[i]". */
    VmSlot place(Frame f, String path) {
        if (path.endsWith("]")) {
            int open = path.lastIndexOf('[');
            Object array = place(f, path.substring(0, open)).value;
            int i = Integer.parseInt(path.substring(open + 1, path.length() - 1).trim());
            if (!(array instanceof VmObject) || ((VmObject) array).elements == null)
                throw new IllegalArgumentException("not an array: " + path);
            // An index outside the array throws the host's ArrayIndexOutOfBoundsException in this
            // stub, where a real Java VM throws that exception to the running Java code.
            return ((VmObject) array).elements[i];
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            int slot = f.method.slotOf(path);
            if (slot < 0) throw new IllegalArgumentException("no local " + path);
            return f.locals[slot];
        }
        String base = path.substring(0, dot), field = path.substring(dot + 1);
        if (f.method.slotOf(base) >= 0 || base.contains("[") || base.contains(".") && vm.find(base) == null) {
            Object owner = place(f, base).value;
            // A null or non-object owner gives IllegalArgumentException in this stub, where a real
            // Java VM throws NullPointerException to the running Java code.
            if (!(owner instanceof VmObject)) throw new IllegalArgumentException("not an object: " + base);
            VmObject o = (VmObject) owner;
            VmSlot s = o.fields.get(o.cls.findField(field));
            if (s == null) throw new IllegalArgumentException("no field " + path);
            return s;
        }
        VmClass c = vm.find(base);
        VmClass.Field fd = c == null ? null : c.findField(field);
        if (fd == null || !fd.isStatic) throw new IllegalArgumentException("no static field " + path);
        vm.load(c, this);
        return fd.staticSlot;
    }

    /** The value an action's argument stands for: a constant or Vm.ref(path). */
    Object value(Frame f, Object v) {
        if (v instanceof Vm.Ref) return place(f, ((Vm.Ref) v).path).value;
        return v;
    }

    void store(VmSlot slot, Object v) {
        slot.value = vm.convert(slot.type, v);
        if (session != null) session.written(this, slot);
    }

    void call(Frame f, String cls, String method, Object[] args) throws Throw {
        VmMethod m = vm.need(cls).findMethod(method);
        if (m == null || m.params != args.length) throw new IllegalArgumentException("no method " + cls + "." + method);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = value(f, args[i]);
        run(m, values, false);
    }

    void raise(VmClass cls) throws Throw {
        VmObject e = vm.instantiate(cls, this);
        if (session != null) session.thrown(this, cls);
        throw new Throw(e);
    }
}
