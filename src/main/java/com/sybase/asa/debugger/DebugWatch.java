/*
 * A write watch on one address. The constructor converts the address to global form and records
 * the class size. Set asks the address to break on writes of that many bytes, and Clear removes
 * it. The watch is keyed by the given name and holds a value string that callers set.
 */
package com.sybase.asa.debugger;

public class DebugWatch extends DebugConditional implements IDebugDisplayText
{
    public DebugWatch(SybaseVMAPI debugger, DebugAddress addr, DebugClass cls, String name) throws DebugException
    {
        super(debugger);
        _addr = addr;
        // If the address cannot be made global, the watch is refused with a localized error before
        // any field is assigned.
        if(!_addr.MakeGlobal())
            throw new DebugException(Util.rs("ErrorCantBreakOnWrite"));
        _name = name;
        _class = cls;
        // The size is read once here and reused by every later Set call.
        _size = cls.GetSize();
    }

    public void Set() throws DebugException
    {
        _addr.BreakWrite(_size);
    }

    public void Clear() throws DebugException
    {
        _addr.BreakClear();
    }

    public DebugAddress GetAddress()
    {
        return _addr;
    }

    public DebugClass GetClass()
    {
        return _class;
    }

    public String GetKey()
    {
        return _name;
    }

    public String getDisplayText() throws DebugException
    {
        return GetKey();
    }

    public String GetValue()
    {
        return _value;
    }

    public void SetValue(String value)
    {
        _value = value;
    }

    private DebugAddress _addr;
    private int _size;
    private DebugClass _class;
    private String _name;
    private String _value;
}
