/*
 * Wraps a numeric handle into a debugger session and forwards every value read, value write, array
 * query and write-breakpoint call to the owning DebugAPI with that handle. An id of zero is the
 * nil address. Addresses start local; MakeGlobal trades the handle for one returned by
 * AddrNewGlobal and sets the flag that makes finalize free it through AddrFreeGlobal. Equality and
 * hashing rest on the handle alone, so a successful MakeGlobal on a non-nil address changes both.
 */
package com.sybase.asa.debugger;

public class DebugAddress implements IDebugAddress
{
    public boolean equals(Object obj)
    {
        if(!(obj instanceof DebugAddress))
            return false;
        DebugAddress addr = (DebugAddress)obj;
        // Only the handle is compared; two addresses built on different DebugAPI objects with the
        // same id are equal.
        return _id == addr._id;
    }

    public int hashCode()
    {
        return Long.hashCode(_id);
    }

    public DebugAddress(DebugAPI debugger, long id)
    {
        _debugger = debugger;
        _id = id;
    }

    /**
     * Returns true at once if already global. For a non-zero id the new handle replaces the old
     * one; if AddrNewGlobal returns zero the call returns false and the address stays local with
     * its old id. A nil address is marked global without calling the API.
     */
    public boolean MakeGlobal() throws DebugException
    {
        if(_isGlobal)
            return true;
        if(_id != 0L)
        {
            long id = _debugger.AddrNewGlobal(_id);
            if(id == 0L)
                return false;
            _id = id;
        }
        _isGlobal = true;
        return true;
    }

    public static DebugAddress Nil(DebugAPI debugger)
    {
        return new DebugAddress(debugger, 0L);
    }

    /**
     * Frees the handle only when MakeGlobal succeeded; local handles are never released here.
     */
    public void finalize()
    {
        if(_isGlobal)
            _debugger.AddrFreeGlobal(_id);
    }

    public long GetID()
    {
        return _id;
    }

    public boolean IsNil()
    {
        return _id == 0L;
    }

    public boolean GetBoolean() throws DebugException
    {
        return _debugger.AddressGetBoolean(_id);
    }

    public byte GetByte() throws DebugException
    {
        return _debugger.AddressGetByte(_id);
    }

    public char GetChar() throws DebugException
    {
        return _debugger.AddressGetChar(_id);
    }

    public double GetDouble() throws DebugException
    {
        return _debugger.AddressGetDouble(_id);
    }

    public float GetFloat() throws DebugException
    {
        return _debugger.AddressGetFloat(_id);
    }

    public int GetInt() throws DebugException
    {
        return _debugger.AddressGetInt(_id);
    }

    public long GetLong() throws DebugException
    {
        return _debugger.AddressGetLong(_id);
    }

    public short GetShort() throws DebugException
    {
        return _debugger.AddressGetShort(_id);
    }

    public int GetIdentityHashCode() throws DebugException
    {
        return _debugger.AddressGetIdentityHashCode(_id);
    }

    public String GetString() throws DebugException
    {
        return _debugger.AddressGetString(_id);
    }

    public int GetArraySize() throws DebugException
    {
        return _debugger.AddressGetArraySize(_id);
    }

    /**
     * The element comes back as another DebugAddress from the API, not as a raw id.
     */
    public DebugAddress GetArrayElement(int index) throws DebugException
    {
        return _debugger.AddressGetArrayElement(_id, index);
    }

    public DebugClass GetElementClass() throws DebugException
    {
        return _debugger.AddressGetElementClass(_id);
    }

    public void SetBoolean(boolean val) throws DebugException
    {
        _debugger.AddressSetBoolean(_id, val);
    }

    public void SetByte(byte val) throws DebugException
    {
        _debugger.AddressSetByte(_id, val);
    }

    public void SetChar(char val) throws DebugException
    {
        _debugger.AddressSetChar(_id, val);
    }

    public void SetDouble(double val) throws DebugException
    {
        _debugger.AddressSetDouble(_id, val);
    }

    public void SetFloat(float val) throws DebugException
    {
        _debugger.AddressSetFloat(_id, val);
    }

    public void SetInt(int val) throws DebugException
    {
        _debugger.AddressSetInt(_id, val);
    }

    public void SetLong(long val) throws DebugException
    {
        _debugger.AddressSetLong(_id, val);
    }

    public void SetShort(short val) throws DebugException
    {
        _debugger.AddressSetShort(_id, val);
    }

    public void SetString(String val) throws DebugException
    {
        _debugger.AddressSetString(_id, val);
    }

    /**
     * The size argument goes to AddressBreakSet unchanged; BreakClear removes the break on the
     * same handle.
     */
    public void BreakWrite(int size) throws DebugException
    {
        _debugger.AddressBreakSet(_id, size);
    }

    public void BreakClear() throws DebugException
    {
        _debugger.AddressBreakClear(_id);
    }

    private DebugAPI _debugger;
    /**
     * Zero means nil; replaced by MakeGlobal.
     */
    private long _id;
    /**
     * Set only by MakeGlobal; tells finalize whether the handle must be freed.
     */
    private boolean _isGlobal;
}
