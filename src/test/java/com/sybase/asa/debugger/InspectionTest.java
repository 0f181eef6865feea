/*
 * Inspects a stopped SQL call: reading and setting locals, globals and trigger row columns,
 * evaluating expressions in the selected frame, and running probe queries. It also checks the list
 * of Java exceptions to break on and request logging being turned on and off. Each test stops the
 * call through runTo, or attaches and opens a client itself, then reads through api by connection
 * id.
 */
package com.sybase.asa.debugger;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Variables, expressions, probe queries, exceptions to break on, request logging. */
public class InspectionTest extends DebugTestBase {

    @Test
    public void localsGlobalsAndTriggerRows() throws Exception {
        long trg = server.addTrigger("DBA", "orders", "trg", CatalogTest.TRIGGER);
        runTo(inner, 5, 1);
        assertEquals(2, api.getLocalsCount(id));
        assertEquals("y", api.getLocalVariableName(1, id));
        assertEquals("INT", api.getLocalVariableType(1, id));
        assertEquals("20", api.getLocalVariableValue(1, id));
        // Setting y to 7 succeeds, a value that is not an INT returns false, and an SQL INT local
        // has JNI handle 0.
        assertTrue(api.setLocalVariableValue(1, "7", id));
        assertEquals("7", api.getLocalVariableValue(1, id));
        assertFalse(api.setLocalVariableValue(1, "seven", id));
        assertEquals(0, api.getLocalVariableJNIHandle(1, id));
        // In outer_p's frame the locals are a, x and s; s is declared VARCHAR(20) and never set,
        // so its value is null.
        api.setStackPosition(1, id);
        assertEquals("VARCHAR(20)", api.getLocalVariableType(2, id));
        assertNull(api.getLocalVariableValue(2, id));
        assertTrue(Arrays.asList(api.getGlobalVariableNames(id)).contains("@@spid"));
        // @@spid reads as the connection's own id.
        assertEquals(String.valueOf(id), api.getGlobalVariableValue("@@spid", id));

        api.clearBreakpoints();
        api.setBreakpoint(new BreakInfo(trg, 6));
        api.go(id);
        assertTrue(c.await(10000));
        c.fire("trg", new String[] { "id", "qty" }, new Object[] { 1, 5 }, new Object[] { 1, 8 });
        await(192, id);
        // o is row variable 0 and n is row variable 1; column 1 of n is qty.
        assertEquals(2, api.getTriggerRowVariableCount(id));
        assertEquals("o", api.getTriggerRowVariableName(0, id));
        assertEquals("n", api.getTriggerRowVariableName(1, id));
        assertEquals("qty", api.getTriggerRowVariableColumnName(1, 1, id));
        assertEquals("8", api.getTriggerRowVariableColumnValue(1, 1, id));
        // After n.qty is set to 9, n.qty - o.qty gives 9 - 5 = 4, and a non-numeric value is
        // refused. Local 0 is d, declared from the rows before the change: 8 - 5 = 3.
        assertTrue(api.setTriggerRowVariableColumnValue(1, 1, "9", id));
        assertEquals("4", api.evaluateExpression("n.qty - o.qty", id));
        assertFalse(api.setTriggerRowVariableColumnValue(1, 1, "nine", id));
        assertEquals("3", api.getLocalVariableValue(0, id));
    }

    @Test
    public void expressionsInTheSelectedFrame() throws Exception {
        runTo(inner, 5, 1);
        // With b = 2 and y = 20, 2 * 2 + 1 is 5 and the IF takes the big branch.
        assertEquals("5", api.evaluateExpression("b * 2 + 1", id));
        assertEquals("big", api.evaluateExpression("IF y > 10 AND NOT b = 0 THEN 'big' ELSE 'small' ENDIF", id));
        assertEquals("20", api.evaluateSourceExpression("y", id));
        // An unknown name gives null from evaluateSourceExpression, and NULL + 1 gives null.
        assertNull(api.evaluateSourceExpression("nosuch", id));
        assertNull(api.evaluateExpression("NULL + 1", id));
        api.setStackPosition(1, id);
        // In outer_p's frame x = a + 1 = 2.
        assertEquals("2", api.evaluateExpression("x", id));
        assertTrue(api.evaluateExpression("y", id).contains("y"));   // an error text: y is not outer_p's
    }

