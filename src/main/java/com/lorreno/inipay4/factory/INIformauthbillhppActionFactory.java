/*
 * Checks that the required request values are present, then writes them as CRLF-terminated "Name:
 * value" lines into the inherited plainText buffer. It runs the same nine checks, in the same
 * order and with the same codes, as the form authbill factory. Its message differs in three ways:
 * it has no Ack, UIP or moid headers, and it adds an empty Language header. The constructor sets
 * the inherited flags and version and marks the billing service port, and makeMessage depends on
 * parameterCheck passing first.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIformauthbillhppActionFactory extends INIActionFactory {
    /**
     * Runs after super(log, pid) so these values replace what the base constructor sets: encrypt,
     * decrypt and TID making are on, and acknowledgement is off.
     */
    public INIformauthbillhppActionFactory(Logger log, String pid) {
        super(log, pid);

        useDecrypt = true;
        useEncrypt = true;
        useMakeTid = true;
        useAck = false;

        // The version tag here is distinct from the form authbill factory's, and it appears in
        // both the log and the Version header.
        version = Tool.makeVersion(version, "authbill_hpp", "pure java 버전");

        log.info(pid + "START authbill hpp (" + version + ")");

        // This flag is inherited and is set to true for this factory.
        this.isBILL_SVC_PORT = true;

    }

	@Override
    public String makeMessage() throws Exception {
        // Must run before the MPGID line, which needs a non-null mid of at least 10 characters or
        // substring throws.
        parameterCheck();

        StringBuffer sb = new StringBuffer();


        sb.append("gYRISm4S7N5vt8pGE5ydlGIGwrBkyZD+EYbrdFRkHMGW143aEPQAAZ2SZbhMXslE");
        sb.append("op+EVWrFSQZF1XIETy+trlbhnedLRiSYvtaWwpD8Jgh/QRcLJUjk6Zperd4/U2Ha");
        sb.append("kMbdGn2BDOL07t52/CzXAU/Vih/vbd6jP/008qFPnEw=");


        // parameter set to plain text
        plainText = new StringBuffer();

        // The fixed headers match the form authbill factory: the SEED_CBC algorithm, the SIGN_SHA1
        // signature and RSA key number 1.
        plainText.append("InitechCash: PayIt" + "\r\n");

        plainText.append("Version: " + version + "\r\n");

        plainText.append("EncryptionAlgorithm: SEED_CBC" + "\r\n");
        plainText.append("SignAlgorithm: SIGN_SHA1" + "\r\n");
        plainText.append("RsaKeyNum: 1" + "\r\n");

        // MPGID is 10자리
        plainText.append("MPGID: " + ini.getData("mid").substring(0,10)  + "\r\n");

        // No Ack header follows MPGID in this variant, and UID is followed directly by URL, with
        // no UIP.
        plainText.append("MID: " + ini.getData("mid") + "\r\n");
        plainText.append("TID: " + ini.getData("tid") + "\r\n");
        plainText.append("UID: " + ini.getData("uid") + "\r\n");

        plainText.append("URL: " + ini.getData("url") + "\r\n");
        // No moid header is sent here. goodname, uid and the buyer and reserved fields are
        // unchecked, so a null from getData becomes the text "null".
        plainText.append("GoodName: " + ini.getData("goodname") + "\r\n");
        plainText.append("Price: " + ini.getData("price") + "\r\n");
        plainText.append("Currency: " + ini.getData("currency") + "\r\n");

        plainText.append("BuyerName: " + ini.getData("buyername") + "\r\n");
        plainText.append("BuyerTel: " + ini.getData("buyertel") + "\r\n");
        plainText.append("BuyerEmail: " + ini.getData("buyeremail") + "\r\n");

        plainText.append("PayMethod: " + ini.getData("paymethod") + "\r\n");
        // Language is always sent with an empty value.
        plainText.append("Language: " + "\r\n");

        plainText.append("SessionKey: " + ini.getData("sessionkey") + "\r\n");
        plainText.append("Encrypted: " + ini.getData("encrypted") + "\r\n");

        plainText.append("MerchantReserved1: " + ini.getData("merchantreserved1") + "\r\n");
        plainText.append("MerchantReserved2: " + ini.getData("merchantreserved2") + "\r\n");
        plainText.append("MerchantReserved3: " + ini.getData("merchantreserved3") + "\r\n");

        // Logging is split by level: identifiers, price and pay method go to info, and buyer
        // details, the session key and the encrypted value go to debug.
        log.info(pid + "MID : " + ini.getData("mid"));
        log.info(pid + "TID : " + ini.getData("tid"));
        log.info(pid + "GOODNAME : " + ini.getData("goodname"));
        log.info(pid + "PRICE : " + ini.getData("price"));
        log.debug(pid + "BUYERNAME : " + ini.getData("buyername"));
        log.debug(pid + "BUYERTEL : " + ini.getData("buyertel"));
        log.debug(pid + "BUYEREMAIL : " + ini.getData("buyeremail"));
        log.info(pid + "PAYMETHOD : " + ini.getData("paymethod"));
        log.debug(pid + "SESSIONKEY : " + ini.getData("sessionkey"));
        log.debug(pid + "ENCRYPTED : " + ini.getData("encrypted"));

        log.debug(pid + "MSG TO PG : " + plainText.toString());

        // Returns the text that is now held in plainText.
        return plainText.toString();
    }

    /**
     * Each check logs and throws INIpayException on the first missing value, so later values are
     * not checked once one fails. keyPW is required even though it is not written into this
     * message.
     */
    private void parameterCheck() throws Exception {
        if (Tool.checkNull(ini.getData("keyPW"))) {
            log.error(pid + "KEYPASSWORD is NULL");
            throw new INIpayException("9201");
        }

        if (Tool.checkNull(ini.getData("mid"))) {
            log.error(pid + "MID is NULL");
            throw new INIpayException("9202");
        }

        if (Tool.checkNull(ini.getData("tid"))) {
            log.error(pid + "TID is NULL");
            throw new INIpayException("9204");
        }

        if (Tool.checkNull(ini.getData("url"))) {
            log.error(pid + "URL is NULL");
            throw new INIpayException("9206");
        }

        if (Tool.checkNull(ini.getData("price"))) {
            log.error(pid + "PRICE is NULL");
            throw new INIpayException("9207");
        }

        if (Tool.checkNull(ini.getData("currency"))) {
            log.error(pid + "CURRENCY is NULL");
            throw new INIpayException("9224");
        }

        if (Tool.checkNull(ini.getData("paymethod"))) {
            log.error(pid + "PAYMETHOD is NULL");
            throw new INIpayException("9225");
        }

        if (Tool.checkNull(ini.getData("sessionkey"))) {
            log.error(pid + "SESSIONKEY is NULL");
            throw new INIpayException("9230");
        }

        if (Tool.checkNull(ini.getData("encrypted"))) {
            log.error(pid + "ENCRYPTED is NULL");
            throw new INIpayException("9212");
        }
    }

	/**
	 * The empty override means this variant adds no extra checks.
	 */
	@Override
	public void parameterCheckEnc() throws Exception {
	}

}
