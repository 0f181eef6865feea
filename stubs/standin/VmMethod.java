// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): a method of the
// stand-in VM. Each line has one action (or none) and a pc: 0, 4, 8, ... in the order the lines are given.
package standin;

import java.util.ArrayList;
import java.util.List;

public class VmMethod {
    static final class Line {
        final int line;
        final VmAction action;

        Line(int line, VmAction action) { this.line = line; this.action = action; }
    }

    /** A parameter or local: its slot is its index; lines fromLine..toLine (0, 0: the whole method). */
    static final class Local {
        final String name;
        final VmClass type;
        final int fromLine, toLine;

        Local(String name, VmClass type, int fromLine, int toLine) {
            this.name = name;
            this.type = type;
            this.fromLine = fromLine;
            this.toLine = toLine;
        }
    }

    final VmClass owner;
    final String name;
    int params;
    final List<Line> lines = new ArrayList<>();
    final List<Local> locals = new ArrayList<>();

    VmMethod(VmClass owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** A parameter, in scope in the whole method. */
    public VmMethod param(String name, String type) {
        locals.add(params++, new Local(name, owner.vm.type(type), 0, 0));
        return this;
    }

    /** A local, in scope on the lines fromLine..toLine. */
    public VmMethod local(String name, String type, int fromLine, int toLine) {
        locals.add(new Local(name, owner.vm.type(type), fromLine, toLine));
        return this;
    }

    /** A line with code; action null does nothing. */
    public VmMethod line(int line, VmAction action) {
        lines.add(new Line(line, action));
        return this;
    }

    int index() { return owner.methods.indexOf(this); }

    int slotOf(String local) {
        for (int i = 0; i < locals.size(); i++) if (locals.get(i).name.equals(local)) return i;
        return -1;
    }

    /** {start pc, length} of a local's scope. */
    int[] scope(Local l) {
        int end = lines.size() * 4;
        if (l.fromLine == 0 && l.toLine == 0) return new int[] { 0, end };
        int start = end, last = -4;
        for (int i = 0; i < lines.size(); i++) {
            int line = lines.get(i).line;
            if (line >= l.fromLine && i * 4 < start) start = i * 4;
            if (line <= l.toLine) last = i * 4;
        }
        return new int[] { start, Math.max(0, last + 4 - start) };
    }
}
