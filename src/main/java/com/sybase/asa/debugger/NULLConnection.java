package com.sybase.asa.debugger;

/**
 * The base of the debugger's database connections.
 */
public abstract class NULLConnection
{
}
