/*
 * Holds the catalog id and name of a Java class, both fixed when it is built.
 */
package com.sybase.asa.debugger;

/**
 * A Java class of the catalog.
 */
public class ClassInfo
{
    private long _id;
    private String _name;

    public ClassInfo(long id, String name)
    {
        _id = id;
        _name = name;
    }

    public long getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
}
