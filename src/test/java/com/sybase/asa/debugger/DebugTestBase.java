package com.sybase.asa.debugger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;

import standin.Client;
import standin.Server;

/** Shared set-up: a stand-in server with two procedures, the debugger attached through API. */
abstract class DebugTestBase {
    static final String OUTER = String.join("\n",
            "CREATE PROCEDURE DBA.outer_p(IN a INT)",
            "BEGIN",
            "  DECLARE x INT = a + 1;",
            "  DECLARE s VARCHAR(20);",
            "  CALL inner_p(x);",
            "  CALL inner_p(x + 1);",
            "  SET x = x * 2;",
            "END");
    static final String INNER = String.join("\n",
            "CREATE PROCEDURE DBA.inner_p(IN b INT)",
            "BEGIN",
            "  -- ten times b",
            "  DECLARE y INT = b * 10;",
            "  SET y = y + 1;",
            "END");
    /**
     * Counts instances so that every test gets a server and database with a name of its own.
     */
    private static int seq;

    final Server server;
    final long outer, inner;
    API api;
    Client c;
    int id;
    final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();

    DebugTestBase() {
        seq++;
        server = new Server(getClass().getSimpleName() + seq, "db" + seq);
        outer = server.addProcedure("DBA", "outer_p", OUTER);
        inner = server.addProcedure("DBA", "inner_p", INNER);
    }

    API attach() throws DebugException {
        api = new API(new JDBCConnection(server.connect(), "test"));
        // Every event is queued; await and until pick out the ones they want.
        api.addDebuggerListener((event, conn) -> events.add(new int[] { event, conn }));
        return api;
    }

    /** Opens a client connection and waits until the debugger lists it. */
    Client client(String name) throws Exception {
        c = server.openClient(name);
        id = c.id();
        long end = System.currentTimeMillis() + 10000;
        while (!listed(id)) {
            assertTrue("connection not picked up", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return c;
    }

    boolean listed(int conn) throws DebugException {
        for (DBConnectionInfo i : api.getDBConnectionInfo()) if (i.getId() == conn) return true;
        return false;
    }

    /** Waits for the listeners to hear event on connection conn; other events are passed over. */
    void await(int event, int conn) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The remaining time shrinks on each pass. Once it is spent, poll returns null and the
            // assertion fails.
            int[] e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no event " + event, e);
            if (e[0] == event && e[1] == conn) return;
        }
    }

    /** Attaches, sets a breakpoint, calls outer_p(a) and waits until it stops there. */
    void runTo(long proc, int line, int a) throws Exception {
        attach();
        client("app");
        api.setBreakpoint(new BreakInfo(proc, line));
        // outer_p(1) calls inner_p(2) and then inner_p(3).
        c.call("outer_p", a);
        await(192, id);
    }

    String pos() throws DebugException {
        DebugPositionInfo p = api.getDebugPosition(id);
        return p.getProcedureKeyId() + ":" + p.getLine();
    }

    /** Lets the AWT thread finish the event it is handling (it clears interrupts at its end). */
    void settle() throws Exception {
        EventQueue.invokeAndWait(() -> { });
    }

    /** destroy() races with the event being handled: let it finish first. */
    void destroyApi() throws Exception {
        settle();
        api.destroy();
        api = null;
    }

    @After
    public void destroy() throws Exception {
        // destroyApi sets api to null, so an API a test already destroyed is not destroyed twice.
        if (api != null) destroyApi();
    }
}
