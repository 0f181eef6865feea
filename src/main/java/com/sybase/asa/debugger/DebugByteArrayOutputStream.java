package com.sybase.asa.debugger;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose buffer can be sent without copying it.
 */
class DebugByteArrayOutputStream extends ByteArrayOutputStream
{
    public byte[] GetBuff()
    {
        return buf;
    }

    public int GetCount()
    {
        return count;
    }
}
