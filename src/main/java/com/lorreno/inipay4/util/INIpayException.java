package com.lorreno.inipay4.util;

/**
 * Its message is the error code, e.g. "9201"; ErrorUtil.getErrorMessage gives the text.
 */
public class INIpayException extends Exception
{
	private static final long serialVersionUID = 1L;

	public INIpayException(String code)
	{
		super(code);
	}
}
