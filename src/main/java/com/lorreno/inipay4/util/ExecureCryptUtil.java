package com.lorreno.inipay4.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 for the HTTP relays. RC4 takes no iv, so the cipher key is the key bytes followed by the iv
 * bytes. Texts are EUC-KR; cipher texts are Base64.
 */
public class ExecureCryptUtil
{
	private static final String CHARSET = "EUC-KR";

	/**
	 * @param key Base64 of the key
	 */
	public String encrypt_RC4(String text, String key, String iv) throws Exception
	{
		return encrypt(text, Base64.getDecoder().decode(key), iv);
	}

	/**
	 * @param key Base64 of the key
	 */
	public String decrypt_RC4(String text, String key, String iv) throws Exception
	{
		byte[] plain = rc4(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(key), iv, Base64.getDecoder().decode(text.trim()));
		return new String(plain, CHARSET);
	}

	/**
	 * @param key the key as plain text
	 */
	public String encrypt_RC4_nodec(String text, String key, String iv) throws Exception
	{
		return encrypt(text, key.getBytes(CHARSET), iv);
	}

	private String encrypt(String text, byte[] key, String iv) throws Exception
	{
		return Base64.getEncoder().encodeToString(rc4(Cipher.ENCRYPT_MODE, key, iv, text.getBytes(CHARSET)));
	}

	private byte[] rc4(int mode, byte[] key, String iv, byte[] data) throws Exception
	{
		byte[] ivBytes = iv.getBytes(CHARSET);
		byte[] full = new byte[key.length + ivBytes.length];
		System.arraycopy(key, 0, full, 0, key.length);
		System.arraycopy(ivBytes, 0, full, key.length, ivBytes.length);

		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(mode, new SecretKeySpec(full, "ARCFOUR"));
		return cipher.doFinal(data);
	}
}
