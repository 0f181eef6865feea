/*
 * Runs client calls under the attached debugger and checks how it handles them. It covers which
 * connections it picks up and drops, how conditions, hit counts, the enabled flag and temporary
 * breakpoints decide where a call stops, and which events the listeners hear. It also checks how
 * go and the steps move a stopped call, what the position and stack report, and that destroy
 * releases a stopped connection. Most tests get a connection id through runTo or client, wait with
 * await for an event on that id, and read the place with pos() as key id:line.
 */
package com.sybase.asa.debugger;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.Client;

/** Connections, breakpoints, events, execution, position, shut down. */
public class ExecutionTest extends DebugTestBase {

    @Test
    public void connectionsArePickedUpAndDropped() throws Exception {
        // Both clients are opened before attach; only app is expected in the list, and the call on
        // internal must run through the breakpoint.
        Client internal = server.openClient("Sybase Central 1");
        c = server.openClient("app");
        id = c.id();
        attach();
        api.setBreakpoint(new BreakInfo(inner, 4));   // planted on connections picked up later too
        // The list is read only after event 193 has been heard with connection id 0.
        await(193, 0);
        DBConnectionInfo[] info = api.getDBConnectionInfo();
        assertEquals(1, info.length);
        assertEquals(id, info[0].getId());
        assertEquals("app", info[0].getName());
        internal.call("outer_p", 1);
        assertTrue("the released connection was stopped", internal.await(10000));
        c.call("outer_p", 1);
        await(192, id);
        assertEquals(inner + ":4", pos());
        c.close();
        // Closing the client gives event 194 and empties the list.
        await(194, id);
        assertEquals(0, api.getDBConnectionInfo().length);
    }

    @Test
    public void breakpointsWithConditionsCountsAndDisabled() throws Exception {
        attach();
        client("app");
        // The last two arguments are a hit count and an enabled flag: count 0 in both, and the
        // outer_p breakpoint has the flag false. hasBreakpointAt finds the conditional breakpoint
        // from a BreakInfo that carries only procedure and line.
        api.setBreakpoint(new BreakInfo(inner, 5, "b > 2", 0, true));
        api.setBreakpoint(new BreakInfo(outer, 7, null, 0, false));
        assertTrue(api.hasBreakpointAt(new BreakInfo(inner, 5)));
        assertEquals(2, api.getAllBreakpoints().length);
        c.call("outer_p", 1);              // inner_p(2) passes the condition, inner_p(3) stops
        await(192, id);
        assertEquals(inner + ":5", pos());
        assertEquals("3", api.evaluateExpression("b", id));
        api.go(id);                        // the disabled one does not stop
        assertTrue(c.await(10000));

        // clearBreakpoint also matches by procedure and line; the disabled outer_p breakpoint
        // stays.
        api.clearBreakpoint(new BreakInfo(inner, 5));
        assertFalse(api.hasBreakpointAt(new BreakInfo(inner, 5)));
        assertEquals(1, api.getAllBreakpoints().length);
        api.setBreakpoint(new BreakInfo(inner, 4, null, 2, true));
        c.call("outer_p", 1);              // the second hit stops
        await(192, id);
        assertEquals("3", api.evaluateExpression("b", id));
        api.go(id);
        assertTrue(c.await(10000));

        // With all breakpoints cleared the call runs to its end without an error.
        api.clearBreakpoints();
        assertEquals(0, api.getAllBreakpoints().length);
        c.call("outer_p", 1);
        assertTrue(c.await(10000));
        assertNull(c.lastError());
    }

    @Test
    public void temporaryBreakpointAndBadCondition() throws Exception {
        attach();
        client("app");
        api.setBreakpoint(new BreakInfo(outer, 7, "nosuch > 1", 0, true));
        // DebugPositionInfo carries the connection id, the key id and the line.
        api.setTemporaryBreakpoint(new DebugPositionInfo(id, inner, 0));
        c.call("outer_p", 1);
        await(192, id);                    // line 0: the first line with code
        assertEquals(inner + ":4", pos());
        assertNull(api.getDebugBreakpointConditionException());
        api.go(id);
        await(192, id);                    // not again in the second inner_p call
        assertEquals(outer + ":7", pos());
        DebugBreakpointConditionException e = api.getDebugBreakpointConditionException();
        assertNotNull(e);
        assertEquals("nosuch > 1", e.getCondition());
        try {
            api.setTemporaryBreakpoint(new DebugPositionInfo(id, inner, 3));
            fail("a breakpoint on a comment line was set");
        } catch (DebugException x) {
            assertEquals(Util.rs("ErrorBreakNotSet"), x.getMessage());
        }
        api.go(id);
        assertTrue(c.await(10000));
    }

    @Test
    public void listenersHearInterruptStepCancelAndEnd() throws Exception {
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // A second listener that must stop hearing once it is removed, while the base class's
        // listener keeps hearing.
        DebuggerListener other = (event, conn) -> heard.add(event);
        attach().addDebuggerListener(other);
        client("app");
        api.interrupt(true, id);
        c.call("outer_p", 1);
        await(198, id);
        assertEquals(outer + ":3", pos());
        api.stepOver(id);
        await(195, id);
        assertEquals(outer + ":4", pos());
        assertTrue(heard.contains(198));
        api.removeDebuggerListener(other);
        // Cancelling gives event 199 and lets the call end, and closing gives 194; the removed
        // listener hears neither.
        c.cancel();
        await(199, id);
        assertTrue(c.await(10000));
        c.close();
        await(194, id);
        assertFalse(heard.contains(199) || heard.contains(194));
    }

    @Test
    public void goAndStepIntoOverAndOut() throws Exception {
        runTo(outer, 5, 1);
        api.stepInto(id);
        await(195, id);
        assertEquals(inner + ":4", pos());
        api.stepOver(id);
        await(195, id);
        assertEquals(inner + ":5", pos());
        api.stepOut(id);
        await(195, id);
        assertEquals(outer + ":6", pos());
        api.go(id);
        assertTrue(c.await(10000));
    }

    @Test
    public void breakpointOnTheFirstStatementStopsTheFirstCall() throws Exception {
        runTo(outer, 3, 1);                // planted through an interrupt stop on that same line
        assertEquals(outer + ":3", pos());
        api.go(id);
        assertTrue(c.await(10000));
    }

    @Test
    public void positionAndStackFrames() throws Exception {
        runTo(inner, 5, 1);
        assertEquals(inner + ":5", pos());
        assertEquals(id, api.getDebugPosition(id).getConnectionId());
        assertEquals("inner_p (DBA)", api.getCurrentProcedureName(id));
        assertEquals("5", api.getCurrentLine(id));
        assertTrue(api.atBreakpoint(id));
        assertEquals(192, api.getEventIdBeingProcessed(id));
        assertEquals(2, api.getCurrentStackSize(id));
        assertEquals(0, api.getCurrentStackPosition(id));
        assertEquals("b", api.getLocalVariableName(0, id));
        assertTrue(api.setStackPosition(1, id));
        assertEquals(1, api.getCurrentStackPosition(id));
        assertEquals(outer + ":5", pos());
        assertEquals("outer_p (DBA)", api.getCurrentProcedureName(id));
        assertEquals("a", api.getLocalVariableName(0, id));
        assertFalse(api.setStackPosition(2, id));
    }

    @Test
    public void destroyLetsStoppedConnectionsGoOn() throws Exception {
        runTo(inner, 5, 1);
        destroyApi();
        assertTrue(c.await(10000));
        assertNull(c.lastError());
        c.call("outer_p", 1);              // no breakpoints, no debugger: runs through
        assertTrue(c.await(10000));
    }
}
