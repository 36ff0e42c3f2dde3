package com.lorreno.inipay4.module;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signs and encrypts the messages to the gateway and checks and decrypts its answers. Signatures
 * are SHA1withRSA; a body is SEED-CBC under a fresh 16-byte key and iv, which go RSA-encrypted
 * (key then iv) as the session key. Texts are KSC5601; signatures, session keys and bodies are
 * Base64.
 */
public class DefaultCryptoModule
{
	private static final String CHARSET = "KSC5601";
	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();

	private PrivateKey privateKey;
	private X509Certificate pgCert;
	private Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();

	/**
	 * @param privateKey the merchant's private key
	 * @param pgCert the gateway's certificate
	 */
	public DefaultCryptoModule(PrivateKey privateKey, X509Certificate pgCert)
	{
		this.privateKey = privateKey;
		this.pgCert = pgCert;
	}

	void addCert(String name, X509Certificate cert)
	{
		certs.put(name, cert);
	}

	public String getSign(String text) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(text.getBytes(CHARSET));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	public boolean chkSign(String text, String sign) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(pgCert);
		signature.update(text.getBytes(CHARSET));
		return signature.verify(Base64.getDecoder().decode(sign));
	}

	/**
	 * @return {encrypted, sessionkey}
	 */
	public String[] encrypt(String text) throws Exception
	{
		byte[] keyAndIv = new byte[32];
		RANDOM.nextBytes(keyAndIv);

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pgCert.getPublicKey());

		return new String[] {
				Base64.getEncoder().encodeToString(seed(Cipher.ENCRYPT_MODE, keyAndIv, text.getBytes(CHARSET))),
				Base64.getEncoder().encodeToString(rsa.doFinal(keyAndIv)) };
	}

	public String decrypt(String sessionkey, String encrypted) throws Exception
	{
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] keyAndIv = rsa.doFinal(Base64.getDecoder().decode(sessionkey));

		return new String(seed(Cipher.DECRYPT_MODE, keyAndIv, Base64.getDecoder().decode(encrypted)), CHARSET);
	}

	/**
	 * @return the serial number of the certificate loaded under name
	 */
	public String getMPubSN(String name)
	{
		return certs.get(name).getSerialNumber().toString();
	}

	private static byte[] seed(int mode, byte[] keyAndIv, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "SEED"), new IvParameterSpec(keyAndIv, 16, 16));
		return cipher.doFinal(data);
	}
}
