/*
 * Checks what an attached API reads from the database with no client connection open. It covers
 * the refusals when attaching, the catalog of procedures, triggers, events and Java classes with
 * their ids and display names, and procedure sources and breakable lines. Each test starts from
 * the DebugTestBase server, which already holds outer_p and inner_p. It adds its own objects
 * before attach() and then queries api.
 */
package com.sybase.asa.debugger;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.Server;

/** Attaching, the catalog and sources (no client connection needed). */
public class CatalogTest extends DebugTestBase {
    static final String TRIGGER = String.join("\n",
            "CREATE TRIGGER trg AFTER UPDATE ON orders",
            "REFERENCING OLD AS o NEW AS n",
            "FOR EACH ROW",
            "BEGIN",
            "  DECLARE d INT = n.qty - o.qty;",
            "  SET d = d + 0;",
            "END");
    /**
     * The blank third line must survive getSource, which returns the lines as split on newlines.
     */
    static final String EVENT = "BEGIN\n  DECLARE k INT = 1;\n\n  SET k = 2;\nEND";

    /** The refusal comes first: its text must not depend on an API having been made before. */
    @Test
    public void attachChecksTheDebuggerVersion() throws Exception {
        // A separate Server with its own name and database that reports debugger version 401; the
        // expected message is built from 5.0 and 4.1.
        Server old = new Server("old" + server.hashCode(), "olddb");
        old.debuggerVersion = 401;
        try {
            new API(new JDBCConnection(old.connect(), "test"));
            fail("a version 4 debugger was accepted");
        } catch (DebugException e) {
            assertEquals(Util.Subst2(Util.rs("ErrorWrongEngineVersion"), "5.0", "4.1"), e.getMessage());
        }
        // Once a good attach holds the database, a second API on it is refused, and the refused
        // attempt leaves no connection listed.
        attach();
        try {
            new API(new JDBCConnection(server.connect(), "test"));
            fail("a second debugger attached to the same database");
        } catch (DebugException e) {
            assertEquals(Util.rs("ErrorAlreadyDebugging"), e.getMessage());
        }
        assertEquals(0, api.getDBConnectionInfo().length);
    }

    @Test
    public void catalogListsProceduresTriggersEventsAndClasses() throws Exception {
        server.addProcedure("SYS", "sys_p", INNER);
        server.addProcedure("dbo", "dbo_hidden", INNER);
        server.addProcedure("dbo", "dbo_shown", INNER);
        // dbo_hidden and dbo_trg are excluded, and the SYS procedure is absent from the expected
        // list without being excluded.
        server.exclude("dbo_hidden", 'P');
        long t = server.addTrigger("DBA", "orders", "trg", TRIGGER);
        server.addTrigger("dbo", "orders", "dbo_trg", TRIGGER);
        server.exclude("dbo_trg", 'T');
        long e = server.addEvent("DBA", "nightly", EVENT);
        server.vm.defineClass("Calc", null, "Calc.java");
        server.vm.defineClass("Alpha", null, "Alpha.java");
        attach();
        List<String> names = new ArrayList<>();
        for (ProcedureInfo p : api.getProcedureInfo()) names.add(p.getDisplayName());
        // Procedures come first in name order with their owner in brackets, then the trigger with
        // owner.table, then the event by its bare name; classes are not in this list.
        assertEquals(Arrays.asList("dbo_shown (dbo)", "inner_p (DBA)", "outer_p (DBA)", "trg (DBA.orders)",
                "nightly"), names);
        ProcedureInfo trg = api.getProcedureInfo()[3];
        assertEquals(t, trg.getId());
        assertEquals("orders", trg.getTable());
        // A trigger id has a positive high 32-bit half, and the event's high half is 0x7FFFFFFF.
        assertTrue(t >> 32 > 0);
        assertEquals(0x7FFFFFFF, api.getProcedureInfo()[4].getId() >> 32);
        assertEquals("outer_p (DBA)", api.getProcedureName(outer));
        assertEquals(inner, api.getProcedureKeyId("inner_p (DBA)"));
        assertEquals(e, api.getProcedureKeyId("nightly"));
        ClassInfo[] classes = api.getClassInfo();
        assertEquals(2, classes.length);
        assertEquals("Alpha", classes[0].getName());
        // Classes are sorted by name and get negative ids, Alpha -1 and Calc -2, and
        // getProcedureName and getProcedureKeyId map these ids too.
        assertEquals(-1, classes[0].getId());
        assertEquals("Calc", api.getProcedureName(-2));
        assertEquals(-2, api.getProcedureKeyId("Calc"));

        long late = server.addProcedure("DBA", "late_p", INNER);
        // A procedure added after attach is unknown, with key id 0, until refreshProcedureInfo
        // reads the catalog again.
        assertEquals(0, api.getProcedureKeyId("late_p (DBA)"));
        api.refreshProcedureInfo();
        assertEquals(late, api.getProcedureKeyId("late_p (DBA)"));

        // A server reporting product version 10.0.1.3415 lists no classes even though Calc is
        // defined in its VM; api10 is destroyed in finally because the @After method only destroys
        // api.
        Server v10 = new Server("v10" + server.hashCode(), "db10");
        v10.productVersion = "10.0.1.3415";
        v10.vm.defineClass("Calc", null, "Calc.java");
        API api10 = new API(new JDBCConnection(v10.connect(), "test"));
        try {
            assertEquals(0, api10.getClassInfo().length);
        } finally {
            api10.destroy();
        }
    }

    @Test
    public void sourcesAndBreakableLines() throws Exception {
        long t = server.addTrigger("DBA", "orders", "trg", TRIGGER);
        long e = server.addEvent("DBA", "nightly", EVENT);
        server.vm.defineClass("Calc", null, "Calc.java");
        attach();
        assertArrayEquals(OUTER.split("\n"), api.getSource(outer));
        assertArrayEquals(TRIGGER.split("\n"), api.getSource(t));
        assertArrayEquals(EVENT.split("\n"), api.getSource(e));
        assertArrayEquals(new int[] { 3, 4, 5, 6, 7 }, api.getProcedureLineNumbers(outer));
        assertNull(api.getProcedureLineNumbers(-1));
        Path dir = Files.createTempDirectory("src");
        Files.write(dir.resolve("Calc.java"), Arrays.asList("class Calc {", "  int n;", "}"));
        // For a class id, getSource reads the class's file, Calc.java, from the Java source path.
        api.setJavaSourcePath(dir.toString());
        assertEquals(dir.toString(), api.getJavaSourcePath());
        assertEquals("class Calc {", api.getSource(-1)[0]);
        assertEquals(3, api.getSource(-1).length);
        api.setJavaSourcePath(dir.resolve("Calc.java").toString());   // a .java entry: its folder
        assertEquals(3, api.getSource(-1).length);
    }
}
