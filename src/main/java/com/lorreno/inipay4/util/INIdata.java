package com.lorreno.inipay4.util;

import java.util.HashMap;

/**
 * Request and result data. getData gives null for an absent key, and null values are allowed.
 */
public class INIdata extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	public String getData(String key)
	{
		return get(key);
	}

	public void setData(String key, String value)
	{
		put(key, value);
	}

	public void addData(INIdata data)
	{
		putAll(data);
	}
}
