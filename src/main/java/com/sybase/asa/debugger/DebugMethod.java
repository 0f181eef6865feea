package com.sybase.asa.debugger;

/**
 * A method of a DebugClass: its lines and locals; breakpoints are set at its pcs.
 */
public class DebugMethod
{
    private DebugClass _cls;
    private int _index;
    private String _name;
    private DebugLineNumber[] _lines;
    private DebugLocal[] _locals;

    DebugMethod(DebugClass cls, int index, String name, DebugLineNumber[] lines, DebugLocal[] locals)
    {
        _cls = cls;
        _index = index;
        _name = name;
        _lines = lines;
        _locals = locals;
    }

    public String GetName()
    {
        return _name;
    }

    // the first line of the method, 0 without code
    public int GetLineNumber()
    {
        return _lines.length == 0 ? 0 : _lines[0].GetLine();
    }

    DebugLineNumber[] GetLines()
    {
        return _lines;
    }

    public DebugLocal[] GetLocals()
    {
        return _locals;
    }

    public void BreakSet(int pc) throws DebugException
    {
        _cls.GetDebugger().Call(DebugAPI.BREAK_SET, _cls.GetId(), _index, (short) pc);
    }

    public void BreakClear(int pc) throws DebugException
    {
        _cls.GetDebugger().Call(DebugAPI.BREAK_CLEAR, _cls.GetId(), _index, (short) pc);
    }
}
