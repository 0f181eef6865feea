// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): the stand-in VM's
// classes, values and addresses, and the Java calls that the stand-in server runs.
package standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the Java VM inside the SQL Anywhere server (not the real product).
 *
 * <p>A model that tests fill through small calls, no bytecode:
 * <pre>
 *   VmClass c = vm.defineClass("Calc", null, "Calc.java");          // super null: java.lang.Object
 *   c.field("total", "int", true, false, 0);                         // name, type, static, final, initial
 *   c.method("run").param("n", "int").local("t", "int", 11, 12)     // scope: lines 11..12
 *    .line(10, Vm.store("t", Vm.ref("n")))                           // pcs 0, 4, 8, ... by line order
 *    .line(11, Vm.call("Calc", "helper", 3))
 *    .line(12, Vm.store("Calc.total", Vm.ref("t")))
 *    .line(13, Vm.throwNew("CalcError"))
 *    .line(14, Vm.busy(5000))                                        // spins until interrupted
 *    .line(15, null);                                                // a line that does nothing
 * </pre>
 * Places (store targets and Vm.ref): local "x", "x.f", "Cls.f", any followed by "[i]".
 * Actions: store, call, callCatching, throwNew, busy; null does nothing.
 * Values: constants (Boolean, Integer, Long, Double, String, null, int[], long[], double[],
 * String[], Object[]) and Vm.ref(place). Classes: the primitives boolean..double,
 * java.lang.Object, String, Throwable, Exception, RuntimeException; arrays as "T[]".
 */
