/*
 * Builds a DefaultCryptoModule from two key files: the PKCS12 store opened with keyPW, and the
 * gateway certificate in PEM form. The merchant certificate is registered under the key folder's
 * name, and also as "mkey" when useMKey is set, so getMPubSN can find it by either name. The
 * constructor only records whether the crypto setting equals "execure", ignoring case.
 */
package com.lorreno.inipay4.module;

import com.lorreno.inipay4.util.INITXDefine;
import com.lorreno.inipay4.util.INIdata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Loads the keys under <inipayHome>/key: pgcert.pem, the gateway's X.509 certificate, and
 * <mid>/mcert.p12, the merchant's private key and certificate under keyPW (INILite requests use
 * the folder of INITXDefine.INILITE_MID).
 */
public class CryptoModuleMerge
{
	private boolean isExecure;

	public CryptoModuleMerge(INIdata ini)
	{
		isExecure = "execure".equalsIgnoreCase(ini.getData("crypto"));
	}

	public DefaultCryptoModule getCrypto(boolean isINILIT, boolean useMKey, INIdata ini) throws Exception
	{
		File keyDir = new File(ini.getData("inipayHome"), "key");
		String keyId = isINILIT ? INITXDefine.INILITE_MID : ini.getData("mid");
		// A null keyPW makes toCharArray throw a NullPointerException before any file is opened.
		char[] keyPW = ini.getData("keyPW").toCharArray();

		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(new File(keyDir, keyId), "mcert.p12"));
		try {
			store.load(in, keyPW);
		} finally {
			in.close();
		}
		// Only the first alias is read, so the private key and the merchant certificate both come
		// from the store's first entry.
		String alias = store.aliases().nextElement();
		X509Certificate mcert = (X509Certificate) store.getCertificate(alias);

		X509Certificate pgCert;
		in = new FileInputStream(new File(keyDir, "pgcert.pem"));
		try {
			pgCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}

		DefaultCryptoModule crypt = new DefaultCryptoModule((PrivateKey) store.getKey(alias, keyPW), pgCert);
		crypt.addCert(keyId, mcert);
		if (useMKey) {
			crypt.addCert("mkey", mcert);
		}
		return crypt;
	}

	public boolean getIsExecure()
	{
		return isExecure;
	}
}
