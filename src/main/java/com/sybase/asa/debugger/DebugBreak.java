/*
 * A breakpoint at one source line of a class. The line record supplies the method index, line
 * number and program counter (PC). Set and Clear pass that PC to the owning method's BreakSet and
 * BreakClear. The condition and hit count come from DebugConditional.
 */
package com.sybase.asa.debugger;

public class DebugBreak extends DebugConditional implements IDebugDisplayText
{
    public DebugBreak(SybaseVMAPI debugger, DebugClass cls, DebugLineNumber line)
    {
        super(debugger);
        _cls = cls;
        _line = line;
    }

    private DebugMethod GetMethod() throws DebugException
    {
        DebugMethod methods[] = _cls.GetMethods();
        // The method is looked up again on every call, by the line's method index into the class's
        // method array.
        return methods[_line.GetMethodIndex()];
    }

    public DebugClass GetClass()
    {
        return _cls;
    }

    public DebugPosition GetPosition()
    {
        return new DebugPosition(_debugger, _cls.GetProcId(), _line.GetLine());
    }

    public int GetLine()
    {
        return _line.GetLine();
    }

    public int GetPC()
    {
        return _line.GetPC();
    }

    public String GetKey() throws DebugException
    {
        String key;
        // A break on the method's own first line is keyed like "Cls.run"; any other line is keyed
        // like "Cls:42".
        if(GetMethod().GetLineNumber() == _line.GetLine())
            key = _cls.GetName() + '.' + GetMethod().GetName();
        else
            key = _cls.GetName() + ":" + _line.GetLine();
        // Interning makes equal keys the same String instance.
        return key.intern();
    }

    public String getDisplayText() throws DebugException
    {
        return GetKey();
    }

    public void Set() throws DebugException
    {
        GetMethod().BreakSet(GetPC());
    }

    public void Clear() throws DebugException
    {
        GetMethod().BreakClear(GetPC());
    }

    private DebugClass _cls;
    private DebugLineNumber _line;
}
