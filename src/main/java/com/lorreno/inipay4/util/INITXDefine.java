package com.lorreno.inipay4.util;

public class INITXDefine
{
	/**
	 * 전문의 기본 버전. Tool.makeVersion extends it per request kind.
	 */
	public static final String TXVERSION = "4100";

	/**
	 * When true, setParameter also prints its settings to standard output.
	 */
	public static boolean SYSLOGMODE = false;

	/**
	 * The mid whose keys INILite requests use (key/INILITEKEY under inipayHome).
	 */
	public static final String INILITE_MID = "INILITEKEY";
}
