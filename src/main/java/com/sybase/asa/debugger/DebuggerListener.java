package com.sybase.asa.debugger;

/**
 * Hears the debugger's events (see Debugger); called on the AWT event thread.
 */
public interface DebuggerListener
{
    void debuggerEventOccurred(int event, int connectionId) throws DebugException;
}
