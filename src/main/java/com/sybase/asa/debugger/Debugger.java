package com.sybase.asa.debugger;

public interface Debugger {

	/**
	 * Marker strings for results. JAVA_VALUE is the API null marker with "java" appended, so a
	 * check for NULL_VALUE as a prefix also matches it.
	 */
	static final String NULL_VALUE = API.NULL_VALUE;
	static final String JAVA_VALUE = API.NULL_VALUE + "java";
	
	/**
	 * 
	 * @param expression
	 *            The expression to be evaluated.
	 * 
	 * @return The result of the expression.
	 * 
	 * @throws DebugException
	 *             The evaluation failed.
	 */
	public String evaluateExpression(String expression, int connectionId) 
		throws DebugException;

	/**
	 * 
	 * @param expression
	 *            The expression to be evaluated.
	 * 
	 * @return The result of the expression.
	 * 
	 * @throws DebugException
	 *             The evaluation failed.
	 */
	public String evaluateSourceExpression(String expression, int connectionId) 
		throws DebugException;
	
	/**
	 * Tells to log access to the debugger
	 */
	public void enableLoggingRequests(boolean loggingSetting) throws DebugException;

	/**
	 * check the flag for the logging
	 */
	public boolean isLoggingRequests() throws DebugException;

	/**
	 * Gets a list of global/context variables names.
	 * 
	 * @return The names of the global/context variabes.
	 * 
	 * @throws DebugException
	 *             An error occurred while getting the names.
	 */
	public String [] getGlobalVariableNames(int connectionId) 
		throws DebugException;

	/**
	 * Gets the value of a global scope variable.
	 * 
	 * @param varName
	 *            The name of the variable for which a value is sought.
	 * 
	 * @return The value of the variable.
	 * 
	 * @throws DebugException
	 *             Indicates failure to obtain the value. The failure reason is
	 *             available in the exception.
	 */
	public String getGlobalVariableValue(String varName, int connectionId) 
		throws DebugException;

	/**
	 * Gets the local variables count for the selected stack frame.
	 * 
	 * @param connectionId
	 * 		the connection id
	 * 
	 * @return the number of local variables
	 * 
	 * @throws DebugException
	 *             An error occurred while getting the number of local variables
	 */
	public int getLocalsCount(int connectionId) throws DebugException;

	/*!!
	 * @Method getLocalVariableName
	 * @Description Gets a local name by index for the selected stack frame.
	 * @Params 
	 *			int localIndex - the local variable index
	 * 		int connectionId - the connection id
	 * @Returns String - the local name.
	 */	
	public String getLocalVariableName(int localIndex, int connectionId) 
		throws DebugException;

	/*!!
	 * @Method getLocalVariableType
	 * @Description Gets a local type by index for the selected stack frame.
	 * @Params 
	 *			int localIndex - the local variable index
	 * 		int connectionId - the connection id
	 * @Returns String - the local type.
	 */	
	public String getLocalVariableType(int localIndex, int connectionId) 
		throws DebugException;

	/*!!
	 * @Method getLocalVariableValue
	 * @Description Gets a local value by index for the selected stack frame.
	 * @Params 
	 *			int localIndex - the local variable index
	 * 		int connectionId - the connection id
	 * @Returns String - the local value.
	 */	
	public String getLocalVariableValue(int localIndex, int connectionId) 
		throws DebugException;

	/*!!
	 * @Method setLocalVariableValue
	 * @Description Sets a local value for a given local
	 * @Params 
	 *			int localIndex - the local variable index
	 *		String value - new value for the local
	 * 		int connectionId - the connection id
	 * @Returns boolean - the result of the operation
	 */	
	boolean setLocalVariableValue(int localIndex, String value, int connectionId) 
		throws DebugException;

	/*!!
	 * @Method getLocalVariableJNIHandle
	 * @Description Gets a local JNI handle by index for the selected stack frame.
	 * @Params 
	 *			int localIndex - the local variable index
	 * 		int connectionId - the connection id
	 * @Returns int - the JNI handle
	 */	
	int getLocalVariableJNIHandle(int localIndex, int connectionId) 
		throws DebugException;

