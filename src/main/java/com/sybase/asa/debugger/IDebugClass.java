package com.sybase.asa.debugger;

/**
 * A class of the debugged Java VM.
 */
public interface IDebugClass
{
    // 0 boolean, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8 array, 9 object, 10 string
    int Classify();
}
