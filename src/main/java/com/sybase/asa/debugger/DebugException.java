package com.sybase.asa.debugger;

/**
 * A debugger operation failed; when it was caused by another exception
 * (an SQLException from the connection, say) that one is kept.
 */
public class DebugException extends Exception
{
    Exception actualException;

    public DebugException(String message)
    {
        super(message);
    }

    public DebugException(Exception e)
    {
        super(e.getMessage(), e);
        actualException = e instanceof DebugException && ((DebugException) e).actualException != null
            ? ((DebugException) e).actualException : e;
    }
}
