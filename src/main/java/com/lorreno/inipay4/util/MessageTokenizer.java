package com.lorreno.inipay4.util;

/**
 * Splits a text at every occurrence of the whole delimiter string (unlike StringTokenizer, which
 * splits at any of its characters). A null text has no tokens.
 */
public class MessageTokenizer
{
	private String text;
	private String delim;
	private int pos;

	public MessageTokenizer(String text, String delim)
	{
		this.text = text;
		this.delim = delim;
		this.pos = (text == null) ? -1 : 0;
	}

	public boolean hasMoreTokens()
	{
		return pos >= 0 && pos < text.length();
	}

	public String nextToken()
	{
		int end = text.indexOf(delim, pos);
		String token;
		if (end < 0) {
			token = text.substring(pos);
			pos = -1;
		} else {
			token = text.substring(pos, end);
			pos = end + delim.length();
		}
		return token;
	}
}
