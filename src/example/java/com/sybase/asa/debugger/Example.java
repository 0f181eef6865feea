/*
 * Runs one debugging session from start to finish against an in-process Server. It registers two
 * procedures, place_order and add_tax, where place_order calls add_tax, and attaches an API
 * through a JDBCConnection. It then drives a client call through a breakpoint, step into, step out
 * and go. A listener puts every debugger event number into the shared queue, and waitFor drains it
 * until the wanted number arrives, so every command is followed by a wait before show reads the
 * stopped connection's state.
 */
package com.sybase.asa.debugger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Client;
import standin.Server;

/**
 * Debugs a stored procedure that calls another, on the stand-in server (not the real
 * SQL Anywhere server): breakpoint, locals, an expression, step into and out, go, destroy.
 * Run with: mvn -q test-compile exec:java
 */
public class Example {
    /**
     * Filled by the listener's thread and drained by main; waitFor throws away any event other
     * than the one it is waiting for.
     */
    private static final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        Server server = new Server("demo_server", "demo");
        server.addProcedure("DBA", "add_tax", String.join("\n",
                "CREATE PROCEDURE DBA.add_tax(IN amount DECIMAL(10,2))",
                "BEGIN",
                "  DECLARE tax DECIMAL(10,2) = amount * 0.2;",
                "  DECLARE total DECIMAL(10,2) = amount + tax;",
                "END"));
        long order = server.addProcedure("DBA", "place_order", String.join("\n",
                "CREATE PROCEDURE DBA.place_order(IN qty INT, IN price DECIMAL(10,2))",
                "BEGIN",
                "  DECLARE amount DECIMAL(10,2) = qty * price;",
                "  DECLARE note VARCHAR(40);",
                "  CALL add_tax(amount);",
                "  SET note = 'placed';",
                "END"));

        API api = new API(new JDBCConnection(server.connect(), "example"));
        api.addDebuggerListener((event, connection) -> events.add(event));
        Client client = server.openClient("shop");
        // The loop below polls every 50 ms until the debugger lists a connection; without it, the
        // [0] index would fail on an empty array.
        int id = client.id();
        while (api.getDBConnectionInfo().length == 0) Thread.sleep(50);
        System.out.println("attached to connection " + id + " '" + api.getDBConnectionInfo()[0].getName() + "'");

        // Stopping at the CALL line, before add_tax runs, is what lets the following stepInto
        // enter add_tax.
        api.setBreakpoint(new BreakInfo(order, 5));
        client.call("place_order", 3, 2.5);
        waitFor(192, "breakpoint");
        show(api, id);
        // With qty 3 and price 2.5 this should print 3 * 2.5 + 1 = 8.5.
        System.out.println("  qty * price + 1 = " + api.evaluateExpression("qty * price + 1", id));

        // Step into and step out both end with event 195.
        api.stepInto(id);
        waitFor(195, "step into");
        show(api, id);

        api.stepOut(id);
        waitFor(195, "step out");
        show(api, id);

        api.go(id);
        // await collects the outcome of the call started above, once go lets it run on.
        System.out.println("call ended: " + client.await(10000) + ", last error: " + client.lastError());
        api.destroy();
        System.out.println("debugger destroyed");
        // exit ends the JVM even if threads started by the server or the listener are still alive.
        System.exit(0);
    }

    /**
     * Each poll waits at most 10 seconds, and events with other numbers are skipped.
     */
    private static void waitFor(int event, String what) throws InterruptedException {
        Integer e;
        do {
            e = events.poll(10, TimeUnit.SECONDS);
            if (e == null) throw new IllegalStateException("no " + what + " event");
        } while (e != event);
        System.out.println("event " + event + " (" + what + ")");
    }

    private static void show(API api, int id) throws DebugException {
        String[] source = api.getSource(api.getDebugPosition(id).getProcedureKeyId());
        // The line comes back as a string and counts from 1, hence source[line - 1] below.
        int line = Integer.parseInt(api.getCurrentLine(id));
        System.out.println("  at " + api.getCurrentProcedureName(id) + " line " + line + ": "
                + source[line - 1].trim() + "   (stack size " + api.getCurrentStackSize(id) + ")");
        // The count is fetched again on every pass, and each name, type and value is a separate
        // API call.
        for (int i = 0; i < api.getLocalsCount(id); i++) {
            System.out.println("    " + api.getLocalVariableName(i, id) + " " + api.getLocalVariableType(i, id)
                    + " = " + api.getLocalVariableValue(i, id));
        }
    }
}
