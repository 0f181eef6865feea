/*
 * Shared condition and hit-count state for breakpoints and watches. CheckCondition evaluates the
 * condition expression, and CheckCount counts hits down.
 */
package com.sybase.asa.debugger;

public abstract class DebugConditional
{
    public DebugConditional(SybaseVMAPI debugger)
    {
        _debugger = debugger;
    }

    public abstract String GetKey() throws DebugException;

    public void SetCondition(String condition)
    {
        _condition = condition;
    }

    public void SetCount(int count)
    {
        _count = count;
    }

    public String GetCondition()
    {
        return _condition;
    }

    public int GetCount()
    {
        return _count;
    }

    boolean CheckCondition() throws DebugException
    {
        // A null or empty condition always passes, so no expression is evaluated.
        if(_condition == null)
            return true;
        if(_condition.length() == 0)
            return true;
        else
            return (new DebugExpression(_debugger, _condition)).eval().GetBoolean();
    }

    boolean CheckCount()
    {
        // With a count of 3, the first two calls return false (3→2, 2→1) and the third returns
        // true and stores 0. After that every call returns true.
        if(_count <= 1)
        {
            _count = 0;
            return true;
        } else
        {
            _count--;
            return false;
        }
    }

    protected SybaseVMAPI _debugger;
    private String _condition;
    private int _count;
}
