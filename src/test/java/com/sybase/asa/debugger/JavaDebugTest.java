/*
 * Drives SQL procedures that call into the server's Java VM and checks how the debugger moves
 * between SQL and Java. The constructor defines Calc and CalcError, and each line of Calc's
 * methods runs a small VM action. Each test adds an SQL procedure that calls Calc, attaches, sets
 * breakpoints by class id and line, and follows the events with until, which returns the events
 * heard on the way. Together the tests cover Java breakpoints, stepping, frames, locals, statics,
 * expressions, the JNI handle of an SQL local, exceptions to break on, watches and interrupts.
 */
package com.sybase.asa.debugger;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.Vm;
import standin.VmClass;

/** Java debugging and the JNI handle of a local: a connection that calls into the server's Java VM. */
public class JavaDebugTest extends DebugTestBase {
    static final long CALC = -1;   // the catalog id of Calc: class names sorted, -1, -2, ...

    public JavaDebugTest() {
        // Calc has instance field x = 7 and statics total, LIMIT, label and data. run(n, p) stores
        // n in t on 10, calls twice(t) on 12 and sets r on 13. twice stores v in w on 20 and w in
        // Calc.total on 21.
        VmClass calc = server.vm.defineClass("Calc", null, "Calc.java");
        server.vm.defineClass("CalcError", "java.lang.RuntimeException", "CalcError.java");
        calc.field("x", "int", false, false, 7).field("total", "int", true, false, 0)
                .field("LIMIT", "int", true, true, 10).field("label", "String", true, false, "calc")
                .field("data", "int[]", true, false, new int[] { 1, 2, 3 });
        calc.method("run").param("n", "int").param("p", "Calc").local("t", "int", 11, 14).local("r", "int", 13, 14)
                .line(10, Vm.store("t", Vm.ref("n")))
                .line(12, Vm.call("Calc", "twice", Vm.ref("t")))
                .line(13, Vm.store("r", 1))
                .line(14, null);
        calc.method("twice").param("v", "int").local("w", "int", 21, 22)
                .line(20, Vm.store("w", Vm.ref("v")))
                .line(21, Vm.store("Calc.total", Vm.ref("w")))
                .line(22, null);
        // risky calls fail on 30 and catches its RuntimeException, sets total to 42 on 32, spins
        // on 33 and 34, and throws CalcError on 36.
        calc.method("risky")
                .line(30, Vm.callCatching("java.lang.RuntimeException", "Calc", "fail"))
                .line(31, null)
                .line(32, Vm.store("Calc.total", 42))
                .line(33, Vm.busy(5000))
                .line(34, Vm.busy(5000))
                .line(35, null)
                .line(36, Vm.throwNew("CalcError"));
        calc.method("fail").line(40, Vm.throwNew("java.lang.RuntimeException"));
    }

    /** Waits for event on the connection; returns the events heard before it. */
    List<Integer> until(int event) throws InterruptedException {
        // Events on other connections, and other events on this one, are recorded. Each poll waits
        // only for what is left of the shared ten-second deadline.
        List<Integer> before = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        for (int[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e[0] == event && e[1] == id) return before;
            before.add(e[0]);
        }
        // Reached when poll times out and returns null; the message lists what was heard.
        throw new AssertionError("no event " + event + " after " + before);
    }

    String line() throws DebugException { return api.getCurrentLine(id); }

    /** The connection's API, as the package has it. */
    API conn() { return (API) ((IntegerHashtable) api.ConnectionSynchObject()).get(id); }

