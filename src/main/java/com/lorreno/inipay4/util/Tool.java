package com.lorreno.inipay4.util;

import com.lorreno.inipay4.module.MessageModule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Tool
{
	private static final AtomicInteger SEQ = new AtomicInteger();

	/**
	 * @return true for null or blank
	 */
	public static boolean checkNull(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Gives the literal "" for null and the object's own text otherwise.
	 */
	public static String changeNulltoSpace(Object value)
	{
		return (value == null) ? "" : value.toString();
	}

	/**
	 * A fresh prefix for the log lines of one transaction, e.g. "[143012345-0007] ".
	 */
	public static String getPID()
	{
		return "[" + new SimpleDateFormat("HHmmssSSS").format(new Date()) + "-"
				+ String.format("%04d", SEQ.incrementAndGet() % 10000) + "] ";
	}

	/**
	 * Returns the version extended by the name, e.g. ("4100", "Frmpy", ..) gives "4100-Frmpy".
	 */
	public static String makeVersion(String version, String name, String desc)
	{
		return version + "-" + name;
	}

	/**
	 * A 40-character TID: the paymethod padded or cut to 6, the mid (10), the time to the
	 * millisecond (17) and a 7-digit sequence.
	 */
	public static String makeTid(String paymethod, String mid) throws Exception
	{
		String method = rpad(String.valueOf(paymethod), 6, '_').substring(0, 6);
		String tid = method + mid + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%07d", SEQ.incrementAndGet() % 10000000);
		if (tid.length() != 40) {
			throw new Exception("MAKE_TID_FAIL");
		}
		return tid;
	}

	/**
	 * @return the seconds between two millisecond times, e.g. "0.012"
	 */
	public static String getLapTime(long start, long end)
	{
		return BigDecimal.valueOf(end - start, 3).toPlainString();
	}

	/**
	 * @return the value of key in src, whose items are split at itemDelim and key from value at
	 *         kvDelim; null when absent
	 */
	public static String parseValue(String src, String key, String itemDelim, String kvDelim)
	{
		return new MessageModule().parseMessage(src, itemDelim, kvDelim).getData(key);
	}

	public static String rpad(String value, int length, char pad)
	{
		StringBuffer sb = new StringBuffer(value);
		while (sb.length() < length) {
			sb.append(pad);
		}
		return sb.toString();
	}
}
