package com.sybase.asa.debugger;

/**
 * The value of a Java expression: a typed address in the VM, a range of array elements,
 * or a constant (a literal or a computed result).
 */
public class DebugValue
{
    private IDebugClass _cls;
    private IDebugAddress _addr;
    private Object _constant;
    private boolean _range;
    private int _start;
    private int _end;

    public DebugValue(IDebugClass cls, IDebugAddress addr)
    {
        _cls = cls;
        _addr = addr;
    }

    // the elements start..end of the array at addr
    public DebugValue(IDebugClass cls, IDebugAddress addr, int start, int end)
    {
        this(cls, addr);
        _range = true;
        _start = start;
        _end = end;
    }

    // a constant: Boolean, Character, Number, String or null
    static DebugValue Constant(Object value)
    {
        DebugValue v = new DebugValue(null, null);
        v._constant = value;
        return v;
    }

    public IDebugClass getDebugClass()
    {
        return _cls;
    }

    public IDebugAddress getAddr()
    {
        return _addr;
    }

    public boolean isAddress()
    {
        return _addr != null && !_range;
    }

    public boolean isArrayRange()
    {
        return _range;
    }

    public int GetStartIndex()
    {
        return _start;
    }

    public int GetEndIndex()
    {
        return _end;
    }

    // the value as a Java object: a constant, or what the address holds
    // (a String for a string, the identity hash code for another object, null for null)
    Object GetObject() throws DebugException
    {
        if (_addr == null || _range)
            return _constant;
        DebugAddress a = (DebugAddress) _addr;
        switch (_cls.Classify()) {
            case 0: return a.GetBoolean();
            case 1: return (long) a.GetByte();
            case 2: return a.GetChar();
            case 3: return (long) a.GetShort();
            case 4: return (long) a.GetInt();
            case 5: return a.GetLong();
            case 6: return (double) a.GetFloat();
            case 7: return a.GetDouble();
            case 10: return a.GetIdentityHashCode() == 0 ? null : a.GetString();
            default: return a.GetIdentityHashCode() == 0 ? null : Integer.valueOf(a.GetIdentityHashCode());
        }
    }

    public boolean GetBoolean() throws DebugException
    {
        Object value = GetObject();
        if (!(value instanceof Boolean))
            throw new DebugException(Util.rs("ErrorNotBoolean"));
        return (Boolean) value;
    }

    public String toString()
    {
        if (_constant instanceof String)
            return "\"" + _constant + "\"";
        if (_constant instanceof Character)
            return Util.ToString((Character) _constant);
        return String.valueOf(_constant);
    }
}
