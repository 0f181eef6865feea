package com.sybase.asa.debugger;

/**
 * A debugged database connection: its id and name.
 */
public class DBConnectionInfo
{
    private int _id;
    private String _name;

    public DBConnectionInfo(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
}
