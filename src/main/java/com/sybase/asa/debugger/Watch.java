/*
 * Holds a named watch with its address, the debug API it belongs to, an enabled flag, a condition
 * string and a count. New watches start enabled, with an empty condition and a count of zero. Two
 * watches are equal when their names match, regardless of address or other state.
 */
package com.sybase.asa.debugger;

public class Watch implements IConditional {
	private boolean _enabled;
	private String _condition;
	private int _count;
	private IBaseDebug _api;
	private String _name;
	private Object _addr;

	public boolean equals(Object obj) {
		Watch other = (Watch) obj;
		return _name.equals(other._name);
	}

	public Watch(String name, Object addr, IBaseDebug api) {
		_api = api;
		_enabled = true;
		_condition = "";
		_count = 0;
		_name = name;
		_addr = addr;
	}

	public Object GetAddress() {
		return _addr;
	}

	public IBaseDebug GetAPI() {
		return _api;
	}

	public void SetEnabled(boolean enable) {
		_enabled = enable;
	}

	public boolean GetEnabled() {
		return _enabled;
	}

	public void SetCondition(String cond) {
		_condition = cond;
	}

	public String GetCondition() {
		return _condition;
	}

	public void SetCount(int count) {
		_count = count;
	}

	public int GetCount() {
		return _count;
	}

	public String GetName() {
		return _name;
	}
}
