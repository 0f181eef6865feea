/*
 * Shows variable-tree nodes as text rows in an AWT list, one row per node, with a state marker,
 * depth indentation, name and value. Callers wrap a refresh in StartUpdate, a series of Add calls
 * and then EndUpdate, which hides the list while it is rebuilt and then restores the selection by
 * index.
 */
package com.sybase.asa.debugger;

import java.awt.List;

/**
 * Derived from {@link java.awt.List}.
 */
public class VarAwtList extends List implements IVarList {

	int _selection;
	SybaseVMAPI _debugger;

	public VarAwtList(SybaseVMAPI debugger) {
		super();
		_debugger = debugger;
	}

	public int Selected() {
		return getSelectedIndex();
	}

	public void Add(IVarTreeNode node) throws DebugException {

		String name = Gadget(node.GetState()) + Indent(node.GetDepth())
			+ node.GetShortName() + "   ";
		int length = name.length();
		String filler;
		if (length < 20) {
			filler = "                    ".substring(0, 20 - length);
		} else {
			// Names shorter than 20 characters are padded to column 20; longer ones are padded to
			// the next multiple of 10. For example, 23 becomes 30, and exactly 30 gets 10 spaces
			// and becomes 40.
			filler = "          ".substring(0, 10 - (length % 10));
		}
		add(name + filler + node.GetValue(_debugger));
	}

	public void StartUpdate() {
		_selection = getSelectedIndex();
		setVisible(false);
		removeAll();
	}

	public void EndUpdate() {
		setVisible(true);

		// Clamps the saved index when the new list is shorter; -1 means nothing was selected or
		// the list is now empty.
		if (_selection >= getItemCount()) {
			_selection = getItemCount() - 1;
		}

		if (_selection == -1) {
			return;
		}

		select(_selection);
	}

	public void CurrentlyUpdating(int count) {
	}

	String Gadget(int type) {
		switch (type) {
		case 1:
			return " - ";
		case 2:
			return " + ";
		default:
			return "   ";
		}
	}

	String Indent(int depth) {
		String spaces = "";

		// Adds two spaces per depth level; zero or negative depth gives no indent.
		while (--depth >= 0) {
			spaces += "  ";
		}

		return spaces;
	}
}
