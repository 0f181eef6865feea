/*
 * Holds one stack frame of a stopped Java thread. Its fields are read once, in the constructor,
 * through a DebugAPI FRAME_INFO call: flags, class, method index, pc and the caller frame's id.
 * GetCallStack follows the caller ids outwards and builds a new DebugFrame for each caller, so
 * each caller costs another call to the VM.
 */
package com.sybase.asa.debugger;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * A frame of a stopped Java thread.
 */
public class DebugFrame
{
    private DebugAPI _debugger;
    private int _id;
    private int _flags;
    private DebugClass _cls;
    private int _methodIndex;
    private short _pc;
    private int _callerId;

    DebugFrame(DebugAPI debugger, int id) throws DebugException
    {
        _debugger = debugger;
        _id = id;
        // The reply is read field by field in sequence, so these reads must keep this order and
        // these types (int, int, int, short, int).
        DataInputStream in = debugger.Call(DebugAPI.FRAME_INFO, id);
        _flags = DebugAPI.ReadInt(in);
        _cls = debugger.GetClass(DebugAPI.ReadInt(in));
        _methodIndex = DebugAPI.ReadInt(in);
        _pc = DebugAPI.ReadShort(in);
        _callerId = DebugAPI.ReadInt(in);
    }

    int GetId()
    {
        return _id;
    }

    public int GetFlags()
    {
        return _flags;
    }

    public DebugClass GetClass()
    {
        return _cls;
    }

    public int GetMethodIndex()
    {
        return _methodIndex;
    }

    public short GetPC()
    {
        return _pc;
    }

    // this frame and its callers, innermost first
    public DebugFrame[] GetCallStack() throws DebugException
    {
        Vector<DebugFrame> stack = new Vector<DebugFrame>();
        // A caller id of 0 marks the outermost frame and ends the walk.
        for (DebugFrame frame = this; frame != null;
             frame = frame._callerId == 0 ? null : new DebugFrame(_debugger, frame._callerId))
            stack.addElement(frame);
        return stack.toArray(new DebugFrame[stack.size()]);
    }
}
