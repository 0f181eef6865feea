/*
 * Declares what the debugger needs from its connection to the database server. It covers sending
 * raw commands and waiting for, naming, attaching to and releasing client connections. It also
 * covers reading the catalog's procedures and classes, and a procedure's source. Every method may
 * fail with DebugException.
 */
package com.sybase.asa.debugger;

/**
 * The debugger's connection to the database server.
 */
public interface IDatabaseConnection
{
    void close() throws DebugException;
    void disconnect() throws DebugException;
    void abort() throws DebugException;
    byte[] command(byte[] text, int len) throws DebugException;
    int waitForConnection() throws DebugException;
    String getConnectionName(int connectionID) throws DebugException;
    boolean isInternalConnection(int connectionID) throws DebugException;
    void releaseConnection(int connectionID) throws DebugException;
    boolean attachToConnection(int connectionID) throws DebugException;
    void refresh() throws DebugException;
    boolean isJavaProcId(long procID) throws DebugException;
    ProcedureInfo[] getProcedureInfo() throws DebugException;
    ClassInfo[] getClassInfo() throws DebugException;
    /**
     * getProcedureName and getProcedureId map between a routine's long id and its name, in both
     * directions.
     */
    String getProcedureName(long procedureID) throws DebugException;
    long getProcedureId(String procedureName) throws DebugException;
    String[] getProcedureSource(long id) throws DebugException;
}
