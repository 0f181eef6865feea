/*
 * Names a local variable by its slot and scope. Its address and class are not stored; they are
 * asked of the VM for a given frame each time GetAddress or GetClass is called.
 */
package com.sybase.asa.debugger;

/**
 * A local variable of a DebugMethod.
 */
public class DebugLocal
{
    private DebugAPI _debugger;
    private String _name;
    private DebugScope _scope;
    private int _slot;

    DebugLocal(DebugAPI debugger, String name, DebugScope scope, int slot)
    {
        _debugger = debugger;
        _name = name;
        _scope = scope;
        _slot = slot;
    }

    public String GetName()
    {
        return _name;
    }

    public DebugScope GetScope()
    {
        return _scope;
    }

    public DebugAddress GetAddress(DebugFrame frame) throws DebugException
    {
        return new DebugAddress(_debugger, DebugAPI.ReadLong(_debugger.Call(DebugAPI.LOCAL_ADDRESS, frame.GetId(), _slot)));
    }

    public DebugClass GetClass(DebugFrame frame) throws DebugException
    {
        // Goes through GetAddress, so each call repeats the LOCAL_ADDRESS request before asking
        // for the class.
        return _debugger.AddressGetClass(GetAddress(frame).GetID());
    }
}
