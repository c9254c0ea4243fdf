/*
 * Stand-in for com.wm.util.Values, which no registry serves: a small working replacement with the
 * members that ProcessINInterfaceTables and DBMonitor call. It keeps named values in the order set.
 */
package com.wm.util;

import java.util.LinkedHashMap;

public class Values
{
	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	/**
	 * Sets the value stored under the key.
	 */
	public void setValue(String key, Object value)
	{
		values.put(key, value);
	}

	/**
	 * Sets the value stored under the key.
	 */
	public void put(String key, Object value)
	{
		setValue(key, value);
	}

	/**
	 * Returns the value stored under the key, or null when the key is absent.
	 */
	public Object get(String key)
	{
		return values.get(key);
	}

	/**
	 * Returns the value stored under the key as a string, or null when the key is absent.
	 */
	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Lists the keys and values, as {KEY=value, ...}.
	 */
	public String toString()
	{
		return values.toString();
	}
}
