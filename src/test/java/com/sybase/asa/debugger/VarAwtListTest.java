/*
 * Checks that VarAwtList turns variable tree nodes into text rows, and keeps a valid selection
 * when its rows are rebuilt between StartUpdate and EndUpdate.
 */
package com.sybase.asa.debugger;

import static org.junit.Assert.*;

import org.junit.Test;

// needs a display: run under xvfb-run
public class VarAwtListTest {

    /**
     * Builds a node with fixed answers; GetValue ignores its debugger argument, so the list can
     * run without one.
     */
    static IVarTreeNode node(int state, int depth, String name, String value) {
        return new IVarTreeNode() {
            public int GetState() { return state; }
            public int GetDepth() { return depth; }
            public String GetShortName() { return name; }
            public String GetValue(SybaseVMAPI debugger) { return value; }
        };
    }

    @Test
    public void showsNodesInColumnsAndKeepsTheSelectionAcrossAnUpdate() throws Exception {
        VarAwtList list = new VarAwtList(null);
        list.Add(node(1, 0, "total", "5"));
        list.Add(node(0, 1, "count", "3"));
        list.Add(node(2, 0, "aVeryLongVariableName", "\"x\""));
        // A state-1 node gets a " - " marker, state 2 " + " and state 0 blanks; depth 1 adds two
        // more spaces of indent.
        assertEquals(" - total   " + "         " + "5", list.getItem(0));
        assertEquals("     count   " + "       " + "3", list.getItem(1));
        assertEquals(" + aVeryLongVariableName   " + "   " + "\"x\"", list.getItem(2));

        list.select(2);
        // StartUpdate empties the list at once, before the new rows are added.
        list.StartUpdate();
        assertEquals(0, list.getItemCount());
        list.Add(node(0, 0, "a", "1"));
        list.Add(node(0, 0, "b", "2"));
        list.EndUpdate();
        // the old selection is past the end: the last row is selected
        assertEquals(1, list.Selected());
    }
}
