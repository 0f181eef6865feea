package com.sybase.asa.debugger;

/**
 * A node of a variable tree, shown by VarAwtList.
 */
public interface IVarTreeNode
{
    // 0 = leaf, 1 = expanded, 2 = collapsed
    int GetState();

    int GetDepth();

    String GetShortName();

    String GetValue(SybaseVMAPI debugger) throws DebugException;
}
