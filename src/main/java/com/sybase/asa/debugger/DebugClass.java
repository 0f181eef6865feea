/*
 * Mirrors one class of the debugged VM. The constructor reads the CLASS_INFO reply field by field
 * in its wire order. Methods, fields and source lines are fetched the first time they are asked
 * for and then cached in their fields. DebugAPI.GetClass keeps one instance per id, and GetSuper
 * goes back through it. Every line lookup searches the DebugLineNumber lists from GetMethods, so
 * the first lookup makes the CLASS_METHODS call.
 */
package com.sybase.asa.debugger;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.TreeSet;

/**
 * A class of the debugged Java VM, read through DebugAPI (CLASS_INFO, CLASS_METHODS, CLASS_FIELDS).
 */
public class DebugClass implements IDebugClass, IDebugDisplayText
{
    private DebugAPI _debugger;
    private int _id;
    private String _name;
    private long _procId;
    private int _kind;
    private int _size;
    private int _superId;
    private String _fileName;
    private DebugMethod[] _methods;
    private DebugField[] _fields;
    private String[] _sourceLines;

    DebugClass(DebugAPI debugger, int id) throws DebugException
    {
        _debugger = debugger;
        _id = id;
        // The reads below must follow the reply's order exactly: name, proc id, kind, size, super
        // id, file name; one missed read shifts every later value.
        DataInputStream in = debugger.Call(DebugAPI.CLASS_INFO, id);
        _name = DebugAPI.ReadUTF(in);
        _procId = DebugAPI.ReadLong(in);
        try {
            // Read straight from the stream because DebugAPI has no byte reader; an IOException is
            // wrapped as a DebugException.
            _kind = in.readByte();
        } catch (java.io.IOException e) {
            throw new DebugException(e);
        }
        _size = DebugAPI.ReadInt(in);
        _superId = DebugAPI.ReadInt(in);
        // An empty name means the class has no source file; GetSourceLines passes null instead.
        _fileName = DebugAPI.ReadUTF(in);
    }

    public int Classify()
    {
        return _kind;
    }

    public String GetName()
    {
        return _name;
    }

    public long GetProcId()
    {
        return _procId;
    }

    public int GetId()
    {
        return _id;
    }

    public int GetSize()
    {
        return _size;
    }

    public String GetFileName()
    {
        return _fileName;
    }

    public String getDisplayText()
    {
        return _name;
    }

    public DebugClass GetSuper() throws DebugException
    {
        return _debugger.GetClass(_superId);
    }

    public DebugMethod[] GetMethods() throws DebugException
    {
        // Null means not fetched yet; a class with no methods caches an empty array, so the call
        // is made only once.
        if (_methods == null) {
            DataInputStream in = _debugger.Call(DebugAPI.CLASS_METHODS, _id);
            DebugMethod[] methods = new DebugMethod[DebugAPI.ReadInt(in)];
            for (int m = 0; m < methods.length; m++) {
                String name = DebugAPI.ReadUTF(in);
                DebugLineNumber[] lines = new DebugLineNumber[DebugAPI.ReadInt(in)];
                for (int i = 0; i < lines.length; i++)
                    lines[i] = new DebugLineNumber(DebugAPI.ReadInt(in), DebugAPI.ReadShort(in), m);
                DebugLocal[] locals = new DebugLocal[DebugAPI.ReadInt(in)];
                for (int i = 0; i < locals.length; i++)
                    locals[i] = new DebugLocal(_debugger, DebugAPI.ReadUTF(in),
                        new DebugScope(DebugAPI.ReadShort(in), DebugAPI.ReadShort(in)), DebugAPI.ReadInt(in));
                // The method index is its position in the reply; FindLineByPC uses it as an index
                // into GetMethods().
                methods[m] = new DebugMethod(this, m, name, lines, locals);
            }
            _methods = methods;
        }
        return _methods;
    }

    public DebugField[] GetFields() throws DebugException
    {
        if (_fields == null) {
            DataInputStream in = _debugger.Call(DebugAPI.CLASS_FIELDS, _id);
            DebugField[] fields = new DebugField[DebugAPI.ReadInt(in)];
            for (int f = 0; f < fields.length; f++)
                fields[f] = new DebugField(this, f, DebugAPI.ReadUTF(in), DebugAPI.ReadBoolean(in), DebugAPI.ReadBoolean(in));
            _fields = fields;
        }
        return _fields;
    }

    DebugAPI GetDebugger()
    {
        return _debugger;
    }

    // the sorted lines that have code
    public int[] GetLineNumbers() throws DebugException
    {
        TreeSet<Integer> set = new TreeSet<Integer>();
        DebugMethod[] methods = GetMethods();
        for (int m = 0; m < methods.length; m++)
            for (DebugLineNumber line : methods[m].GetLines())
                set.add(line.GetLine());
        int[] lines = new int[set.size()];
        int i = 0;
        for (Integer line : set)
            lines[i++] = line;
        return lines;
    }

    public DebugMethod FindMethod(String name) throws DebugException
    {
        // Cuts off a signature, so "run(int)" matches "run"; the first method with that name wins,
        // whatever its parameters.
        int paren = name.indexOf('(');
        if (paren != -1)
            name = name.substring(0, paren);
        DebugMethod[] methods = GetMethods();
        for (int m = 0; m < methods.length; m++)
            if (methods[m].GetName().equals(name))
                return methods[m];
        return null;
    }

    // the first code of the line, or null
    public DebugLineNumber FindLine(int line) throws DebugException
    {
        DebugMethod[] methods = GetMethods();
        // Methods are searched in reply order and lines in table order; a class with no line
        // entries gives null.
        for (int m = 0; m < methods.length; m++)
            for (DebugLineNumber l : methods[m].GetLines())
                if (l.GetLine() == line)
                    return l;
        return null;
    }

    // the line with code nearest to the given one, the later one on a tie
    public DebugLineNumber FindClosestLine(int line) throws DebugException
    {
        DebugLineNumber best = null;
        DebugMethod[] methods = GetMethods();
        for (int m = 0; m < methods.length; m++)
            for (DebugLineNumber l : methods[m].GetLines()) {
                // The first entry seeds best and is then compared with itself, which changes
                // nothing.
                if (best == null)
                    best = l;
                int d = Math.abs(l.GetLine() - line), bd = Math.abs(best.GetLine() - line);
                if (d < bd || (d == bd && l.GetLine() > best.GetLine()))
                    best = l;
            }
        return best;
    }

    // the line of the method that holds the pc
    public DebugLineNumber FindLineByPC(int methodIndex, short pc) throws DebugException
    {
        DebugLineNumber found = null;
        for (DebugLineNumber l : GetMethods()[methodIndex].GetLines())
            if (l.GetPC() <= pc && (found == null || l.GetPC() >= found.GetPC()))
                found = l;
        return found;
    }

    public String[] GetSourceLines() throws DebugException
    {
        if (_sourceLines == null) {
            // The cast needs the DebugAPI to be a SybaseVMAPI and fails with a ClassCastException
            // otherwise.
            InputStream stream = ((SybaseVMAPI) _debugger).OpenSourceFile(_name, _fileName.length() == 0 ? null : _fileName);
            // When no stream is found, an empty array is cached, so no further attempt is made
            // until UnLoadSourceLines.
            _sourceLines = stream == null ? new String[0] : Util.ReadSourceLines(stream);
        }
        return _sourceLines;
    }

    public void UnLoadSourceLines()
    {
        // The next GetSourceLines opens the source again.
        _sourceLines = null;
    }
}
