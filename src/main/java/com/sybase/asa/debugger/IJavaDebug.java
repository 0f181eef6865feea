package com.sybase.asa.debugger;

import java.util.Vector;

/**
 * The Java debugger of one connection: it debugs the server's Java VM.
 */
public interface IJavaDebug extends IBaseDebug
{
    void setAPI(IProcDebug api) throws DebugException;
    boolean attachToVM(int vm) throws DebugException;
    void detachFromVM(int vm) throws DebugException;
    void startDebugging() throws DebugException;
    int pollForCompletion() throws DebugException;
    void interrupt(boolean flag) throws DebugException;
    void setJavaSourcePath(String path);
    int[] getProcedureLineNumbers(long procId) throws DebugException;
    DebugPosition parseAddress(String address) throws DebugException;
    DebugPosition findClosestLine(String className, int line) throws DebugException;
    DebugPosition getDebugPosition() throws DebugException;
    String getCurrentProcedureName() throws DebugException;
    void setBreakpoint(DebugPosition position, String condition, int count, boolean stop) throws DebugException;
    void setTemporaryBreakpoint(DebugPosition position) throws DebugException;
    void clearAllBreakpoints() throws DebugException;
    void setBreakOnException(String className) throws DebugException;
    void setWatch(String name, Object value, String condition, int count) throws DebugException;
    void destroy();

    // what DebugExpression asks of the stopped frame
    DebugClass FindClass(String name) throws DebugException;
    /**
     * Null when the frame has no local of that name; DebugExpression then reads the name as a
     * class.
     */
    DebugValue getLocalVariableValue(String name) throws DebugException;
    /**
     * DebugExpression passes only objects and strings as base.
     */
    DebugValue getDotValue(DebugValue base, String name) throws DebugException;
    DebugValue getStaticFieldValue(IDebugClass cls, String name) throws DebugException;
    /**
     * DebugExpression builds ranges itself from the array's class and address; only single
     * elements come from here.
     */
    DebugValue arrayIndex(DebugValue array, int index) throws DebugException;
    // a call on the value before the dot; args: the method's name, then its argument values
    DebugValue DoCall(DebugValue method, Vector args) throws DebugException;
}