	/**
	 * Trigger row variables are addressed by index from 0 up to the count. Columns are addressed
	 * by columnIndex within one row variable. The setter returns whether the value was accepted.
	 */
	public int getTriggerRowVariableCount(int connectionId)
		throws DebugException;
	public String getTriggerRowVariableName(int index, int connectionId)
		throws DebugException;
	public String getTriggerRowVariableColumnName(int index, int columnIndex, int connectionId)
		throws DebugException;
	public boolean setTriggerRowVariableColumnValue(int index, int columnIndex, String value, int connectionId)
		throws DebugException;
	public String getTriggerRowVariableColumnValue(int index, int columnIndex, int connectionId)
		throws DebugException;

	/**
	 * Gets a list of Java locals.
	 * 
	 * @param connectionId
	 * 		the connection id
	 * 
	 * @return The list of local variables.
	 * 
	 * @throws DebugException
	 *             An error occurred while getting the Java local variables
	 */
	public DebugLocal[] getJavaDebugLocals(int connectionId) 
		throws DebugException;
	
	/**
	 * These calls take a DebugLocal returned by getJavaDebugLocals for the same connection.
	 */
	public boolean isJavaDebugLocalInScope(int connectionId, DebugLocal local) 
		throws DebugException;
	public String getJavaDebugLocalType(int connectionId, DebugLocal local) 
	throws DebugException;
	public String getJavaDebugLocalValue(int connectionId, DebugLocal local) 
		throws DebugException;
	public DebugValue getJavaDebugValue(int connectionId, String variableName) 
		throws DebugException;
	/**
	 * The field is identified by its class together with the address of the object.
	 */
	public String getJavaFieldType(int connectionId, DebugClass cls, DebugAddress address)
		throws DebugException;
	public String getJavaFieldValue(int connectionId, DebugClass cls, DebugAddress address)
		throws DebugException;
	public DebugExpression getJavaDebugExpression(int connectionId, String expr)
		throws DebugException;
	
	/**
	 * Gets a list of static variables names.
	 * 
	 * @return The names of the static variabes.
	 * 
	 * @throws DebugException
	 *             An error occurred while getting the names.
	 */
	public String [] getStaticVariableNames(int connectionId) 
		throws DebugException;

	/**
	 * Gets the value of static scope variable.
	 * 
	 * @param varName
	 *            The name of the variable for which a value is sought.
	 * 
	 * @return The value of the variable.
	 * 
	 * @throws DebugException
	 *             Indicates failure to obtain the value. The failure reason is
	 *             available in the exception.
	 */
	public String getStaticVariableValue(String varName, int connectionId) 
		throws DebugException;
		
	/**
	 * Determines whether the current procedure was suspended due to a SQL breakpoint
	 * 
	 * @param nConnectionId
	 * 		the connection id
	 * 
	 * @return True if the current procedure was suspended due to a SQL breakpoint
	 * 
	 * @throws DebugException
	 * 		error determining current state   
	 */
	public boolean atBreakpoint(int nConnectionId) throws DebugException;

	/**
	 * Determines whether the current procedure was suspended due to a Java breakpoint
	 * 
	 * @param nConnectionId
	 * 		the connection id
	 * 
	 * @return True if the current procedure was suspended due to a Java breakpoint
	 * 
	 * @throws DebugException
	 * 		error determining current state   
	 */
	public boolean atJavaBreakpoint(int nConnectionId) throws DebugException;
	
	/**
	 * Gets the name of the current Java class
	 * 
	 * @return The name of the current Java class
	 * 
	 * @throws DebugException
	 * 		Error finding Java class name   
	 */
	public String getCurrentJavaClassName(int nConnectionId) throws DebugException;
	
	/**
	 * bBreak turns breaking on the named exception class on or off for the connection.
	 * getBreakOnExceptions lists the class names currently set.
	 */
	public void breakOnException(boolean bBreak, String strExceptionClassName,
            int nConnectionId) throws DebugException;
	
	String[] getBreakOnExceptions(int nConnectionId) throws DebugException;
	
	/**
	 * Gets all active connections
	 * 
	 * @return connection info list
	 * 
	 * @throws DebugException
	 *             The get request failed.
	 */
	public DBConnectionInfo[] getDBConnectionInfo() throws DebugException;

