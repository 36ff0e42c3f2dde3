package com.lorreno.inipay4.module;

import com.lorreno.inipay4.util.INIdata;
import com.lorreno.inipay4.util.MessageTokenizer;

public class MessageModule
{
	/**
	 * Splits text into items at itemDelim and each item at its first kvDelim; key and value are
	 * trimmed. An item without kvDelim is skipped, and a null text gives an empty INIdata.
	 */
	public INIdata parseMessage(String text, String itemDelim, String kvDelim)
	{
		INIdata data = new INIdata();
		MessageTokenizer token = new MessageTokenizer(text, itemDelim);
		while (token.hasMoreTokens()) {
			String item = token.nextToken();
			int idx = item.indexOf(kvDelim);
			if (idx > 0) {
				data.setData(item.substring(0, idx).trim(), item.substring(idx + kvDelim.length()).trim());
			}
		}
		return data;
	}
}
