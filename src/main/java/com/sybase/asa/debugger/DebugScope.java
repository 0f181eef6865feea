package com.sybase.asa.debugger;

/**
 * The pcs where a local variable is live.
 */
public class DebugScope
{
    private short _start;
    private short _length;

    DebugScope(short start, short length)
    {
        _start = start;
        _length = length;
    }

    public boolean Contains(short pc)
    {
        return pc >= _start && pc < _start + _length;
    }
}
