/*
 * Builds the plain-text request headed "InitechCash: RePay" from mid, tid, price and related
 * values in the inherited ini data. makeMessage calls parameterCheck first. That method requires
 * keyPW, mid, oldtid, price and confirm_price, and it requires a 40-character oldtid unless
 * ismobil is "true". It throws an INIpayException code on the first failure. Only after these
 * checks pass is a fresh buffer of CRLF-terminated "Key: value" lines built and returned.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIrepayActionFactory extends INIActionFactory {

    public INIrepayActionFactory(Logger log, String pid) {
        super(log,pid);

        // Flags are assigned after super(log,pid), so they override whatever the base constructor
        // set.
        this.useDecrypt = true;
        this.useEncrypt = true;
        this.useMakeTid = true;
        this.useAck     = false;
        this.isNetcancel = false;

        version = Tool.makeVersion(version, "Repay", "pure java 버전");

        log.info(pid+"START repay ("+version+")");

    }

    public String makeMessage() throws Exception {
        parameterCheck();

        plainText = new StringBuffer();

        plainText.append("InitechCash: RePay\r\n");                //default
        plainText.append("Version: ").append(version).append("\r\n");            //default
        plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");     //default
        plainText.append("SignAlgorithm: SIGN_SHA1\r\n");          //default
        plainText.append("RsaKeyNum: 1\r\n");                      //default
        // MPGID is the first ten characters of mid, so mid must hold at least ten characters; a
        // shorter one makes substring throw StringIndexOutOfBoundsException.
        plainText.append("MPGID: ").append(ini.getData("mid").substring(0,10)).append("\r\n");
        plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
        plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
        // UID carries the same mid value, not a separate field from ini.
        plainText.append("UID: ").append(ini.getData("mid")).append("\r\n");

        plainText.append("Price: ").append(ini.getData("price")).append("\r\n");
        plainText.append("confirm_price: ").append(ini.getData("confirm_price")).append("\r\n");
        plainText.append("Currency: ").append(ini.getData("currency")).append("\r\n");

        plainText.append("BuyerEmail: ").append(ini.getData("buyeremail")).append("\r\n");
        plainText.append("SessionKey: ").append(ini.getData("sessionkey")).append("\r\n");
        plainText.append("Encrypted: ").append(ini.getData("encrypted")).append("\r\n");
        plainText.append("MerchantReserved1: ").append(ini.getData("merchantreserved1")).append("\r\n");
        plainText.append("MerchantReserved2: ").append(ini.getData("merchantreserved2")).append("\r\n");
        plainText.append("MerchantReserved3: ").append(ini.getData("merchantreserved3")).append("\r\n");

        log.info(pid+"MID : "+ini.getData("mid"));
        // The label reads OIDTID, but the logged value is oldtid, the id whose length
        // parameterCheck tests.
        log.info(pid+"OIDTID : "+ini.getData("oldtid"));
        log.info(pid+"TID : "+ini.getData("tid"));
        log.info(pid+"PRICE         : "+ini.getData("price"));
        log.info(pid+"CONFIRM_PRICE : "+ini.getData("confirm_price"));
        log.info(pid+"MerchantReserved1 : "+ini.getData("merchantreserved1"));
        log.info(pid+"MerchantReserved2 : "+ini.getData("merchantreserved2"));
        log.info(pid+"MerchantReserved3 : "+ini.getData("merchantreserved3"));

        log.debug(pid+"MSG TO PG : "+plainText.toString());

        return plainText.toString();
    }

    // Verify required request parameters
    private void parameterCheck() throws Exception {

        // The first failing check decides the code: with keyPW and mid set but oldtid empty, 9204
        // is thrown before price is looked at.
        if ( Tool.checkNull(ini.getData("keyPW")) ) {
            log.error(pid+"KEYPASSWORD is NULL");
            throw new INIpayException("9201");
        } else if ( Tool.checkNull(ini.getData("mid")) ) {
            log.error(pid+"MID is NULL");
            throw new INIpayException("9202");
        } else if ( Tool.checkNull(ini.getData("oldtid")) ) {
            log.error(pid+"TID is NULL");
            throw new INIpayException("9204");
        } else if ( Tool.checkNull(ini.getData("price")) ) {
            log.error(pid+"PRICE is NULL");
            throw new INIpayException("9207");
        } else if ( Tool.checkNull(ini.getData("confirm_price")) ) {
            // price and confirm_price share code 9207, so only the logged message tells which of
            // the two was missing.
            log.error(pid+"CONFIRM_PRICE is NULL");
            throw new INIpayException("9207");
        } else if ((ini.getData("oldtid").trim().length()!=40)&&!ini.getData("ismobil").equals("true")) {
            // Non-mobile requests need a 40-character original TID
            log.error(pid+"CHECK LENGTH OF OLDTID");
            // Reached when the trimmed oldtid is not 40 characters and ismobil is not exactly
            // "true". For example, a 38-character id throws here unless ismobil equals "true". A
            // 40-character id, or one that is 40 after trimming surrounding spaces, skips this
            // check whatever ismobil holds, because && never reads ismobil then.
            throw new INIpayException("9400");
        }

    }

    /**
     * Does nothing here; validation happens only in parameterCheck.
     */
    public void parameterCheckEnc() throws Exception {
    }

}
