/*
 * Wraps a VM thread id. The name and the top frame are not cached; both are read from a fresh
 * THREAD_INFO reply each time they are asked for. Trace mode is switched by a THREAD_TRACE call.
 */
package com.sybase.asa.debugger;

import java.io.DataInputStream;

/**
 * A thread of the debugged Java VM.
 */
public class DebugThread
{
    private DebugAPI _debugger;
    private int _id;

    DebugThread(DebugAPI debugger, int id)
    {
        _debugger = debugger;
        _id = id;
    }

    public int GetId()
    {
        return _id;
    }

    public String GetName() throws DebugException
    {
        return DebugAPI.ReadUTF(_debugger.Call(DebugAPI.THREAD_INFO, _id));
    }

    // the top frame, or null
    public DebugFrame GetFrame() throws DebugException
    {
        DataInputStream in = _debugger.Call(DebugAPI.THREAD_INFO, _id);
        // The reply starts with the thread name, which must be read past to reach the frame id.
        DebugAPI.ReadUTF(in);
        int frame = DebugAPI.ReadInt(in);
        // A frame id of 0 means the thread has no frame.
        return frame == 0 ? null : new DebugFrame(_debugger, frame);
    }

    // kind: 0 into, 1 over, 2 out
    public void SetTraceMode(boolean on, byte kind) throws DebugException
    {
        _debugger.Call(DebugAPI.THREAD_TRACE, _id, on, kind);
    }
}
