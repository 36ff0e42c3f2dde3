/*
 * Builds the plaintext payment request for the "Vbank" flow. The constructor switches on the
 * inherited use flags, tags the version and logs the start. makeMessage does not validate any
 * fields. It writes CRLF-terminated "Key: value" lines from the inherited ini store into
 * plainText, including a UIP line and an MPGID taken from the merchant ID, then logs selected
 * fields and returns the text. Values must be in ini before the call.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIvbankActionFactory extends INIActionFactory
{
	
	public INIvbankActionFactory(Logger log, String pid)
	{
		super(log, pid);
		useDecrypt	= true;
		useEncrypt	= true;
		useMakeTid	= true;
		useAck		= true;
		
		// makeVersion extends the version the superclass set, and the result goes into the Version
		// line of each message.
		version = Tool.makeVersion(version, "Vbank", "pure java 버전");
		log.info(pid+"START formpay "+"("+ version +")");
	}
		
	/**
	 * No field checks run before the message is built here, so missing values are written as
	 * getData returns them.
	 */
	public String makeMessage() throws Exception
	{
		/* 보내는 메세지를 setting함 */
		plainText = new StringBuffer();
		plainText.append("InitechCash: PayIt\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		// MPGID is the first ten characters of mid. For example, a mid of "ABCDEFGHIJ12" gives
		// "ABCDEFGHIJ". A mid shorter than ten characters makes substring throw
		// StringIndexOutOfBoundsException, so no message is returned.
		plainText.append("MPGID: ").append(ini.getData("mid").substring(0, 10)).append("\r\n");// MID 앞 10자리를 MPGID로 사용
		plainText.append("Ack: 1\r\n");
		plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
		plainText.append("TID: ").append(ini.getData("tid")).append("\r\n"); 
		plainText.append("UID: ").append(ini.getData("uid")).append("\r\n"); 
		// The client IP line appears in this message.
		plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n"); 
		plainText.append("URL: ").append(ini.getData("url")).append("\r\n"); 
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
          
		/* log에 setting되는 ClientMessage */
		log.info(pid+"MID : "+ini.getData("mid"));
		log.info(pid+"TID : "+ini.getData("tid"));
		log.info(pid+"GOODNAME : "+ini.getData("goodname"));
		log.info(pid+"PRICE : "+ini.getData("price"));
		log.debug(pid+"BUYERNAME : "+ini.getData("buyername"));
		log.debug(pid+"BUYERTEL : "+ini.getData("buyertel"));
		log.debug(pid+"BUYEREMAIL : "+ini.getData("buyeremail"));
		// PAYMETHOD is logged only at debug level here, together with the buyer details, session
		// key, encrypted data and full message.
		log.debug(pid+"PAYMETHOD : "+ini.getData("paymethod"));
		log.debug(pid+"SESSIONKEY : "+ini.getData("sessionkey"));
		log.debug(pid+"ENCRYPTED : "+ini.getData("encrypted"));
		log.debug(pid+"MSG TO PG : "+ plainText.toString());
    
		return plainText.toString();
	}
	
	/**
	 * The body is empty, so calling this performs no checks.
	 */
	public void parameterCheckEnc() throws Exception
	{
		;
	}
    
}
