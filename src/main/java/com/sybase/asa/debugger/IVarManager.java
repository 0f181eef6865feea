package com.sybase.asa.debugger;

/**
 * Keeps the variables shown in an IVarList.
 */
public interface IVarManager
{
}
