package com.sybase.asa.debugger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Talks to a Java VM through an IDebugConnection: each call is one request and one reply.
 *
 * <p>The protocol. A request is written with DataOutputStream: a byte op code, then its
 * arguments. A reply is read with DataInputStream: a boolean, true when the request
 * succeeded; false is followed by a UTF error message (it becomes a DebugException);
 * true is followed by the answer below. ids are ints (0 = none), addresses are longs
 * (0 = nil), pcs are shorts, bools are booleans.
 * <pre>
 *  1 EVENT_PENDING     bool block             int event: 0 none, 1 breakpoint (also the initial stop
 *                                               on entering Java), 3 exception, 4 interrupt, 5 VM stopped
 *                                               (Java ended), 6 step done, 7 class loaded, 8 watched value
 *                                               written. block: waits (a few seconds at most) for an event and
 *                                               answers the current one; not block: answers a stop (or 5) only
 *                                               the first time it is asked, then 0 until the next event;
 *                                               a class load is answered until it is removed.
 *  2 EVENT_CLASS                              int class: the loaded class (7) or the exception's class (3)
 *  3 EVENT_REMOVE                             removes the current event; removing a stop resumes its
 *                                               thread, removing a class load does not
 *  4 EVENT_NEXT                               waits (a few seconds at most) until an event is pending
 *  5 EVENT_REPORT_CATCH bool                  whether a thrown exception stops its thread with event 3
 *  6 CLASS_LOAD        UTF name               loads the class if the VM has it and puts its class load
 *                                               event (7) before any other pending event
 *  7 THREAD_CURRENT                           int thread stopped at the current event
 *  8 THREADS                                  int n, n x int thread
 *  9 THREAD_INFO       int thread             UTF name, int top frame
 * 10 THREAD_TRACE      int thread, bool on, byte kind (0 into, 1 over, 2 out): when it goes on, the
 *                                               thread stops (6) at the next line anywhere (into), in this
 *                                               frame or a caller (over), in a caller (out)
 * 11 FRAME_INFO        int frame              int flags (1 = called from SQL), int class, int method index,
 *                                               short pc, int caller frame
 * 12 CLASS_INFO        int class              UTF name, long proc id (the catalog's id of the class, else 0),
 *                                               byte kind (IDebugClass.Classify), int size of a value in bytes,
 *                                               int super class, UTF source file name ("" if none)
 * 13 CLASS_METHODS     int class              int n; each method: UTF name, int lines, lines x (int line,
 *                                               short pc) in pc order, int locals, locals x (UTF name,
 *                                               short start pc, short length, int slot)
 * 14 CLASS_FIELDS      int class              int n; each field declared by the class: UTF name,
 *                                               bool static, bool final
 * 15 BREAK_SET         int class, int method index, short pc
 * 16 BREAK_CLEAR       int class, int method index, short pc
 * 17 LOCAL_ADDRESS     int frame, int slot    long address
 * 18 FIELD_ADDRESS     int class, int field index, long owner: the address that holds the object
 *                                               (0 for a static field)   long address of the field
 * 19 ADDRESS_CLASS     long address           int class of the value there (the declared type when it is
 *                                               null or primitive)
 * 20 ADDR_NEW_GLOBAL   long address           long global address that outlives the frame (0 if it can't)
 * 21 ADDR_FREE_GLOBAL  long address
 * 22 ADDRESS_GET       long address, byte kind   the value: kinds 0-7 as IDebugClass.Classify with
 *                                               writeBoolean, writeByte, writeChar, writeShort, writeInt,
 *                                               writeLong, writeFloat, writeDouble; 10 string (UTF);
 *                                               11 identity hash code (int, 0 for null); 12 array length (int)
 * 23 ADDRESS_SET       long address, byte kind (0-7, 10), the value written as for ADDRESS_GET
 * 24 ADDRESS_ELEMENT   long array (the address that holds it), int index   long address of the element
 * 25 ELEMENT_CLASS     long array             int class of the elements
 *    (ADDRESS_GET's string, hash code and length, too, are of the object held at the address)
 * 26 ADDRESS_BREAK_SET long address, int size   a write to it stops the writing thread (8)
 * 27 ADDRESS_BREAK_CLEAR long address
 * 28 JNI_CLASS         int handle             int class of the object
 * 29 JNI_ADDRESS       int handle             long address holding the object
 * 30 INTERRUPT         bool                   a running thread stops (4) at its next line
 * 31 DETACH                                   ends the debug session: breakpoints, watches, catch reports,
 *                                               trace, interrupt and events cleared; a stopped thread goes on
 * </pre>
 */
class DebugAPI
{
    static final int EVENT_PENDING = 1, EVENT_CLASS = 2, EVENT_REMOVE = 3, EVENT_NEXT = 4,
        EVENT_REPORT_CATCH = 5, CLASS_LOAD = 6, THREAD_CURRENT = 7, THREADS = 8, THREAD_INFO = 9,
        THREAD_TRACE = 10, FRAME_INFO = 11, CLASS_INFO = 12, CLASS_METHODS = 13, CLASS_FIELDS = 14,
        BREAK_SET = 15, BREAK_CLEAR = 16, LOCAL_ADDRESS = 17, FIELD_ADDRESS = 18, ADDRESS_CLASS = 19,
        ADDR_NEW_GLOBAL = 20, ADDR_FREE_GLOBAL = 21, ADDRESS_GET = 22, ADDRESS_SET = 23,
        ADDRESS_ELEMENT = 24, ELEMENT_CLASS = 25, ADDRESS_BREAK_SET = 26, ADDRESS_BREAK_CLEAR = 27,
        JNI_CLASS = 28, JNI_ADDRESS = 29, INTERRUPT = 30, DETACH = 31;

    // ADDRESS_GET kinds beyond IDebugClass.Classify
    static final byte KIND_STRING = 10, KIND_HASH = 11, KIND_LENGTH = 12;

    private IDebugConnection _connection;

    // DebugClass by VM class id: one object per class
    private Hashtable<Integer, DebugClass> _classCache = new Hashtable<Integer, DebugClass>();

    public static void Init()
    {
        Util.initResources();
    }

    public DebugAPI()
    {
    }

    public void SetConnection(IDebugConnection connection) throws DebugException
    {
        if (!connection.Init())
            throw new DebugException(Util.rs("ErrorNoConnection"));
        _connection = connection;
    }

    public void Disconnect()
    {
        if (_connection != null) {
            _connection.Disconnect();
            _connection.Fini();
        }
        _connection = null;
        _classCache.clear();
    }

    public boolean attachToVM(int vm) throws DebugException
    {
        return Connection().attachToVM(vm);
    }

    public void detachFromVM(int vm) throws DebugException
    {
        Call(DETACH);
        Connection().detachFromVM(vm);
    }

    public void interrupt(boolean flag) throws DebugException
    {
        Call(INTERRUPT, flag);
    }

    // events

    public int EventPending(boolean block) throws DebugException
    {
        return ReadInt(Call(EVENT_PENDING, block));
    }

    public DebugClass EventClass() throws DebugException
    {
        return ClassOf(Call(EVENT_CLASS));
    }

    public void EventRemove() throws DebugException
    {
        Call(EVENT_REMOVE);
    }

    public void EventNext() throws DebugException
    {
        Call(EVENT_NEXT);
    }

    public void EventReportCatch(boolean report) throws DebugException
    {
        Call(EVENT_REPORT_CATCH, report);
    }

    public void ClassLoad(String name) throws DebugException
    {
        Call(CLASS_LOAD, name);
    }

    // threads

    public DebugThread ThreadCurrent() throws DebugException
    {
        int id = ReadInt(Call(THREAD_CURRENT));
        return id == 0 ? null : new DebugThread(this, id);
    }

    public DebugThread[] Threads() throws DebugException
    {
        DataInputStream in = Call(THREADS);
        DebugThread[] threads = new DebugThread[ReadInt(in)];
        for (int i = 0; i < threads.length; i++)
            threads[i] = new DebugThread(this, ReadInt(in));
        return threads;
    }

    // JNI handles of objects held by SQL

    public DebugClass JNIClass(int handle) throws DebugException
    {
        return ClassOf(Call(JNI_CLASS, handle));
    }

    public DebugAddress JNIAddress(int handle) throws DebugException
    {
        return new DebugAddress(this, ReadLong(Call(JNI_ADDRESS, handle)));
    }

    // addresses

    public long AddrNewGlobal(long id) throws DebugException
    {
        return ReadLong(Call(ADDR_NEW_GLOBAL, id));
    }

    public void AddrFreeGlobal(long id)
    {
        try {
            if (_connection != null)
                Call(ADDR_FREE_GLOBAL, id);
        } catch (DebugException e) {
            Util.debugln("AddrFreeGlobal: " + e);
        }
    }

    public boolean AddressGetBoolean(long id) throws DebugException
    {
        try { return Get(id, 0).readBoolean(); } catch (IOException e) { throw new DebugException(e); }
    }

    public byte AddressGetByte(long id) throws DebugException
    {
        try { return Get(id, 1).readByte(); } catch (IOException e) { throw new DebugException(e); }
    }

    public char AddressGetChar(long id) throws DebugException
    {
        try { return Get(id, 2).readChar(); } catch (IOException e) { throw new DebugException(e); }
    }

    public short AddressGetShort(long id) throws DebugException
    {
        try { return Get(id, 3).readShort(); } catch (IOException e) { throw new DebugException(e); }
    }

    public int AddressGetInt(long id) throws DebugException
    {
        return ReadInt(Get(id, 4));
    }

    public long AddressGetLong(long id) throws DebugException
    {
        return ReadLong(Get(id, 5));
    }

    public float AddressGetFloat(long id) throws DebugException
    {
        try { return Get(id, 6).readFloat(); } catch (IOException e) { throw new DebugException(e); }
    }

    public double AddressGetDouble(long id) throws DebugException
    {
        try { return Get(id, 7).readDouble(); } catch (IOException e) { throw new DebugException(e); }
    }

    public String AddressGetString(long id) throws DebugException
    {
        return ReadUTF(Get(id, KIND_STRING));
    }

    public int AddressGetIdentityHashCode(long id) throws DebugException
    {
        return ReadInt(Get(id, KIND_HASH));
    }

    public int AddressGetArraySize(long id) throws DebugException
    {
        return ReadInt(Get(id, KIND_LENGTH));
    }

    public DebugAddress AddressGetArrayElement(long id, int index) throws DebugException
    {
        return new DebugAddress(this, ReadLong(Call(ADDRESS_ELEMENT, id, index)));
    }

    public DebugClass AddressGetElementClass(long id) throws DebugException
    {
        return ClassOf(Call(ELEMENT_CLASS, id));
    }

    public void AddressSetBoolean(long id, boolean val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 0, val);
    }

    public void AddressSetByte(long id, byte val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 1, val);
    }

    public void AddressSetChar(long id, char val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 2, val);
    }

    public void AddressSetShort(long id, short val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 3, val);
    }

    public void AddressSetInt(long id, int val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 4, val);
    }

    public void AddressSetLong(long id, long val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 5, val);
    }

    public void AddressSetFloat(long id, float val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 6, val);
    }

    public void AddressSetDouble(long id, double val) throws DebugException
    {
        Call(ADDRESS_SET, id, (byte) 7, val);
    }

    public void AddressSetString(long id, String val) throws DebugException
    {
        Call(ADDRESS_SET, id, KIND_STRING, val);
    }

    public void AddressBreakSet(long id, int size) throws DebugException
    {
        Call(ADDRESS_BREAK_SET, id, size);
    }

    public void AddressBreakClear(long id) throws DebugException
    {
        Call(ADDRESS_BREAK_CLEAR, id);
    }

    // the class of the value at an address
    DebugClass AddressGetClass(long id) throws DebugException
    {
        return ClassOf(Call(ADDRESS_CLASS, id));
    }

    // the DebugClass of a VM class id, or null for 0
    DebugClass GetClass(int id) throws DebugException
    {
        if (id == 0)
            return null;
        DebugClass cls = _classCache.get(id);
        if (cls == null) {
            cls = new DebugClass(this, id);
            _classCache.put(id, cls);
        }
        return cls;
    }

    private DebugClass ClassOf(DataInputStream in) throws DebugException
    {
        return GetClass(ReadInt(in));
    }

    private DataInputStream Get(long id, int kind) throws DebugException
    {
        return Call(ADDRESS_GET, id, (byte) kind);
    }

    private IDebugConnection Connection() throws DebugException
    {
        if (_connection == null)
            throw new DebugException(Util.rs("ErrorNoConnection"));
        return _connection;
    }

    // sends one request: the op code and its arguments, each written by its type;
    // returns the reply positioned after the success flag
    synchronized DataInputStream Call(int op, Object... args) throws DebugException
    {
        DebugByteArrayOutputStream buffer = new DebugByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(op);
            for (Object arg : args) {
                if (arg instanceof Integer) out.writeInt((Integer) arg);
                else if (arg instanceof Long) out.writeLong((Long) arg);
                else if (arg instanceof Short) out.writeShort((Short) arg);
                else if (arg instanceof Byte) out.writeByte((Byte) arg);
                else if (arg instanceof Boolean) out.writeBoolean((Boolean) arg);
                else if (arg instanceof Character) out.writeChar((Character) arg);
                else if (arg instanceof Float) out.writeFloat((Float) arg);
                else if (arg instanceof Double) out.writeDouble((Double) arg);
                else out.writeUTF((String) arg);
            }
            byte[] reply = Connection().Command(buffer.GetBuff(), buffer.GetCount());
            if (reply == null)
                throw new DebugException(Util.rs("ErrorNoConnection"));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
            if (!in.readBoolean())
                throw new DebugException(in.readUTF());
            return in;
        } catch (IOException e) {
            throw new DebugException(e);
        }
    }

    static int ReadInt(DataInputStream in) throws DebugException
    {
        try { return in.readInt(); } catch (IOException e) { throw new DebugException(e); }
    }

    static long ReadLong(DataInputStream in) throws DebugException
    {
        try { return in.readLong(); } catch (IOException e) { throw new DebugException(e); }
    }

    static short ReadShort(DataInputStream in) throws DebugException
    {
        try { return in.readShort(); } catch (IOException e) { throw new DebugException(e); }
    }

    static boolean ReadBoolean(DataInputStream in) throws DebugException
    {
        try { return in.readBoolean(); } catch (IOException e) { throw new DebugException(e); }
    }

    static String ReadUTF(DataInputStream in) throws DebugException
    {
        try { return in.readUTF(); } catch (IOException e) { throw new DebugException(e); }
    }
}
