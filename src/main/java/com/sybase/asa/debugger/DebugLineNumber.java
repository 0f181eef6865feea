package com.sybase.asa.debugger;

/**
 * A line with code: its number, the pc where its code starts, and the method it is in.
 */
public class DebugLineNumber
{
    private int _line;
    private short _pc;
    private int _methodIndex;

    DebugLineNumber(int line, short pc, int methodIndex)
    {
        _line = line;
        _pc = pc;
        _methodIndex = methodIndex;
    }

    public int GetLine()
    {
        return _line;
    }

    public int GetPC()
    {
        return _pc;
    }

    public int GetMethodIndex()
    {
        return _methodIndex;
    }
}
