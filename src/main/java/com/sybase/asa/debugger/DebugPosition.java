/*
 * Holds a source position as a procedure id and line, tied to the debug API that reported it, and
 * turns it into a DebugPositionInfo for callers. Equality needs the same API object by identity
 * plus equal id and line.
 */
package com.sybase.asa.debugger;

class DebugPosition
{

    public DebugPosition(IBaseDebug api, long procId, int line)
    {
        this.api=api;
        setPosition(procId,line);
    }

    public DebugPosition(DebugPosition position)
    {
        // Copies all three fields; the API object is shared, not copied.
        Copy(position);
    }

    public IBaseDebug GetAPI()
    {
        return api;
    }

    public void setAPI(IBaseDebug api)
    {
        this.api=api;
    }

    public int GetLine()
    {
        return line;
    }

    public long GetProcId()
    {
        return procId;
    }

    public void SetLine(int line)
    {
        this.line=line;
    }

    public void setPosition(long procId, int line)
    {
        this.procId=procId;
        SetLine(line);
    }

    public void Copy(DebugPosition pos)
    {
        api=pos.api;
        procId=pos.procId;
        line=pos.line;
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof DebugPosition))
            return false;
        DebugPosition other=(DebugPosition) obj;
        return other.api==api && other.procId==procId && other.line==line;
    }

    public static DebugPositionInfo createDebugPositionInfo(DebugPosition position)
    {
        if(position==null)
        {
            return null;
        }
        if(position.GetAPI() instanceof IProcDebug)
        {
            try
            {
                // A DebugException here is ignored and the position falls back to connection id
                // zero below, as does any API that is not an IProcDebug.
                int nConnId=((IProcDebug) position.GetAPI()).getConnectionId();
                return new DebugPositionInfo(nConnId,position.GetProcId(),position.GetLine());
            }
            catch(DebugException e)
            {
            }
        }
        return new DebugPositionInfo(0,position.GetProcId(),position.GetLine());
    }

    public String toString()
    {
        return "procedure id: "+procId+"  line: "+line;
    }

    public void destroy()
    {
        // Afterwards GetAPI returns null, so createDebugPositionInfo reports connection id zero.
        api=null;
    }

    IBaseDebug api;
    long procId;
    int line;
}
