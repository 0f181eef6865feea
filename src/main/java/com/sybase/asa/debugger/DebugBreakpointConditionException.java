package com.sybase.asa.debugger;

/**
 * The condition of a breakpoint could not be evaluated: the server answered
 * something other than true or false.
 */
public class DebugBreakpointConditionException extends DebugException
{
    private String _condition;
    private String _result;

    public DebugBreakpointConditionException(String condition, String result)
    {
        super(Util.Subst2(Util.rs("ErrorBadBreakCondition"), condition, String.valueOf(result)));
        _condition = condition;
        _result = result;
    }

    public String getCondition()
    {
        return _condition;
    }

    public String getResult()
    {
        return _result;
    }
}
