/*
 * Builds the plain-text refund request headed "InitechCash: ReqRefund" from values in the
 * inherited ini data. makeMessage first calls parameterCheck, which throws an INIpayException code
 * for the first required value that Tool.checkNull flags. It then writes one CRLF-terminated "Key:
 * value" line per field and returns the text.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIrefundvacctActionFactory extends INIActionFactory {

   public INIrefundvacctActionFactory(Logger log, String pid) {
        super(log,pid);

        // These inherited flags are assigned after super(log,pid), so these values replace
        // whatever the base constructor set.
        this.useDecrypt = false;
        this.useEncrypt = true ;
        this.useMakeTid = false;
        this.useAck     = false;
        this.isNetcancel = false;

        // The inherited version is replaced by Tool.makeVersion's result tagged "Refundvacct".
        // That string then appears both in the start log and in the Version line of every message.
        version = Tool.makeVersion(version, "Refundvacct", "pure java 버전");
        log.info(pid+"START refundvacct ("+version+")");
    }

    public String makeMessage() throws Exception {
        parameterCheck();

        // A new buffer on each call keeps a second makeMessage call from appending to the previous
        // message.
        plainText = new StringBuffer();

        plainText.append("InitechCash: ReqRefund\r\n");                          //default
        plainText.append("Version: ").append(version).append("\r\n");          //default
        plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");                   //default
        plainText.append("SignAlgorithm: SIGN_SHA1\r\n");                        //default
        plainText.append("RsaKeyNum: 1\r\n");                                    //default
        plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
        plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
        plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n");
        plainText.append("Msg: ").append(ini.getData("cancelMsg")).append("\r\n");
        plainText.append("SessionKey: ").append(ini.getData("sessionkey")).append("\r\n");
        plainText.append("Encrypted: ").append(ini.getData("encrypted")).append("\r\n");
        plainText.append("MerchantReserved: ").append(ini.getData("merchantreserved")).append("\r\n");

        log.info(pid+"MID       : "+ini.getData("mid"));
        log.info(pid+"TID       : "+ini.getData("tid"));
        log.info(pid+"CANCELMSG : "+ini.getData("cancelMsg"));

        log.debug(pid+"MSG TO PG : "+plainText.toString());
        return plainText.toString();
    }

    // Verify required request parameters
    private void parameterCheck() throws Exception {

        // Checks run in a fixed order and stop at the first failure, so the code names one missing
        // value: with keyPW set and both mid and tid empty, 9202 is thrown. keyPW is required
        // although no message line carries it.
        if ( Tool.checkNull(ini.getData("keyPW")) ) {
            log.error(pid+"KEYPASSWORD is NULL");
            throw new INIpayException("9201");
        } else if ( Tool.checkNull(ini.getData("mid")) ) {
            log.error(pid+"MID is NULL");
            throw new INIpayException("9202");
        } else if ( Tool.checkNull(ini.getData("tid")) ) {
            log.error(pid+"TID is NULL");
            throw new INIpayException("9204");
        } else if ( Tool.checkNull(ini.getData("refundacctnum")) ) {
            log.error(pid+"REFUNDACCTNUM is NULL");
            throw new INIpayException("9240");
        } else if ( Tool.checkNull(ini.getData("refundbankcode")) ) {
            log.error(pid+"REFUNDBANKCODE is NULL");
            throw new INIpayException("9241");
        } else if ( Tool.checkNull(ini.getData("refundacctname")) ) {
            log.error(pid+"REFUNDACCTNAME is NULL");
            throw new INIpayException("9242");
        }
    }

    /**
     * Does nothing for this action; the required-value checks run only in parameterCheck at the
     * start of makeMessage.
     */
    public void parameterCheckEnc() throws Exception {
    }

}
