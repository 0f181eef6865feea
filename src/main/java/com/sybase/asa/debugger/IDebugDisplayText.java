package com.sybase.asa.debugger;

/**
 * Something that shows itself as text.
 */
public interface IDebugDisplayText
{
    String getDisplayText() throws DebugException;
}