public class Vm {
    static final String[] PRIMITIVES = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };
    static final int[] SIZES = { 1, 1, 2, 2, 4, 8, 4, 8 };
    private static final String[] CODES = { "Z", "B", "C", "S", "I", "J", "F", "D" };

    static final class Ref { final String path; Ref(String path) { this.path = path; } }

    // guarded by this
    private final Map<String, VmClass> classes = new HashMap<>();
    private final List<VmClass> byId = new ArrayList<>();
    private final Set<VmClass> loaded = new LinkedHashSet<>();
    private final Map<VmSlot, Long> addresses = new IdentityHashMap<>();
    private final Map<Long, VmSlot> slots = new HashMap<>();
    private final Map<Object, VmSlot> holders = new IdentityHashMap<>();
    private final List<VmObject> handles = new ArrayList<>();
    private int nextId = 1;

    public Vm() {
        for (int k = 0; k < 8; k++) add(PRIMITIVES[k], k, SIZES[k], null, null, "", false);
        VmClass object = add("java.lang.Object", 9, 4, null, null, "", false);
        add("java.lang.String", 10, 4, object, null, "", false);
        VmClass throwable = add("java.lang.Throwable", 9, 4, object, null, "", false);
        VmClass exception = add("java.lang.Exception", 9, 4, throwable, null, "", false);
        add("java.lang.RuntimeException", 9, 4, exception, null, "", false);
        for (VmClass c : byId) if (c.kind > 8) loaded.add(c);
    }

    // ---- the model ----

    /** Defines a user class (a sysjavaclass row); superName null means java.lang.Object. */
    public synchronized VmClass defineClass(String name, String superName, String fileName) {
        if (classes.containsKey(name)) throw new IllegalArgumentException("class " + name + " exists");
        return add(name, 9, 4, need(superName == null ? "java.lang.Object" : superName), null, fileName, true);
    }

    /** A line's action: stores a value (a constant or ref(place)) into a place. */
    public static VmAction store(String place, Object value) {
        return (t, f) -> t.store(t.place(f, place), t.value(f, value));
    }

    /** A line's action: calls the static method cls.method(args). */
    public static VmAction call(String cls, String method, Object... args) {
        return (t, f) -> t.call(f, cls, method, args);
    }

    /** As call, and an exception of class exceptionClass (or a subclass) coming out of it is caught. */
    public static VmAction callCatching(String exceptionClass, String cls, String method, Object... args) {
        return (t, f) -> {
            try {
                t.call(f, cls, method, args);
            } catch (VmThread.Throw e) {
                if (!e.exception.cls.isA(t.vm.need(exceptionClass))) throw e;
            }
        };
    }

    /** A line's action: throws a new exception of the class. */
    public static VmAction throwNew(String exceptionClass) {
        return (t, f) -> t.raise(t.vm.need(exceptionClass));
    }

    /** A line's action: a loop that spins on its line until an interrupt stops the thread there (4);
     *  at most maxMillis (no time at all when not debugged). */
    public static VmAction busy(long maxMillis) {
        return (t, f) -> { if (t.session != null) t.session.busy(t, f, maxMillis); };
    }

    /** The value held by a place, as an action's value. */
    public static Object ref(String place) { return new Ref(place); }

    // ---- what the server calls ----

    /** Sorted names of the classes defined through the stand-in: the sysjavaclass rows. */
    public synchronized List<String> userClassNames() {
        List<String> names = new ArrayList<>();
        for (VmClass c : byId) if (c.user) names.add(c.name);
        names.sort(String.CASE_INSENSITIVE_ORDER);   // as the catalog orders class_name
        return names;
    }

    /** True when the VM holds class cls with a static method named method. */
    public synchronized boolean hasMethod(String cls, String method) {
        VmClass c = classes.get(cls);
        return c != null && c.findMethod(method) != null;
    }

    /** NEW cls(): a new object of a VM class, to be held in a SQL local. */
    public Object newObject(String cls) throws SQLException {
        VmClass c = find(cls);
        if (c == null || c.kind != 9) throw new SQLException("Class '" + cls + "' not found");
        return instantiate(c, null);
    }

    /** True when value is a VM object (a SQL local that holds a Java object). */
    public boolean isJavaObject(Object value) { return value instanceof VmObject; }

    /** The JNI handle of a VM object held by a SQL local. */
    public synchronized int jniHandle(Object javaObject) {
        int i = handles.indexOf(javaObject);
        if (i < 0) {
            handles.add((VmObject) javaObject);
            i = handles.size() - 1;
        }
        return i + 1;
    }

    /** A debug session for one client connection. */
    public VmSession newSession() { return new VmSession(this); }

    /**
     * Runs cls.method(args) on the calling thread (the client connection's thread).
     * When debugged, the session gets the class-load events, an initial stop, and so on,
     * and this call blocks while the thread is stopped. A Java exception comes back as
     * an SQLException with its message.
     */
    public void invoke(VmSession session, boolean debugged, String cls, String method, Object[] args) throws SQLException {
        VmClass c = find(cls);
        VmMethod m = c == null ? null : c.findMethod(method);
        if (m == null) throw new SQLException("Procedure '" + cls + "." + method + "' not found");
        if (args.length != m.params)
            throw new SQLException("Wrong number of parameters to function '" + cls + "." + method + "'");
        VmThread t = new VmThread(this, nextId(), Thread.currentThread().getName(), debugged ? session : null);
        if (debugged) {
            load(c, null);
            session.begin(t, loadedClasses());
        }
        try {
            t.run(m, args, true);
        } catch (VmThread.Throw e) {
            throw new SQLException("Unhandled Java exception: " + e.exception.cls.name, "40000");
        } catch (RuntimeException e) {
            throw new SQLException("Java error: " + e.getMessage(), "40000");
        } finally {
            if (debugged) session.end(t);
        }
    }

    /** Answers one DebugAPI request (the bytes that follow request 126). */
    public byte[] request(VmSession session, byte[] request) { return session.request(request); }

    // ---- inside the VM ----

    private VmClass add(String name, int kind, int size, VmClass sup, VmClass element, String file, boolean user) {
        VmClass c = new VmClass(this, byId.size() + 1, name, kind, size, sup, element, file, user);
        byId.add(c);
        classes.put(name, c);
        return c;
    }

    synchronized VmClass exact(String name) { return classes.get(name); }

    synchronized VmClass find(String name) {
        VmClass c = classes.get(name);
        return c != null || name.contains(".") ? c : classes.get("java.lang." + name);
    }

    VmClass need(String name) {
        VmClass c = find(name);
        if (c == null) throw new IllegalArgumentException("no class " + name);
        return c;
    }

    synchronized VmClass byId(int id) {
        if (id < 1 || id > byId.size()) throw new IllegalArgumentException("no class " + id);
        return byId.get(id - 1);
    }

    /** A class for a type name; "T[]" is the array class of T (named as Java names it, e.g. "[I"). */
    synchronized VmClass type(String name) {
        if (!name.endsWith("[]")) return need(name);
        VmClass e = type(name.substring(0, name.length() - 2));
        String code = e.kind < 8 ? CODES[e.kind] : e.kind == 8 ? e.name : "L" + e.name + ";";
        VmClass a = classes.get("[" + code);
        return a != null ? a : add("[" + code, 8, 4, need("java.lang.Object"), e, "", false);
    }

    synchronized int nextId() { return nextId++; }

    synchronized long procId(VmClass c) {
        return c.user ? -(userClassNames().indexOf(c.name) + 1) : 0;
    }

    /** Loads a class (and its supers) on first use; a debugged thread's session hears of it (7). */
    void load(VmClass c, VmThread t) {
        List<VmClass> fresh = new ArrayList<>();
        synchronized (this) {
            for (VmClass k = c; k != null; k = k.superClass)
                if (k.kind > 8 && loaded.add(k)) fresh.add(0, k);
        }
        if (t != null && t.session != null)
            for (VmClass k : fresh) t.session.classLoaded(k);
    }

    synchronized List<VmClass> loadedClasses() { return new ArrayList<>(loaded); }

    VmObject instantiate(VmClass c, VmThread t) {
        load(c, t);
        VmObject o = new VmObject(c, null);
        for (VmClass k = c; k != null; k = k.superClass)
            for (VmClass.Field f : k.fields)
                if (!f.isStatic) o.fields.put(f, slot(f.type, f.initial));
        return o;
    }

    VmSlot slot(VmClass type, Object initial) { return new VmSlot(type, convert(type, initial)); }

    synchronized long address(VmSlot s) {
        Long a = addresses.get(s);
        if (a == null) {
            a = (long) addresses.size() + 1;
            addresses.put(s, a);
            slots.put(a, s);
        }
        return a;
    }

    synchronized VmSlot slotAt(long address) {
        VmSlot s = slots.get(address);
        if (s == null) throw new IllegalArgumentException(address == 0 ? "null address" : "bad address " + address);
        return s;
    }

    /** The address of a slot holding an object (JNI_ADDRESS). */
    synchronized long holder(VmObject o) {
        VmSlot s = holders.get(o);
        if (s == null) holders.put(o, s = new VmSlot(o.cls, o));
        return address(s);
    }

    synchronized VmObject handle(int h) {
        if (h < 1 || h > handles.size()) throw new IllegalArgumentException("bad JNI handle " + h);
        return handles.get(h - 1);
    }

    /** A value as the type holds it: boxed primitives, String, VmObject or null. */
    Object convert(VmClass type, Object v) {
        if (v instanceof Character && type.kind != 2) v = (int) (Character) v;
        if (v instanceof Boolean && type.kind > 0 && type.kind < 8) v = (Boolean) v ? 1 : 0;
        if (v instanceof String && type.kind > 0 && type.kind < 8)
            v = type.kind == 2 && ((String) v).length() == 1 ? (Object) ((String) v).charAt(0) : Double.valueOf((String) v);
        switch (type.kind) {
            case 0: return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).doubleValue() != 0
                : v instanceof String ? Boolean.valueOf((String) v) : Boolean.FALSE;
            case 1: return v == null ? (byte) 0 : ((Number) v).byteValue();
            case 2: return v instanceof Character ? v : Character.valueOf((char) (v == null ? 0 : ((Number) v).intValue()));
            case 3: return v == null ? (short) 0 : ((Number) v).shortValue();
            case 4: return v == null ? 0 : ((Number) v).intValue();
            case 5: return v == null ? 0L : ((Number) v).longValue();
            case 6: return v == null ? 0f : ((Number) v).floatValue();
            case 7: return v == null ? 0d : ((Number) v).doubleValue();
            case 10: return v == null || v instanceof String ? v : String.valueOf(v);
            default:
                if (v == null || v instanceof String || v instanceof VmObject) return v;
                if (v.getClass().isArray()) return array(v);
                if (v instanceof Number) return v;   // a boxed number in an Object place
                throw new IllegalArgumentException("not a VM value: " + v);
        }
    }

    private VmObject array(Object javaArray) {
        Class<?> ct = javaArray.getClass().getComponentType();
        String el = ct.isPrimitive() ? ct.getName() : ct == String.class ? "java.lang.String" : "java.lang.Object";
        VmClass a = type(el + "[]");
        VmSlot[] elements = new VmSlot[java.lang.reflect.Array.getLength(javaArray)];
        for (int i = 0; i < elements.length; i++) elements[i] = slot(a.element, java.lang.reflect.Array.get(javaArray, i));
        return new VmObject(a, elements);
    }
}
