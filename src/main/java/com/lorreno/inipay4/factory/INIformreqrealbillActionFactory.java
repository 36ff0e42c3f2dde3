/*
 * Builds the plain-text ReqRealBill request from the shared ini data, following the same pattern
 * as the form payment factory but with a smaller field set. makeMessage first runs parameterCheck,
 * which throws INIpayException at the first required field failing Tool.checkNull. It may then
 * override the inherited useAck from ackflg before writing CRLF-terminated "Key: value" lines into
 * plainText. The constructor turns useAck off by default and turns on the inherited
 * isBILL_SVC_PORT flag; parameterCheckEnc does nothing here.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIformreqrealbillActionFactory extends INIActionFactory {

	/**
	 * The decrypt, encrypt and TID-creation flags are on, but Ack starts off and is only turned on
	 * per request by ackflg in makeMessage.
	 */
	public INIformreqrealbillActionFactory(Logger log, String pid) {
		super(log, pid);
		useDecrypt = true;
		useEncrypt = true;
		useMakeTid = true;
		useAck = false;
		version = Tool.makeVersion(version, "Frmpy_reqrealbill", "pure java 버전");
		log.info(new StringBuffer().append(pid).append("START reqrealbill (").append(version).append(")").toString());
		this.isBILL_SVC_PORT = true;
	}

	public String makeMessage()
				throws Exception {
			parameterCheck();
			// A non-empty ackflg decides Ack for this request: exactly "true" turns it on, and any
			// other text, such as "TRUE" or "1", turns it off. An empty ackflg keeps the current
			// flag, and because useAck is a field, the value set here persists on this instance.
			if(!"".equals(ini.getData("ackflg"))) useAck = "true".equals(ini.getData("ackflg"));

		plainText = new StringBuffer();
		plainText.append("InitechCash: ReqRealBill\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		// MPGID is the first ten characters of mid, so mid must be at least ten characters long.
		// parameterCheck only rejects an empty mid, and a shorter one makes substring throw
		// StringIndexOutOfBoundsException.
		plainText.append("MPGID: ").append(ini.getData("mid").substring(0 ,10)).append("\r\n");
		// The Ack line mirrors useAck as it stands after the ackflg override, written as 1 or 0.
		plainText.append("Ack: ").append(useAck ? "1" : "0").append("\r\n");
		plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
		plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
		plainText.append("UID: ").append(ini.getData("uid")).append("\r\n");
		plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n");
		plainText.append("URL: ").append(ini.getData("url")).append("\r\n");
		plainText.append("moid: ").append(ini.getData("moid")).append("\r\n");
		plainText.append("GoodName: ").append(ini.getData("goodname")).append("\r\n");
		plainText.append("Price: ").append(ini.getData("price")).append("\r\n");
		plainText.append("Currency: ").append(ini.getData("currency")).append("\r\n");
		plainText.append("BuyerName: ").append(ini.getData("buyername")).append("\r\n");
		plainText.append("BuyerTel: ").append(ini.getData("buyertel")).append("\r\n");
		plainText.append("BuyerEmail: ").append(ini.getData("buyeremail")).append("\r\n");
		plainText.append("PayMethod: ").append(ini.getData("paymethod")).append("\r\n");
		plainText.append("SessionKey: ").append(ini.getData("sessionkey")).append("\r\n");
		plainText.append("Encrypted: ").append(ini.getData("encrypted")).append("\r\n");
		plainText.append("MerchantReserved1: ").append(ini.getData("merchantreserved1")).append("\r\n");
		plainText.append("MerchantReserved2: ").append(ini.getData("merchantreserved2")).append("\r\n");
		plainText.append("MerchantReserved3: ").append(ini.getData("merchantreserved3")).append("\r\n");

		// moid is logged at info here as well; buyer details, session key, encrypted data and the
		// full message stay at debug.
		log.info(new StringBuffer().append(pid).append("MID : ").append(ini.getData("mid")).toString());
		log.info(new StringBuffer().append(pid).append("TID : ").append(ini.getData("tid")).toString());
		log.info(new StringBuffer().append(pid).append("GOODNAME : ").append(ini.getData("goodname")).toString());
		log.info(new StringBuffer().append(pid).append("PRICE : ").append(ini.getData("price")).toString());
		log.debug(new StringBuffer().append(pid).append("BUYERNAME : ").append(ini.getData("buyername")).toString());
		log.debug(new StringBuffer().append(pid).append("BUYERTEL : ").append(ini.getData("buyertel")).toString());
		log.debug(new StringBuffer().append(pid).append("BUYEREMAIL : ").append(ini.getData("buyeremail")).toString());
		log.info(new StringBuffer().append(pid).append("PAYMETHOD : ").append(ini.getData("paymethod")).toString());
		log.info(new StringBuffer().append(pid).append("MOID : ").append(ini.getData("moid")).toString());
		log.debug(new StringBuffer().append(pid).append("SESSIONKEY : ").append(ini.getData("sessionkey")).toString());
		log.debug(new StringBuffer().append(pid).append("ENCRYPTED : ").append(ini.getData("encrypted")).toString());
		log.debug(new StringBuffer().append(pid).append("MSG TO PG : ").append(plainText.toString()).toString());

		return plainText.toString();
	}

	/**
	 * Uses the same required fields, order and codes as the form payment check, minus the wech
	 * fields; the first failing field decides which code is thrown.
	 */
	private void parameterCheck() throws Exception {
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
		if (Tool.checkNull(ini.getData("url"))) {
			log.error(new StringBuffer().append(pid).append("URL is NULL").toString());
			throw new INIpayException("9206");
		}

		if (Tool.checkNull(ini.getData("price"))) {
			log.error(new StringBuffer().append(pid).append("PRICE is NULL").toString());
			throw new INIpayException("9207");
		}
		if (Tool.checkNull(ini.getData("currency"))) {
			log.error(new StringBuffer().append(pid).append("CURRENCY is NULL").toString());
			throw new INIpayException("9224");
		}
		if (Tool.checkNull(ini.getData("paymethod"))) {
			log.error(new StringBuffer().append(pid).append("PAYMETHOD is NULL").toString());
			throw new INIpayException("9225");
		}

		if (Tool.checkNull(ini.getData("goodname"))) {
			log.error(new StringBuffer().append(pid).append("GOODNAME is NULL").toString());
			throw new INIpayException("9226");
		}
		if (Tool.checkNull(ini.getData("buyername"))) {
			log.error(new StringBuffer().append(pid).append("BUYERNAME is NULL").toString());
			throw new INIpayException("9227");
		}
		if (Tool.checkNull(ini.getData("buyertel"))) {
			log.error(new StringBuffer().append(pid).append("BUYERTEL is NULL").toString());
			throw new INIpayException("9228");
		}
		if (Tool.checkNull(ini.getData("buyeremail"))) {
			log.error(new StringBuffer().append(pid).append("BUYEREMAIL is NULL").toString());
			throw new INIpayException("9229");
		}
		if (Tool.checkNull(ini.getData("sessionkey"))) {
			log.error(new StringBuffer().append(pid).append("SESSIONKEY is NULL").toString());
			throw new INIpayException("9230");
		}
		if (Tool.checkNull(ini.getData("encrypted"))) {
			log.error(new StringBuffer().append(pid).append("ENCRYPTED is NULL").toString());
			throw new INIpayException("9212");
		}

	}

	/**
	 * No card fields are derived for this request, so the step is left empty.
	 */
	public void parameterCheckEnc()
		throws Exception {
		//nothing
	}

}
