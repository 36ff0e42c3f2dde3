/*
 * Builds the plain-text PayIt request for the form-pay action as CRLF-ended "Key: value" lines.
 * Compared with the auth action, it adds an "Ack: 1" line, the client IP, receiver details and a
 * caller-supplied language. The constructor turns on all four inherited flags, including
 * encryption and acknowledgement, and tags the version "Frmpy". makeMessage runs parameterCheck
 * first, which throws INIpayException on the first missing required value. It then writes the
 * fields, logs the key ones and returns the text, which also stays in plainText.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIformauthActionFactory extends INIActionFactory
{
	public INIformauthActionFactory(final Logger log, final String pid)
	{
		// The parent constructor completes first, so these assignments set the final inherited
		// flag values.
		super(log, pid);
		
		useDecrypt  = true;				// 인증 실행전 복호화 진행
        useEncrypt  = true;             // 인증 실행전 암호화 진행
        useMakeTid  = true;				// 인증 실행전 tid 생성
        useAck      = true;             // 인증 실행후 pg에 ack를 전송
        
        version = Tool.makeVersion(version, "Frmpy", "pure java 버전");
        log.info(pid+"START formpay ("+version+")");
	}
	
	public String makeMessage() throws Exception
	{
		// Validation precedes buffer creation, so a failure leaves plainText holding the previous
		// message, if any.
		parameterCheck();

		// A new buffer per call keeps repeated calls from stacking messages.
		plainText = new StringBuffer();
		
		plainText.append("InitechCash: PayIt\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		
		// mid needs at least 10 characters or substring throws StringIndexOutOfBoundsException.
		// For example, "abcdefghij12" gives "MPGID: abcdefghij". parameterCheck tests mid only
		// through Tool.checkNull, not its length.
		plainText.append("MPGID: ").append(ini.getData("mid").substring(0, 10)).append("\r\n");
		// The Ack value is fixed at 1 in this message, independent of the useAck field.
		plainText.append("Ack: ").append("1").append("\r\n");
		plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
		plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
		plainText.append("UID: ").append(ini.getData("uid")).append("\r\n");
		plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n");
		plainText.append("URL: ").append(ini.getData("url")).append("\r\n");
		plainText.append("GoodName: ").append(ini.getData("goodname")).append("\r\n");
		plainText.append("Price: ").append(ini.getData("price")).append("\r\n");
		plainText.append("Currency: ").append(ini.getData("currency")).append("\r\n");
		plainText.append("BuyerName: ").append(ini.getData("buyername")).append("\r\n");
		plainText.append("BuyerTel: ").append(ini.getData("buyertel")).append("\r\n");
		plainText.append("BuyerEmail: ").append(ini.getData("buyeremail")).append("\r\n");
		
		// The receiver fields are unvalidated and are appended exactly as getData returns them.
		plainText.append("RecvName: ").append(ini.getData("recvname")).append("\r\n");
		plainText.append("RecvTel: ").append(ini.getData("recvtel")).append("\r\n");
		plainText.append("RecvMsg: ").append(ini.getData("recvmsg")).append("\r\n");
		plainText.append("RecvAddr: ").append(ini.getData("recvaddr")).append("\r\n");
		plainText.append("RecvPostNum: ").append(ini.getData("recvpostnum")).append("\r\n");
		
		plainText.append("PayMethod: ").append(ini.getData("paymethod")).append("\r\n");
		// Unlike the auth and authbill actions, which send an empty Language, this one takes it
		// from the input data.
		plainText.append("Language: ").append(ini.getData("language")).append("\r\n");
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
        // level.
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
	 * Checks keyPW, mid, tid, uip, sessionkey and encrypted in that order. paymethod is not
	 * checked here even though it is sent. The first value Tool.checkNull flags is logged and
	 * thrown with its code.
	 */
	private void parameterCheck() throws Exception
	{
        // keyPW is required even though the message does not contain it.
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
        if(Tool.checkNull(ini.getData("uip")))
        {
            log.error(pid+"UIP is NULL");
            throw new INIpayException("9205");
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
