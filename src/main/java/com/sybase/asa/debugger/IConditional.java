package com.sybase.asa.debugger;

/**
 * A breakpoint or watch with a condition and a hit count.
 */
public interface IConditional
{
    String GetCondition();

    int GetCount();

    void SetCount(int count);
}
