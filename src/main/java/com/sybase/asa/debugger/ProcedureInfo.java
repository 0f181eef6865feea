/*
 * Value object for one catalog routine: its long id, the name shown to users, the plain name, the
 * owner and a table. The constructor sets all five and nothing here changes them.
 */
package com.sybase.asa.debugger;

/**
 * A procedure, trigger or event of the catalog.
 */
public class ProcedureInfo
{
    private long _id;
    private String _displayName;
    private String _name;
    private String _owner;
    private String _table;

    public ProcedureInfo(long id, String displayName, String name, String owner, String table)
    {
        _id = id;
        _displayName = displayName;
        _name = name;
        _owner = owner;
        _table = table;
    }

    public long getId()
    {
        return _id;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getName()
    {
        return _name;
    }

    public String getOwner()
    {
        return _owner;
    }

    // the table of a trigger, else null
    public String getTable()
    {
        return _table;
    }
}
