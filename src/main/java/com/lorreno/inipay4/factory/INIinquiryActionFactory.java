/*
 * Builds an unencrypted ReqInquiry message for an existing transaction from the mid, tid and
 * merchantreserved values in the shared ini data. makeMessage validates through parameterCheck
 * before writing CRLF-terminated lines into the inherited plainText buffer, and the constructor
 * switches off every inherited use flag and isNetcancel.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIinquiryActionFactory extends INIActionFactory {

	public INIinquiryActionFactory(Logger log, String pid) {
		super(log, pid);
		useDecrypt = false;
		useEncrypt = false;
		useMakeTid = false;
		useAck = false;
		isNetcancel = false;
		version = Tool.makeVersion(version, "Inquiry", "pure java 버전");
		log.info(new StringBuffer().append(pid).append("START inquiry (").append(version).append(")").toString());
	}

	public String makeMessage()
		throws Exception {
		parameterCheck();

		plainText = new StringBuffer();
		plainText.append("InitechCash: ReqInquiry\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		// The header declares no encryption, in line with the constructor turning useEncrypt and
		// useDecrypt off, while still naming SIGN_SHA1 as the signature.
		plainText.append("EncryptionAlgorithm: NO_ENCRYPTION\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
		plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
		plainText.append("MerchantReserved: ").append(ini.getData("merchantreserved")).append("\r\n");

		log.info(new StringBuffer().append(pid).append("MID : ").append(ini.getData("mid")).toString());
		log.info(new StringBuffer().append(pid).append("TID : ").append(ini.getData("tid")).toString());
		log.debug(new StringBuffer().append(pid).append("MSG TO PG : ").append(plainText.toString()).toString());

		return plainText.toString();
	}

	/**
	 * Only keyPW, mid and tid are required; merchantreserved may be empty and is written as
	 * getData returns it.
	 */
	private void parameterCheck()
		throws Exception {

		if (Tool.checkNull(ini.getData("keyPW"))) {
			log.error(new StringBuffer().append(pid).append("KEYPASSWORD is NULL").toString());
			throw new INIpayException("9201");
		}
		if (Tool.checkNull(ini.getData("mid"))) {
			log.error(new StringBuffer().append(pid).append("MID is NULL").toString());
			throw new INIpayException("9202");
		}
		if (Tool.checkNull(ini.getData("tid"))) {
			log.error(new StringBuffer().append(pid).append("TID is NULL").toString());
			throw new INIpayException("9204");
		}
	}

	/**
	 * Nothing is prepared for an inquiry.
	 */
	public void parameterCheckEnc()
		throws Exception {
		//nothing
	}



}
