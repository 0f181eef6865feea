package com.sybase.asa.debugger;

/**
 * A breakpoint planted on a connection.
 */
class Break extends DebugPosition implements IConditional
{
    private String _condition;
    private int _count;
    private boolean _enabled = true;
    private boolean _inJava;

    public Break(DebugPosition position)
    {
        super(position);
    }

    public void SetCondition(String condition)
    {
        _condition = condition;
    }

    public String GetCondition()
    {
        return _condition;
    }

    public void SetCount(int count)
    {
        _count = count;
    }

    public int GetCount()
    {
        return _count;
    }

    public void SetEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public boolean GetEnabled()
    {
        return _enabled;
    }

    public boolean isInJava()
    {
        return _inJava;
    }

    public void setInJava(boolean inJava)
    {
        _inJava = inJava;
    }
}
