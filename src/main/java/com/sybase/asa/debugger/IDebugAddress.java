package com.sybase.asa.debugger;

/**
 * An address in the debugged Java VM.
 */
public interface IDebugAddress
{
}