    @Test
    public void breakpointsStepsVariablesAndExpressions() throws Exception {
        long jp = server.addProcedure("DBA", "jp", String.join("\n", "CREATE PROCEDURE DBA.jp(IN a INT)", "BEGIN",
                "  DECLARE o Calc = NEW Calc();", "  CALL Calc.run(a, o);", "  SET a = a + 1;", "  CALL Calc.run(a, o);", "END"));
        attach();
        client("app");
        assertEquals(CALC, api.getClassInfo()[0].getId());
        api.setBreakpoint(new BreakInfo(jp, 4));
        api.setBreakpoint(new BreakInfo(jp, 5));
        api.setBreakpoint(new BreakInfo(CALC, 11));   // no code on 11: 10 and 12 are as close, the later wins
        api.setBreakpoint(new BreakInfo(CALC, 14));
        c.call("jp", 5);
        until(192);
        int handle = api.getLocalVariableJNIHandle(1, id);   // o holds a Java object
        assertNotEquals(0, handle);
        api.go(id);
        // Going on enters Java: event 196 comes first, then 1 at the breakpoint that was moved
        // from 11 to 12.
        until(196);
        until(1);
        assertTrue(api.atJavaBreakpoint(id));
        assertEquals("Calc", api.getCurrentJavaClassName(id));
        assertEquals(CALC + ":12", pos());
        assertEquals("12", line());
        assertEquals(1, api.getCurrentStackSize(id));

        DebugLocal[] locals = api.getJavaDebugLocals(id);
        assertEquals("t", locals[2].GetName());
        assertTrue(api.isJavaDebugLocalInScope(id, locals[2]));
        assertFalse(api.isJavaDebugLocalInScope(id, locals[3]));
        assertEquals("int", api.getJavaDebugLocalType(id, locals[2]));
        assertEquals("5", api.getJavaDebugLocalValue(id, locals[2]));
        assertEquals("Calc", api.getJavaDebugLocalType(id, locals[1]));
        // Static names carry the class prefix and leave out LIMIT, the one field defined with the
        // second flag true; a String value is shown in quotes.
        assertEquals(Arrays.asList("Calc.total", "Calc.label", "Calc.data"), Arrays.asList(api.getStaticVariableNames(id)));
        assertEquals("\"calc\"", api.getStaticVariableValue("Calc.label", id));

        // p is the Calc built in jp, so p.x is 7; total is still 0 before twice runs, data[1] is
        // 2, the slice prints its elements in braces, and n is 5.
        assertEquals("7", api.evaluateExpression("p.x", id));
        assertEquals("0", api.evaluateExpression("Calc.total", id));
        assertEquals("2", api.evaluateExpression("Calc.data[1]", id));
        assertTrue(api.evaluateExpression("Calc.data[0..2]", id).endsWith("{[0] = 1; [1] = 2; [2] = 3; };"));
        assertEquals("true", api.evaluateExpression("n >= 5", id));
        try {
            api.evaluateExpression("nosuch", id);
            fail("an unknown name was evaluated");
        } catch (DebugException e) {
            assertEquals(Util.Subst1(Util.rs("ErrorUnknownName"), "nosuch"), e.getMessage());
        }
        // An unknown name gives null from getJavaDebugValue, whereas evaluateExpression throws for
        // it.
        assertNull(api.getJavaDebugValue(id, "nosuch"));
        DebugValue data = api.getJavaDebugValue(id, "Calc.data");
        assertEquals("[3] int", api.getJavaFieldType(id, (DebugClass) data.getDebugClass(), (DebugAddress) data.getAddr()));
        DebugValue x = api.getJavaDebugValue(id, "p.x");
        // Two lookups of p.x give addresses that a HashSet treats as equal.
        assertTrue(new HashSet<>(Arrays.asList(x.getAddr())).contains(api.getJavaDebugValue(id, "p.x").getAddr()));
        assertEquals("7", api.getJavaFieldValue(id, (DebugClass) x.getDebugClass(), (DebugAddress) x.getAddr()));
        // the SQL local's handle names the object the method got
        SybaseVMAPI j = (SybaseVMAPI) conn().getIJavaDebug();
        DebugValue o = j.ValueFromJNIHandle(handle);
        assertEquals(api.evaluateExpression("p", id), j.FieldValue((DebugClass) o.getDebugClass(), (DebugAddress) o.getAddr()));

        // stepInto from 12 enters twice at 20 with two Java frames, and frame 1 is run at 12.
        // stepOver then reaches 21, and stepOut returns to run at 13 with total = t = 5.
        api.stepInto(id);
        until(6);
        assertEquals(CALC + ":20", pos());
        assertEquals(2, api.getCurrentStackSize(id));
        assertTrue(api.setStackPosition(1, id));
        assertEquals(1, api.getCurrentStackPosition(id));
        assertEquals("12", line());
        api.setStackPosition(0, id);
        api.stepOver(id);
        until(6);
        assertEquals("21", line());
        api.stepOut(id);
        until(6);
        assertEquals(CALC + ":13", pos());
        assertEquals("5", api.evaluateExpression("Calc.total", id));

        api.go(id);
        until(1);
        assertEquals(CALC + ":14", pos());
        api.go(id);
        assertEquals(Arrays.asList(5, 197), until(192));   // Java ended: SQL debugging goes on
        assertFalse(api.atJavaBreakpoint(id));
        assertEquals(jp + ":5", pos());
        // planted breakpoints answer to the place they were set at: 11 is cleared, 14 set again
        api.clearBreakpoint(new BreakInfo(CALC, 11));
        api.setBreakpoint(new BreakInfo(CALC, 14));
        api.go(id);
        // Only the breakpoint on 14 stops the second run call, and only event 196 comes before it.
        assertEquals(Arrays.asList(196), until(1));
        assertEquals(CALC + ":14", pos());
        api.go(id);
        // The last go leaves Java with 197, and the call ends with no error.
        until(197);
        assertTrue(c.await(10000));
        assertNull(c.lastError());
    }

