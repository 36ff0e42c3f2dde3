/*
 * Builds the plain-text request for the auth action as "Key: value" lines ending in CRLF, filled
 * from values read through ini.getData. The constructor sets the inherited flags and version.
 * makeMessage first runs parameterCheck, which throws INIpayException with a code for the first
 * required value that is missing. It then appends a fixed header, the merchant, order and buyer
 * fields, and the session key and encrypted payload. Finally it logs the key values and returns
 * the text, which also stays in the inherited plainText buffer.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIauthActionFactory extends INIActionFactory
{
	public INIauthActionFactory(final Logger log, final String pid)
    {
        // The parent constructor runs first, so the flag and version assignments below replace
        // whatever values it left in these inherited fields.
        super(log, pid);

        useDecrypt  = true;                  // 인증 실행전 복호화 진행
        useEncrypt  = false;                 // 인증 실행전 암호화 진행
        useMakeTid  = true;                  // 인증 실행전 tid 생성
        useAck      = false;                  // 인증 실행후 pg에 ack를 전송

        // The version is rebuilt from the inherited value with the tag "auth", and the result is
        // what the Version line of every message carries.
        version = Tool.makeVersion(version, "auth", "pure java 버전");

        log.info(pid+"START authbill ("+version+")");
    }
	
	public String makeMessage() throws Exception
	{
		// Validation runs before the buffer is replaced, so a missing field throws while plainText
		// still holds the previous message, if any.
		parameterCheck();
		
        // A new buffer on each call keeps a repeated call from appending to the previous message.
        plainText = new StringBuffer();
        
        plainText.append("InitechCash: PayIt\r\n");
        plainText.append("Version: ").append(version).append("\r\n");
        plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
        plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
        plainText.append("RsaKeyNum: 1\r\n");
        
        // substring(0, 10) needs mid to have at least 10 characters or it throws
        // StringIndexOutOfBoundsException. For a 12-character mid "abcdefghij12" the line reads
        // "MPGID: abcdefghij". parameterCheck tests mid only with Tool.checkNull, not its length.
        plainText.append("MPGID: ").append(ini.getData("mid").substring(0, 10)).append("\r\n");
        plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
        plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
        // uid, url, goodname, price, currency, the buyer fields and the reserved fields are not
        // validated here and go out exactly as getData returns them.
        plainText.append("UID: ").append(ini.getData("uid")).append("\r\n");
        plainText.append("URL: ").append(ini.getData("url")).append("\r\n");
        plainText.append("GoodName: ").append(ini.getData("goodname")).append("\r\n");
        plainText.append("Price: ").append(ini.getData("price")).append("\r\n");
        plainText.append("Currency: ").append(ini.getData("currency")).append("\r\n");
        plainText.append("BuyerName: ").append(ini.getData("buyername")).append("\r\n");
        plainText.append("BuyerTel: ").append(ini.getData("buyertel")).append("\r\n");
        plainText.append("BuyerEmail: ").append(ini.getData("buyeremail")).append("\r\n");
        
        plainText.append("PayMethod: ").append(ini.getData("paymethod")).append("\r\n");
        // This action always sends Language with an empty value.
        plainText.append("Language: ").append("").append("\r\n");
        plainText.append("SessionKey: ").append(ini.getData("sessionkey")).append("\r\n");
        plainText.append("Encrypted: ").append(ini.getData("encrypted")).append("\r\n");
        plainText.append("MerchantReserved1: ").append(ini.getData("merchantreserved1")).append("\r\n");
        plainText.append("MerchantReserved2: ").append(ini.getData("merchantreserved2")).append("\r\n");
        plainText.append("MerchantReserved3: ").append(ini.getData("merchantreserved3")).append("\r\n");
        
        log.info(pid+"MID : "+ini.getData("mid"));
        log.info(pid+"TID : "+ini.getData("tid"));
        log.info(pid+"GOODNAME : "+ini.getData("goodname"));
        log.info(pid+"PRICE : "+ini.getData("price"));
        // Buyer contact data, the session key and the encrypted payload are logged only at debug
        // level, while identifiers, goods name, price and pay method go to info.
        log.debug(pid+"BUYERNAME : "+ini.getData("buyername"));
        log.debug(pid+"BUYERTEL : "+ini.getData("buyertel"));
        log.debug(pid+"BUYEREMAIL : "+ini.getData("buyeremail"));
        log.info(pid+"PAYMETHOD : "+ini.getData("paymethod"));
        log.debug(pid+"SESSIONKEY : "+ini.getData("sessionkey"));
        
        log.debug(pid+"ENCRYPTED : "+ini.getData("encrypted"));
        log.debug(pid+"MSG TO PG : "+plainText.toString());
        
        
        return plainText.toString();
	}
	
	/**
	 * Checks keyPW, mid, tid, paymethod, sessionkey and encrypted in that order. The first one
	 * Tool.checkNull flags is logged and thrown with its code, so one call reports at most one
	 * missing field.
	 */
	private void parameterCheck() throws Exception
	{
        // keyPW is required even though it is never written into the message.
        if(Tool.checkNull(ini.getData("keyPW")))
        {
            log.error(pid+"KEYPASSWORD is NULL");
            throw new INIpayException("9201");
        }
        if(Tool.checkNull(ini.getData("mid")))
        {
            log.error(pid+"MID is NULL");
            throw new INIpayException("9202");
        }
        if(Tool.checkNull(ini.getData("tid")))
        {
            log.error(pid+"TID is NULL");
            throw new INIpayException("9204");
        }
        if(Tool.checkNull(ini.getData("paymethod")))
        {
            log.error(pid+"PAYMETHOD is NULL");
            throw new INIpayException("9225");
        }       
        if(Tool.checkNull(ini.getData("sessionkey")))
        {
            log.error(pid+"SESSIONKEY is NULL");
            throw new INIpayException("9230");
        }
        if(Tool.checkNull(ini.getData("encrypted")))
        {
            log.error(pid+"ENCRYPTED is NULL");
            throw new INIpayException("9212");
        }
	}
	
	public void parameterCheckEnc() throws Exception
	{
	
    }
}
