/*
 * Builds the plain-text PayIt request for a form payment from values held in the shared ini data
 * store. makeMessage first runs parameterCheck, which stops at the first required field that fails
 * Tool.checkNull and throws INIpayException with that field's code. It then writes one "Key:
 * value" line per field, each ending in CRLF, into the inherited plainText buffer and returns it.
 * parameterCheckEnc is a separate step that normalises and derives card fields in ini, such as
 * splitting cavvxideci, and builds no text. The constructors only set inherited flags and the
 * version string.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIformpayActionFactory extends INIActionFactory {

	/**
	 * Sets all four inherited use flags to true and appends the formpay tag to the inherited
	 * version before logging it, so version already carries that tag when makeMessage writes it.
	 */
	public INIformpayActionFactory(Logger log, String pid) {
		super(log, pid);
		useDecrypt = true;
		useEncrypt = true;
		useMakeTid = true;
		useAck = true;
		version = Tool.makeVersion(version, "Frmpy", "pure java 버전");
		log.info(new StringBuffer().append(pid).append("START formpay (").append(version).append(")").toString());
	}

	/**
	 * Passes initversion to the superclass first, then does the same flag and version setup as the
	 * two-argument constructor.
	 */
	public INIformpayActionFactory(Logger log, String pid, String initversion) {
		super(log, pid, initversion);
		useDecrypt = true;
		useEncrypt = true;
		useMakeTid = true;
		useAck = true;
		version = Tool.makeVersion(version, "Frmpy", "pure java 버전");
		log.info(new StringBuffer().append(pid).append("START formpay (").append(version).append(")").toString());
	}
	/**
	 * Chooses the MPGID line of the request from the stored paymethod in ini; the argument is not
	 * read, and makeMessage passes that same stored value anyway. TPAY and VCard each get their
	 * own id, and any other method, including an empty one, falls back to the card id.
	 */
	public String getMPGID(String paymethod) {
		String MPGID = "";
		if("TPAY".equals(ini.getData("paymethod"))) {
			MPGID = "INIpayWECH";
		}else if("VCard".equals(ini.getData("paymethod"))) {
			MPGID = "INIpayISP_";
		}else {
			MPGID = "INIpayCARD";
		}
		return MPGID;
	}
	/**
	 * Validation runs before the buffer is touched, so a missing field throws without any partial
	 * message being built; plainText is replaced on every call rather than appended to.
	 */
	public String makeMessage()
			throws Exception {
			parameterCheck();

		plainText = new StringBuffer();
		plainText.append("InitechCash: PayIt\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		plainText.append("MPGID: ").append(getMPGID(ini.getData("paymethod"))).append("\r\n");
		plainText.append("Ack: 1\r\n");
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
		plainText.append("RecvName: ").append(ini.getData("recvname")).append("\r\n");
		plainText.append("RecvTel: ").append(ini.getData("recvtel")).append("\r\n");
		plainText.append("RecvMsg: ").append(ini.getData("recvmsg")).append("\r\n");
		plainText.append("RecvAddr: ").append(ini.getData("recvaddr")).append("\r\n");
		plainText.append("RecvPostNum: ").append(ini.getData("recvpostnum")).append("\r\n");
		plainText.append("PayMethod: ").append(ini.getData("paymethod")).append("\r\n");
		plainText.append("Language: ").append(ini.getData("language")).append("\r\n");
		plainText.append("SessionKey: ").append(ini.getData("sessionkey")).append("\r\n");
		plainText.append("Encrypted: ").append(ini.getData("encrypted")).append("\r\n");
		plainText.append("MerchantReserved1: ").append(ini.getData("merchantreserved1")).append("\r\n");
		plainText.append("MerchantReserved2: ").append(ini.getData("merchantreserved2")).append("\r\n");
		plainText.append("MerchantReserved3: ").append(ini.getData("merchantreserved3")).append("\r\n");
		plainText.append("SvcCode: ").append(ini.getData("svccode")).append("\r\n");

		// Identifiers, goods and price go to info level, while buyer contact data, session key,
		// encrypted payload and the full message go only to debug.
		log.info(new StringBuffer().append(pid).append("MID : ").append(ini.getData("mid")).toString());
		log.info(new StringBuffer().append(pid).append("TID : ").append(ini.getData("tid")).toString());
		log.info(new StringBuffer().append(pid).append("GOODNAME : ").append(ini.getData("goodname")).toString());
		log.info(new StringBuffer().append(pid).append("PRICE : ").append(ini.getData("price")).toString());
		log.debug(new StringBuffer().append(pid).append("BUYERNAME : ").append(ini.getData("buyername")).toString());
		log.debug(new StringBuffer().append(pid).append("BUYERTEL : ").append(ini.getData("buyertel")).toString());
		log.debug(new StringBuffer().append(pid).append("BUYEREMAIL : ").append(ini.getData("buyeremail")).toString());
		log.info(new StringBuffer().append(pid).append("PAYMETHOD : ").append(ini.getData("paymethod")).toString());
		log.debug(new StringBuffer().append(pid).append("SESSIONKEY : ").append(ini.getData("sessionkey")).toString());
		log.debug(new StringBuffer().append(pid).append("ENCRYPTED : ").append(ini.getData("encrypted")).toString());
		log.debug(new StringBuffer().append(pid).append("MSG TO PG : ").append(plainText.toString()).toString());

		return plainText.toString();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so when several fields are
	 * missing the thrown code belongs to the earliest one; for example, a missing mid and tid
	 * together yield 9202.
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
		// Only the TPAY method demands the two wech fields; every other method skips them.
		if("TPAY".equals(ini.getData("paymethod")))	{
			if (Tool.checkNull(ini.getData("wech_authcode"))) {
				log.error(new StringBuffer().append(pid).append("WECH_AuthCode is NULL").toString());
				throw new INIpayException("9236");
			}
			if (Tool.checkNull(ini.getData("wech_companynumber"))) {
				log.error(new StringBuffer().append(pid).append("WECH_CompanyNumber is NULL").toString());
				throw new INIpayException("9237");
			}
		}
	}

	/**
	 * Rewrites ini in place: it supplies a default, splits a combined value and derives or
	 * prefixes card fields, throwing INIpayException when a length rule fails.
	 */
	public void parameterCheckEnc()
		throws Exception {

		// An empty cardpoint becomes "0", so it is never left blank after this step.
		if (Tool.checkNull(ini.getData("cardpoint")))
			ini.setData("cardpoint", "0");

		// An empty cavvxideci is left alone, and no cavv, xid or eci keys are set from it.
		if (Tool.checkNull(ini.getData("cavvxideci"))) {
		} else {
			log.info(new StringBuffer().append(pid).append("Set CAVV + XID + ECI.").toString());

			// The value must be exactly 58 characters so the fixed split below lines up: 28 for
			// cavv, 28 for xid and 2 for eci, that is indices 0-27, 28-55 and 56-57.
			if (ini.getData("cavvxideci").length() != 58) {
				log.error(new StringBuffer().append(pid).append("cavvxideci Length Check.").toString());
				throw new INIpayException("9238");
			}
			ini.setData("cavv", ini.getData("cavvxideci").substring(0, 28));
			ini.setData("xid", ini.getData("cavvxideci").substring(28, 56));
			ini.setData("eci", ini.getData("cavvxideci").substring(56, 58));
		}

		// Only when no card prefix was given, exauthflg is "1" and src_code is "K" is the prefix
		// taken from kbapp_otc. In that case kbapp_otc must be exactly 21 characters, and its
		// first six characters become kbapp_cardprefix.
		if (	Tool.checkNull(ini.getData("kbapp_cardprefix")) &&
				"1".equals(ini.getData("exauthflg")) &&
				"K".equals(ini.getData("src_code")	)	) {

			if (ini.getData("kbapp_otc").length() != 21) {
				log.error(new StringBuffer().append(pid).append("kbapp_otc Length Check.").toString());
				throw new INIpayException("9239");
			}else{
				ini.setData("kbapp_cardprefix", ini.getData("kbapp_otc").substring(0, 6));
			}
		}

		// For src_code "L" a non-empty cardtrid gets a leading "T", so "12345" becomes "T12345".
		// The check does not look for an existing "T", so a second run would add another.
		if (	"L".equals(ini.getData("src_code")	) && !Tool.checkNull(ini.getData("cardtrid"))	) {
			ini.setData("cardtrid", new StringBuffer("T").append(ini.getData("cardtrid")).toString());
		}
	}



}
