/*
 * Builds the plain-text payment request headed "InitechCash: PayIt", with a fixed "Ack: 1" line.
 * It draws buyer, receiver, goods, price and session values from the inherited ini data.
 * makeMessage runs parameterCheck first, which tests fourteen values in a fixed order and throws
 * an INIpayException code for the first one Tool.checkNull flags. A fresh buffer is then filled
 * with CRLF-terminated "Key: value" lines and returned. Identifiers, goods, price and pay method
 * go to the info log, while buyer contact and session fields go only to the debug log.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIsecurepayActionFactory extends INIActionFactory {

    public INIsecurepayActionFactory(Logger log, String pid) {
        super(log,pid);
        // Flags are assigned after super(log,pid), so they replace whatever the base constructor
        // set; isNetcancel is not assigned here and keeps the base class's value.
        this.useDecrypt = true;
        this.useEncrypt = false ;
        this.useMakeTid = true;
        this.useAck     = true;

        // The inherited version is replaced by Tool.makeVersion's result tagged "Secur". It then
        // appears in the start log and in every message's Version line.
        version = Tool.makeVersion(version, "Secur", "pure java 버전");
        log.info(pid+"START securepay ("+version+")");
    }

    public String makeMessage() throws Exception {
        parameterCheck();

        // A new buffer per call stops repeated makeMessage calls from appending to an earlier
        // message.
        plainText = new StringBuffer();

        plainText.append("InitechCash: PayIt\r\n");                //default
        plainText.append("Version: ").append(version).append("\r\n");            //default
        plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");     //default
        plainText.append("SignAlgorithm: SIGN_SHA1\r\n");          //default
        plainText.append("RsaKeyNum: 1\r\n");                      //default
        // MPGID takes the first ten characters of mid, so mid needs at least ten characters; a
        // shorter mid makes substring throw StringIndexOutOfBoundsException.
        plainText.append("MPGID: ").append(ini.getData("mid").substring(0,10)).append("\r\n");
        // Ack is written as the constant 1 in every message, whatever the useAck flag holds.
        plainText.append("Ack: 1\r\n");                            //default

        plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
        plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
        // uid, cardcode, the Recv values and the three MerchantReserved values are not required by
        // parameterCheck, so they are written as getData returns them. If getData returns a null
        // String, StringBuffer.append writes the text null.
        plainText.append("UID: ").append(ini.getData("uid")).append("\r\n");

        plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n");
        plainText.append("URL: ").append(ini.getData("url")).append("\r\n");
        plainText.append("CardCode: ").append(ini.getData("cardcode")).append("\r\n");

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

        plainText.append("SessionKey: ").append(ini.getData("sessionkey")).append("\r\n");
        plainText.append("Encrypted: ").append(ini.getData("encrypted")).append("\r\n");
        plainText.append("MerchantReserved1: ").append(ini.getData("merchantreserved1")).append("\r\n");
        plainText.append("MerchantReserved2: ").append(ini.getData("merchantreserved2")).append("\r\n");
        plainText.append("MerchantReserved3: ").append(ini.getData("merchantreserved3")).append("\r\n");

        log.info(pid+"MID : "+ini.getData("mid"));
        log.info(pid+"TID : "+ini.getData("tid"));
        log.info(pid+"GOODNAME : "+ini.getData("goodname"));
        log.info(pid+"PRICE : "+ini.getData("price"));
        // The buyer contact details here, and the session key and encrypted payload below, use
        // log4j debug level. They are therefore output only when debug is enabled for this logger.
        log.debug(pid+"BUYERNAME : "+ini.getData("buyername"));
        log.debug(pid+"BUYERTEL : "+ini.getData("buyertel"));
        log.debug(pid+"BUYEREMAIL : "+ini.getData("buyeremail"));
        log.info(pid+"PAYMETHOD : "+ini.getData("paymethod"));
        log.debug(pid+"SESSIONKEY : "+ini.getData("sessionkey"));
        log.debug(pid+"ENCRYPTED : "+ini.getData("encrypted"));

        // The full message, with every field, is also logged only at debug level.
        log.debug(pid+"MSG TO PG : "+plainText.toString());
        return plainText.toString();
    }

    // Verify required request parameters
    private void parameterCheck() throws Exception {

        // Only the first missing value is reported. For example, with everything present except
        // buyertel and sessionkey, 9228 is thrown because buyertel is tested before sessionkey.
        if ( Tool.checkNull(ini.getData("keyPW")) ) {
            log.error(pid+"KEYPASSWORD is NULL");
            throw new INIpayException( "9201");
        } else if ( Tool.checkNull(ini.getData("mid")) ) {
            log.error(pid+"MID is NULL");
            throw new INIpayException( "9202");
        } else if ( Tool.checkNull(ini.getData("tid")) ) {
            log.error(pid+"TID is NULL");
            throw new INIpayException( "9204");
        } else if ( Tool.checkNull(ini.getData("uip")) ) {
            log.error(pid+"UIP is NULL");
            throw new INIpayException( "9205");
        } else if ( Tool.checkNull(ini.getData("url")) ) {
            log.error(pid+"URL is NULL");
            throw new INIpayException( "9206");
        } else if ( Tool.checkNull(ini.getData("price")) ) {
            log.error(pid+"PRICE is NULL");
            throw new INIpayException( "9207");
        } else if ( Tool.checkNull(ini.getData("currency")) ) {
            log.error(pid+"CURRENCY is NULL");
            throw new INIpayException( "9224");
        } else if ( Tool.checkNull(ini.getData("paymethod")) ) {
            log.error(pid+"PAYMETHOD is NULL");
            throw new INIpayException( "9225");
        } else if ( Tool.checkNull(ini.getData("goodname")) ) {
            log.error(pid+"GOODNAME is NULL");
            throw new INIpayException( "9226");
        } else if ( Tool.checkNull(ini.getData("buyername")) ) {
            log.error(pid+"BUYERNAME is NULL");
            throw new INIpayException( "9227");
        } else if ( Tool.checkNull(ini.getData("buyertel")) ) {
            log.error(pid+"BUYERTEL is NULL");
            throw new INIpayException( "9228");
        } else if ( Tool.checkNull(ini.getData("buyeremail")) ) {
            log.error(pid+"BUYEREMAIL is NULL");
            throw new INIpayException( "9229");
        } else if ( Tool.checkNull(ini.getData("sessionkey")) ) {
            log.error(pid+"SESSIONKEY is NULL");
            throw new INIpayException( "9230");
        } else if ( Tool.checkNull(ini.getData("encrypted")) ) {
            log.error(pid+"ENCRYPTED is NULL");
            throw new INIpayException( "9212");
        }
    }

    /**
     * Does nothing for this action; all required-value checks live in parameterCheck, which
     * makeMessage calls before building the message.
     */
    public void parameterCheckEnc() throws Exception {
    }

}
