package com.sybase.asa.debugger;

/**
 * A list control that shows variables.
 */
public interface IVarList
{
}