    @Test
    public void exceptionsWatchesAndInterrupts() throws Exception {
        server.addProcedure("DBA", "jq", "CREATE PROCEDURE DBA.jq()\nBEGIN\n  CALL Calc.risky();\nEND");
        attach();
        client("app");
        // Only CalcError is caught. The stop on 31 comes after fail's RuntimeException has been
        // caught inside risky.
        api.breakOnException(true, "CalcError", id);
        api.setBreakpoint(new BreakInfo(CALC, 31));
        c.call("jq");
        assertFalse(until(1).contains(3));   // fail(), called on 30, throws a RuntimeException: not caught, it passes
        assertEquals("31", line());

        SybaseVMAPI j = (SybaseVMAPI) conn().getIJavaDebug();
        conn().setWatch("total", j.evaluateBreakWriteExpression("Calc.total"), "Calc.total > 0", 0);
        assertEquals(Arrays.asList("total when Calc.total > 0"), j.ListWatchNames());
        // A class the VM does not have is refused with ErrorClassNotFound.
        try {
            j.setBreakOnException("NoSuchError");
            fail("an unknown class was caught");
        } catch (DebugException e) {
            assertEquals(Util.Subst1(Util.rs("ErrorClassNotFound"), "NoSuchError"), e.getMessage());
        }
        api.go(id);
        until(8);
        assertEquals("32", line());
        assertEquals("42", api.evaluateExpression("Calc.total", id));

        // The handler of the last event clears interrupts when it ends, so it must be finished
        // before the next go and the interrupt that follows it.
        settle();
        api.go(id);
        try {
            j.setBreakpoint(new DebugPosition(j, CALC, 35), null, 0, true);   // running: no current thread
            fail("a breakpoint was set with no current thread");
        } catch (DebugException e) {
            assertEquals(Util.rs("ErrorBreakNotSet"), e.getMessage());
        }
        conn().interruptJava(true);   // 33 spins until it is interrupted
        until(4);
        // Event 4 reports the interrupted stop at 33.
        assertEquals("33", line());

        settle();
        api.go(id);
        api.setBreakpoint(new BreakInfo(CALC, 35));   // while 34 spins: interrupts, plants, goes on
        // No other event on this connection comes before the stop at 35.
        assertEquals(Arrays.asList(), until(1));
        assertEquals("35", line());

        api.go(id);   // CalcError is thrown on 36: it is caught, the connection stops with 3
        until(3);
        assertEquals(CALC + ":36", pos());
        api.go(id);
        // Leaving Java gives 197, and the uncaught CalcError reaches the client as its last error.
        until(197);
        assertTrue(c.await(10000));
        assertTrue(c.lastError(), c.lastError().contains("CalcError"));
    }
}