    @Test
    public void probeQueriesAndLastError() throws Exception {
        server.addProcedure("DBA", "broken_p", "CREATE PROCEDURE DBA.broken_p()\nBEGIN\n  SET nosuch = 1;\nEND");
        runTo(inner, 5, 1);
        // Column names follow the text: the alias yy and the unaliased b + 1. The single row holds
        // y = 20 and b + 1 = 3, so the second fetch returns false.
        assertTrue(api.evaluateQuery("SELECT y AS yy, b + 1", id));
        assertEquals(2, api.getColumnCountForLastQuery(id));
        assertTrue(api.fetchRowForLastQuery(id));
        assertEquals("yy", api.getColumnNameForLastQuery(0, id));
        assertEquals("b + 1", api.getColumnNameForLastQuery(1, id));
        assertEquals("20", api.getColumnValueForLastQuery(0, id));
        assertEquals("3", api.getColumnValueForLastQuery(1, id));
        assertFalse(api.fetchRowForLastQuery(id));
        // The 300-character value comes back as 255 characters through getColumnValueForLastQuery
        // and whole through getColumnLongValueForLastQuery.
        String longText = "x".repeat(300);
        assertTrue(api.evaluateQuery("SELECT '" + longText + "'", id));
        assertEquals(255, api.getColumnValueForLastQuery(0, id).length());
        assertEquals(longText, api.getColumnLongValueForLastQuery(0, id));
        // A failing query returns false, and its error text names the unknown column.
        assertFalse(api.evaluateQuery("SELECT nosuch", id));
        assertTrue(api.getErrorForLastQuery(id).contains("nosuch"));

        api.clearBreakpoints();
        api.go(id);
        assertTrue(c.await(10000));
        // broken_p fails with no breakpoint set, and the connection's last error still holds the
        // unknown name.
        c.call("broken_p");
        assertTrue(c.await(10000));
        assertTrue(api.getLastErrorForConnection(id).contains("nosuch"));
    }

    @Test
    public void exceptionsToBreakOn() throws Exception {
        attach();
        client("app");
        String cls = "java.lang.ArithmeticException";
        // Adding a class already in the list, or removing one that is not in it, throws with a
        // message naming the class.
        api.breakOnException(true, cls, id);
        assertArrayEquals(new String[] { cls }, api.getBreakOnExceptions(id));
        try {
            api.breakOnException(true, cls, id);
            fail("caught twice");
        } catch (DebugException e) {
            assertEquals(Util.Subst1(Util.rs("ErrorAlreadyCatching"), cls), e.getMessage());
        }
        api.breakOnException(false, cls, id);
        assertEquals(0, api.getBreakOnExceptions(id).length);
        try {
            api.breakOnException(false, cls, id);
            fail("released one not caught");
        } catch (DebugException e) {
            assertEquals(Util.Subst1(Util.rs("ErrorNotCatching"), cls), e.getMessage());
        }
    }

    @Test
    public void requestLoggingReachesTheServer() throws Exception {
        attach();
        client("app");
        assertFalse(api.isLoggingRequests());
        // While logging is on, the stop must put the request numbers asserted below into the
        // server's log.
        api.enableLoggingRequests(true);
        assertTrue(api.isLoggingRequests());
        api.setBreakpoint(new BreakInfo(inner, 5));
        c.call("outer_p", 1);
        await(192, id);
        assertTrue(server.requestLog().containsAll(Arrays.asList(140, 113, 102)));
        api.enableLoggingRequests(false);
        api.go(id);                        // planting sends the flag off
        await(192, id);
        // Once the off flag has gone out, a probe query adds nothing to the log.
        int logged = server.requestLog().size();
        api.evaluateQuery("SELECT 1", id);
        assertEquals(logged, server.requestLog().size());
    }
}
