/*
 * Base64-encodes bytes with the standard alphabet and padding, without line breaks.
 */
package com.lorreno.inipay4.util;

import java.util.Base64;

public class INIBase64Util
{
	public static byte[] encode(byte[] data)
	{
		return Base64.getEncoder().encode(data);
	}
}