	/**
	 * The procedure list may be cached. refreshProcedureInfo reloads it.
	 */
	public ProcedureInfo[] getProcedureInfo() throws DebugException;

	public void refreshProcedureInfo() throws DebugException;

	public ClassInfo[] getClassInfo() throws DebugException;
	
	/**
	 * Procedures are keyed by a long id. getProcedureKeyId maps a name to that id, and getSource
	 * and getProcedureLineNumbers take it.
	 */
	public String getProcedureName(long nProcId) throws DebugException;
	public long getProcedureKeyId(String strProcName) throws DebugException;
	public String[] getSource(long nProcId) throws DebugException;
	
	public void setJavaSourcePath(String strSourcePath) throws DebugException;
	public String getJavaSourcePath() throws DebugException;

	/**
	 * Adds a Java debugging listener
	 * 
	 * @param l
	 * 		The listener to add
	 */
	public void addDebuggerListener(DebuggerListener l);

	/**
	 * Removes a Java debugging listener
	 * 
	 * @param l
	 * 		The listener to remove
	 */
	public void removeDebuggerListener(DebuggerListener l);
	/**
	 * Execution control applies to one connection, chosen by nConnectionId.
	 */
	public void go(int nConnectionId) throws DebugException;
	public void stepOver(int nConnectionId) throws DebugException;
	public void stepInto(int nConnectionId) throws DebugException;
	public void stepOut(int nConnectionId) throws DebugException;
	/**
	 * bSet sets or clears the interrupt request for the connection.
	 */
	public void interrupt(boolean bSet, int nConnectionId) throws DebugException;
	public DebugPositionInfo getDebugPosition(int nConnectionId) throws DebugException;
	public int[] getProcedureLineNumbers(long nProcId) throws DebugException;
	/**
	 * Breakpoints are described by BreakInfo. A temporary breakpoint takes only a position.
	 */
	public void setBreakpoint(BreakInfo info) throws DebugException;
	public void setTemporaryBreakpoint(DebugPositionInfo pos) throws DebugException;
	public void clearBreakpoint(BreakInfo info) throws DebugException;
	public BreakInfo[] getAllBreakpoints() throws DebugException;
	public boolean hasBreakpointAt(BreakInfo info) throws DebugException;
	public void clearBreakpoints() throws DebugException;
	/**
	 * setStackPosition selects the frame that the local variable calls above read from. nIndex
	 * refers to a frame within getCurrentStackSize.
	 */
	public int getCurrentStackSize(int nConnectionId) throws DebugException;
	public int getCurrentStackPosition(int nConnectionId) throws DebugException;
	public boolean setStackPosition(int nIndex, int nConnectionId) throws DebugException;
	public String getCurrentProcedureName(int nConnectionId) throws DebugException;
	public String getCurrentLine(int nConnectionId) throws DebugException;
	public String getLastErrorForConnection(int nConnectionId) throws DebugException;
	/**
	 * Run evaluateQuery first. The error, column and row calls then report on that last query for
	 * the same connection, with fetchRowForLastQuery stepping through its rows.
	 */
	public boolean evaluateQuery(String strQuery, int nConnectionId) throws DebugException;
	public String getErrorForLastQuery(int nConnectionId) throws DebugException;
	public int getColumnCountForLastQuery(int nConnectionId) throws DebugException;
	public boolean fetchRowForLastQuery(int nConnectionId) throws DebugException;
	public String getColumnNameForLastQuery(int nColumnIndex, int nConnectionId) throws DebugException;
	public String getColumnValueForLastQuery(int nColumnIndex, int nConnectionId) throws DebugException;
	public String  getColumnLongValueForLastQuery(int nColumnIndex, int nConnectionId) throws DebugException;
	public int getEventIdBeingProcessed(int nConnectionId) throws DebugException;
	/**
	 * Returns an exception object rather than throwing it, and takes no connection id.
	 */
	public DebugBreakpointConditionException getDebugBreakpointConditionException();
	/**
	 * Call this last. Other calls on the debugger are not expected to work after it.
	 */
	public void destroy() throws DebugException;
}
