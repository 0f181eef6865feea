package com.sybase.asa.debugger;

/**
 * Constants of the procedure debugger.
 */
interface ProcDebugConst
{
}
