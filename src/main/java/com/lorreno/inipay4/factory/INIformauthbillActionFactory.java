/*
 * Checks that the required request values are present, then builds a plain-text message of "Name:
 * value" lines, each ending in CRLF, from the values held in the inherited ini store. The
 * constructor sets the inherited processing flags and the version string, and sets the billing
 * service port flag. makeMessage must validate first: it calls parameterCheck, writes fixed
 * headers and then request values in a fixed order into the inherited plainText buffer, and
 * returns that text. parameterCheckEnc is overridden with an empty body, so it adds no checks.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIformauthbillActionFactory extends INIActionFactory {
    /**
     * Sets the inherited flags after super(log, pid) so that they override whatever the base
     * constructor leaves there: encrypt, decrypt and TID making are on, and acknowledgement is
     * off.
     */
    public INIformauthbillActionFactory(Logger log, String pid) {
        super(log, pid);

        useDecrypt = true;
        useEncrypt = true;
        useMakeTid = true;
        useAck = false;

        // The inherited version value is extended through Tool.makeVersion. The same result is
        // logged on the next line and written into the Version header of every message.
        version = Tool.makeVersion(version, "Frmpyauthbill", "pure java 버전");

        log.info(pid + "START formpayauthbill (" + version + ")");

        // This flag is inherited from INIActionFactory and is set to true for this factory.
        this.isBILL_SVC_PORT = true;

    }

	@Override
    public String makeMessage() throws Exception {
        // Validation runs before any header is written. A missing required value therefore throws
        // before the buffer is replaced. It also makes sure mid is present before the MPGID line
        // takes its first 10 characters. A mid shorter than 10 characters would still throw
        // StringIndexOutOfBoundsException there.
        parameterCheck();

        // parameter set to plain text
        plainText = new StringBuffer();

        // Every header is built as "Name: value\r\n". A value that holds CR or LF would split into
        // extra lines.
        plainText.append("InitechCash: PayIt" + "\r\n");

        plainText.append("Version: " + version + "\r\n");

        plainText.append("EncryptionAlgorithm: SEED_CBC" + "\r\n");
        plainText.append("SignAlgorithm: SIGN_SHA1" + "\r\n");
        plainText.append("RsaKeyNum: 1" + "\r\n");

        // MPGID is 10자리
        plainText.append("MPGID: " + ini.getData("mid").substring(0,10)  + "\r\n");

        // Ack is always sent as 0 here. Unlike the hpp variant, this message also carries UIP and
        // moid.
        plainText.append("Ack: 0" + "\r\n");
        plainText.append("MID: " + ini.getData("mid") + "\r\n");
        plainText.append("TID: " + ini.getData("tid") + "\r\n");
        plainText.append("UID: " + ini.getData("uid") + "\r\n");

        plainText.append("UIP: " + ini.getData("uip") + "\r\n");
        plainText.append("URL: " + ini.getData("url") + "\r\n");
        plainText.append("moid: " + ini.getData("moid") + "\r\n");

        // goodname, uid, uip, moid, the buyer fields and the reserved fields are not checked. If
        // getData returns null for one of them, string concatenation writes the text "null".
        plainText.append("GoodName: " + ini.getData("goodname") + "\r\n");
        plainText.append("Price: " + ini.getData("price") + "\r\n");
        plainText.append("Currency: " + ini.getData("currency") + "\r\n");

        plainText.append("BuyerName: " + ini.getData("buyername") + "\r\n");
        plainText.append("BuyerTel: " + ini.getData("buyertel") + "\r\n");
        plainText.append("BuyerEmail: " + ini.getData("buyeremail") + "\r\n");

        plainText.append("PayMethod: " + ini.getData("paymethod") + "\r\n");

        plainText.append("SessionKey: " + ini.getData("sessionkey") + "\r\n");
        plainText.append("Encrypted: " + ini.getData("encrypted") + "\r\n");

        plainText.append("MerchantReserved1: " + ini.getData("merchantreserved1") + "\r\n");
        plainText.append("MerchantReserved2: " + ini.getData("merchantreserved2") + "\r\n");
        plainText.append("MerchantReserved3: " + ini.getData("merchantreserved3") + "\r\n");

        // Identifiers, price and pay method are logged at info level. Buyer details, the session
        // key and the encrypted value are logged only at debug level.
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

        // The returned string and the plainText field hold the same text.
        return plainText.toString();
    }

    /**
     * Checks run in a fixed order, and the first missing value logs an error and throws
     * INIpayException with its own code. keyPW is required here even though makeMessage does not
     * write it into the message.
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
	 * This factory adds no further checks at this step.
	 */
	@Override
	public void parameterCheckEnc() throws Exception {
	}

}
