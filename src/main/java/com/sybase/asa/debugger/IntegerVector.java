/*
 * Stores ints in an array that starts with 8 slots and doubles when full, so add takes amortized
 * constant time. getInt checks the index against the used size, not the array length.
 */
package com.sybase.asa.debugger;

/**
 * A growable list of ints.
 */
class IntegerVector
{
    private int[] _data = new int[8];
    private int _size;

    public void add(int value)
    {
        if (_size == _data.length) {
            int[] data = new int[_size * 2];
            System.arraycopy(_data, 0, data, 0, _size);
            _data = data;
        }
        _data[_size++] = value;
    }

    public int getInt(int index)
    {
        if (index < 0 || index >= _size)
            throw new ArrayIndexOutOfBoundsException(index);
        return _data[index];
    }

    public int size()
    {
        return _size;
    }

    public void removeAllElements()
    {
        // Only resets the count; the array keeps its grown capacity and old values, which getInt
        // can no longer reach.
        _size = 0;
    }

    public void clear()
    {
        removeAllElements();
    }
}
