/*
 * Declares the debugger for one database connection, adding to the go and step calls of
 * IBaseDebug. It reads and changes local variables and trigger row columns by index, and sets and
 * clears breakpoints at a DebugPosition. It moves along the call stack, evaluates expressions and
 * reads global variables. It runs a query whose columns and rows are then read through the calls
 * ending in ForLastQuery. Values pass as strings in both directions.
 */
package com.sybase.asa.debugger;

/**
 * The procedure debugger of one connection.
 */
public interface IProcDebug extends IBaseDebug
{
    int getConnectionId() throws DebugException;
    String getConnectionName() throws DebugException;
    int getLocalsCount() throws DebugException;
    String getLocalVariableName(int index) throws DebugException;
    String getLocalVariableType(int index) throws DebugException;
    String getLocalVariableValue(int index) throws DebugException;
    /**
     * Takes the new value as text, the same form the getters return; the boolean reports the
     * outcome.
     */
    boolean setLocalVariableValue(int index, String value) throws DebugException;
    int getTriggerRowVariableCount() throws DebugException;
    String getTriggerRowVariableName(int index) throws DebugException;
    String getTriggerRowVariableColumnName(int index, int column) throws DebugException;
    String getTriggerRowVariableColumnValue(int index, int column) throws DebugException;
    boolean setTriggerRowVariableColumnValue(int index, int column, String value) throws DebugException;
    int getLocalVariableJNIHandle(int index) throws DebugException;
    boolean atBreakpoint() throws DebugException;
    void breakOnException(boolean breaking, String exceptionClass) throws DebugException;
    String[] getBreakOnExceptions() throws DebugException;
    void interrupt(boolean flag) throws DebugException;
    DebugPosition getDebugPosition() throws DebugException;
    String getCurrentProcedureName() throws DebugException;
    void setBreakpoint(DebugPosition position, String condition, int count, boolean enabled) throws DebugException;
    /**
     * A temporary breakpoint takes no condition, count or enabled flag, unlike setBreakpoint.
     */
    void setTemporaryBreakpoint(DebugPosition position) throws DebugException;
    void clearBreakpoint(DebugPosition position) throws DebugException;
    void clearAllBreakpoints() throws DebugException;
    int getCurrentStackSize() throws DebugException;
    int getCurrentStackPosition() throws DebugException;
    boolean setStackPosition(int position) throws DebugException;
    String getCurrentLine() throws DebugException;
    String getLastErrorForConnection() throws DebugException;
    String evaluateExpression(String expression) throws DebugException;
    String evaluateSourceExpression(String expression) throws DebugException;
    String[] getGlobalVariableNames() throws DebugException;
    String getGlobalVariableValue(String name) throws DebugException;
    boolean evaluateQuery(String query) throws DebugException;
    String getErrorForLastQuery() throws DebugException;
    int getColumnCountForLastQuery() throws DebugException;
    boolean fetchRowForLastQuery() throws DebugException;
    String getColumnNameForLastQuery(int column) throws DebugException;
    String getColumnValueForLastQuery(int column) throws DebugException;
    int getEventIdBeingProcessed() throws DebugException;
    int[] getProcedureLineNumbers(long procId) throws DebugException;
    /**
     * Unlike every other method here, destroy declares no DebugException.
     */
    void destroy();
}
