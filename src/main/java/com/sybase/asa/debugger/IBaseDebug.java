package com.sybase.asa.debugger;

/**
 * Moves a stopped connection on.
 */
public interface IBaseDebug
{
    void go() throws DebugException;

    void stepOver() throws DebugException;

    void stepInto() throws DebugException;

    void stepOut() throws DebugException;
}
