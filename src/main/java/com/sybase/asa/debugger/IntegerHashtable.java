/*
 * Wraps a java.util.Hashtable so callers can pass int keys, which are boxed to Integer. Results
 * are as Hashtable gives them: null values are refused, and get or remove give null for an absent
 * key.
 */
package com.sybase.asa.debugger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table of objects keyed by int.
 */
class IntegerHashtable
{
    private Hashtable<Integer, Object> _table = new Hashtable<Integer, Object>();

    public Object put(int key, Object value)
    {
        return _table.put(key, value);
    }

    public Object get(int key)
    {
        return _table.get(key);
    }

    public Object remove(int key)
    {
        return _table.remove(key);
    }

    public Enumeration<Object> elements()
    {
        return _table.elements();
    }

    public int size()
    {
        return _table.size();
    }

    public void clear()
    {
        _table.clear();
    }
}
