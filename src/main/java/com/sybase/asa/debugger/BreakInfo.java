package com.sybase.asa.debugger;

/**
 * A breakpoint as the caller of Debugger sees it: a procedure (or Java class) and line,
 * with an optional condition, a hit count (stop on the Nth hit) and an enabled flag.
 */
public class BreakInfo
{
    private long _procedureKeyId;
    private int _line;
    private String _condition;
    private int _count;
    private boolean _enabled;

    public BreakInfo(long procedureKeyId, int line)
    {
        this(procedureKeyId, line, null, 0, true);
    }

    public BreakInfo(long procedureKeyId, int line, String condition, int count, boolean enabled)
    {
        _procedureKeyId = procedureKeyId;
        _line = line;
        _condition = condition;
        _count = count;
        _enabled = enabled;
    }

    public long getProcedureKeyId()
    {
        return _procedureKeyId;
    }

    public int getLine()
    {
        return _line;
    }

    public String getCondition()
    {
        return _condition;
    }

    public int getCount()
    {
        return _count;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    // one more hit has been passed
    public void decrementCount()
    {
        if (_count > 0)
            _count--;
    }
}
