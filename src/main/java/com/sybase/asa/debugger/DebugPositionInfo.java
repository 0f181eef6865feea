/*
 * Records where a connection is stopped: the connection id, the long procedure key id and the
 * line. The constructor sets all three and nothing here changes them.
 */
package com.sybase.asa.debugger;

/**
 * Where a connection is: procedure (or Java class) id and line.
 */
public class DebugPositionInfo
{
    private int _connectionId;
    private long _procedureKeyId;
    private int _line;

    public DebugPositionInfo(int connectionId, long procedureKeyId, int line)
    {
        _connectionId = connectionId;
        _procedureKeyId = procedureKeyId;
        _line = line;
    }

    public int getConnectionId()
    {
        return _connectionId;
    }

    public long getProcedureKeyId()
    {
        return _procedureKeyId;
    }

    public int getLine()
    {
        return _line;
    }
}
