package com.sybase.asa.debugger;

/**
 * A field declared by a DebugClass.
 */
public class DebugField implements IDebugDisplayText
{
    private DebugClass _cls;
    private int _index;
    private String _name;
    private boolean _isStatic;
    private boolean _isFinal;

    DebugField(DebugClass cls, int index, String name, boolean isStatic, boolean isFinal)
    {
        _cls = cls;
        _index = index;
        _name = name;
        _isStatic = isStatic;
        _isFinal = isFinal;
    }

    public String GetName()
    {
        return _name;
    }

    public String getDisplayText()
    {
        return _name;
    }

    public boolean GetIsStatic()
    {
        return _isStatic;
    }

    public boolean GetIsFinal()
    {
        return _isFinal;
    }

    // the field's address in the owner object (nil for a static field)
    public DebugAddress GetAddress(DebugAddress owner) throws DebugException
    {
        DebugAPI debugger = _cls.GetDebugger();
        long id = DebugAPI.ReadLong(debugger.Call(DebugAPI.FIELD_ADDRESS, _cls.GetId(), _index, _isStatic ? 0L : owner.GetID()));
        return new DebugAddress(debugger, id);
    }

    // the class of the value at the field's address
    public DebugClass GetClass(DebugAddress addr) throws DebugException
    {
        return _cls.GetDebugger().AddressGetClass(addr.GetID());
    }
}
