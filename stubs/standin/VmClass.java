// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): a class of the
// stand-in VM, with its fields and methods, filled through small calls (no bytecode).
package standin;

import java.util.ArrayList;
import java.util.List;

public class VmClass {
    /** A field declared by a class; a static one holds its value here. */
    static final class Field {
        final VmClass owner;
        final String name;
        final VmClass type;
        final boolean isStatic, isFinal;
        final Object initial;
        final VmSlot staticSlot;

        Field(VmClass owner, String name, VmClass type, boolean isStatic, boolean isFinal, Object initial) {
            this.owner = owner;
            this.name = name;
            this.type = type;
            this.isStatic = isStatic;
            this.isFinal = isFinal;
            this.initial = initial;
            staticSlot = isStatic ? owner.vm.slot(type, initial) : null;
        }
    }

    final Vm vm;
    final int id;
    final String name;
    final int kind;             // as IDebugClass.Classify: 0-7 primitives, 8 array, 9 object, 10 string
    final int size;
    final VmClass superClass, element;
    final String fileName;
    final boolean user;
    final List<Field> fields = new ArrayList<>();
    final List<VmMethod> methods = new ArrayList<>();

    VmClass(Vm vm, int id, String name, int kind, int size, VmClass superClass, VmClass element, String fileName, boolean user) {
        this.vm = vm;
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.size = size;
        this.superClass = superClass;
        this.element = element;
        this.fileName = fileName;
        this.user = user;
    }

    /** Declares a field; type is a class name ("int", "String", "int[]", "Point"); initial is a constant. */
    public VmClass field(String name, String type, boolean isStatic, boolean isFinal, Object initial) {
        synchronized (vm) {
            fields.add(new Field(this, name, vm.type(type), isStatic, isFinal, initial));
        }
        return this;
    }

    /** Declares a method (static), to be filled with params, lines and locals. */
    public VmMethod method(String name) {
        VmMethod m = new VmMethod(this, name);
        synchronized (vm) { methods.add(m); }
        return m;
    }

    VmMethod findMethod(String name) {
        for (VmClass c = this; c != null; c = c.superClass)
            for (VmMethod m : c.methods) if (m.name.equals(name)) return m;
        return null;
    }

    Field findField(String name) {
        for (VmClass c = this; c != null; c = c.superClass)
            for (Field f : c.fields) if (f.name.equals(name)) return f;
        return null;
    }

    boolean isA(VmClass other) {
        for (VmClass c = this; c != null; c = c.superClass) if (c == other) return true;
        return false;
    }

    @Override
    public String toString() { return name; }
}
