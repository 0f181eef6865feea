/*
 * Holds a breakpoint as a DebugPosition plus its condition, hit count, enabled flag and Java flag.
 * A copy of the starting position is kept in _setAt, so equals matches either the breakpoint's
 * current position or the one it was set at.
 */
package com.sybase.asa.debugger;

/**
 * A breakpoint planted on a connection.
 */
class Break extends DebugPosition implements IConditional
{
    private String _condition;
    private int _count;
    /**
     * A new breakpoint starts enabled.
     */
    private boolean _enabled = true;
    private boolean _inJava;
    private final DebugPosition _setAt;

    public Break(DebugPosition position)
    {
        super(position);
        // Built as its own DebugPosition, so _setAt keeps the position the break was set at.
        _setAt = new DebugPosition(position);
    }

    /** Also answers to the position it was set at, once planted in Java at another. */
    public boolean equals(Object obj)
    {
        return super.equals(obj) || _setAt.equals(obj);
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
