/*
 * Builds the plaintext payment request for the "Teenc" flow. Each constructor switches on the four
 * inherited use flags, tags the inherited version through Tool.makeVersion and logs the start.
 * makeMessage first runs parameterCheck, which throws on the first missing required field. It then
 * fills the inherited plainText buffer with CRLF-terminated "Key: value" lines read from the
 * inherited ini store, logs selected fields and returns the text. Every value must be in ini
 * before makeMessage is called, and each call replaces the buffer.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIteenActionFactory extends INIActionFactory
{
	/**
	 * Both constructors do the same setup and differ only in the arguments they pass to the
	 * superclass constructor.
	 */
	public INIteenActionFactory(Logger log, String pid)
	{
		super(log, pid);
		useDecrypt	= true;
		useEncrypt	= true;		
		useMakeTid	= true;
		useAck		= true;
		
		// This runs after super(...), so makeVersion extends whatever version the superclass set,
		// and the extended value is written into the Version line of every message.
		version = Tool.makeVersion(version, "Teenc", "pure java 버전");
		log.info(pid+"START formpay "+"("+ version +")");
	}
	
	/**
	 * This constructor hands initversion to the superclass, so the base that makeVersion extends
	 * comes from the caller.
	 */
	public INIteenActionFactory(Logger log, String pid, String initversion)
	{
		super(log, pid, initversion);
		useDecrypt	= true;
		useEncrypt	= true;		
		useMakeTid	= true;
		useAck		= true;
		
		version = Tool.makeVersion(version, "Teenc", "pure java 버전");
		log.info(pid+"START formpay "+"("+ version +")");
	}
	
	/**
	 * A failed parameterCheck throws an INIpayException before the buffer is reset, so on failure
	 * no message is built and nothing is returned.
	 */
	public String makeMessage() throws Exception
	{
		/* 파라메터 체크 */
		parameterCheck();
		
		/* 보내는 메세지를 setting함 */
		plainText = new StringBuffer();
		// The lines are written in a fixed order, each ending in CRLF, and the order of the
		// appends is the order of the lines in the message.
		plainText.append("InitechCash: PayIt\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		// MPGID is a fixed literal here and is not taken from the mid.
		plainText.append("MPGID: INIpayTEEN\r\n");
		plainText.append("Ack: 1\r\n");
		// Values are appended exactly as getData returns them. Fields that parameterCheck does not
		// test (url, recv*, language, merchantreserved*) can be empty or missing and are still
		// written.
		plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
		plainText.append("TID: ").append(ini.getData("tid")).append("\r\n"); 
		plainText.append("UID: ").append(ini.getData("uid")).append("\r\n"); 
		plainText.append("URL: ").append(ini.getData("url")).append("\r\n"); 
		plainText.append("GoodName: ").append(ini.getData("goodname")).append("\r\n"); 		
		plainText.append("Price: ").append(ini.getData("price")).append("\r\n"); 
		plainText.append("Currency: ").append(ini.getData("currency")).append("\r\n");	
		plainText.append("BuyerName: ").append(ini.getData("buyername")).append("\r\n"); 
		plainText.append("BuyerTel: ").append(ini.getData("buyertel")).append("\r\n"); 
		plainText.append("BuyerEmail: ").append(ini.getData("buyeremail")).append("\r\n");
		plainText.append("ParentEmail: ").append(ini.getData("parentemail")).append("\r\n");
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
		// IDs, goods name and price go to the log at info level.
		log.info(pid+"UID : "+ini.getData("uid"));
		log.info(pid+"TID : "+ini.getData("tid"));
		log.info(pid+"GOODNAME : "+ini.getData("goodname"));
		log.info(pid+"PRICE : "+ini.getData("price"));
		// Buyer contact details, session key, encrypted data and the full message go to the log
		// only at debug level.
		log.debug(pid+"BUYERNAME : "+ini.getData("buyername"));
		log.debug(pid+"BUYERTEL : "+ini.getData("buyertel"));
		log.debug(pid+"BUYEREMAIL : "+ini.getData("buyeremail"));
		log.info(pid+"PAYMETHOD : "+ini.getData("paymethod"));
		log.debug(pid+"SESSIONKEY : "+ini.getData("sessionkey"));
		log.debug(pid+"ENCRYPTED : "+ini.getData("encrypted"));
		log.debug(pid+"MSG TO PG : "+ plainText.toString());
    
		return plainText.toString();
	}
	
	
    /** 파라메터 체크 */
	private void parameterCheck() throws Exception
    {
		// The checks run in a fixed order and stop at the first missing value, so only one error
		// code comes out per call. For example, with both mid and tid missing, 9202 is thrown.
		// keyPW must be present even though this method's message never includes it.
		if(Tool.checkNull(ini.getData("keyPW"))) { log.error(pid+"KEYPASSWORD is NULL"); throw new INIpayException("9201"); }
		if(Tool.checkNull(ini.getData("mid"))) { log.error(pid+"MID is NULL"); throw new INIpayException("9202"); }
		if(Tool.checkNull(ini.getData("tid"))) { log.error(pid+"TID is NULL"); throw new INIpayException("9204"); }
		if(Tool.checkNull(ini.getData("uid"))) { log.error(pid+"UID is NULL"); throw new INIpayException("9205"); }		
		if(Tool.checkNull(ini.getData("price"))) { log.error(pid+"PRICE is NULL"); throw new INIpayException("9207"); }
		if(Tool.checkNull(ini.getData("currency"))) { log.error(pid+"CURRENCY is NULL"); throw new INIpayException("9224"); }
		if(Tool.checkNull(ini.getData("paymethod"))) { log.error(pid+"PAYMETHOD is NULL"); throw new INIpayException("9225"); }
		if(Tool.checkNull(ini.getData("goodname"))) { log.error(pid+"GOODNAME is NULL"); throw new INIpayException("9226"); }
		if(Tool.checkNull(ini.getData("buyername"))) { log.error(pid+"BUYERNAME is NULL"); throw new INIpayException("9227"); }
		if(Tool.checkNull(ini.getData("buyertel"))) { log.error(pid+"BUYERTEL is NULL"); throw new INIpayException("9228"); }
		if(Tool.checkNull(ini.getData("buyeremail"))) { log.error(pid+"BUYEREMAIL is NULL"); throw new INIpayException("9229"); }
		if(Tool.checkNull(ini.getData("sessionkey"))) { log.error(pid+"SESSIONKEY is NULL"); throw new INIpayException("9230"); }
		if(Tool.checkNull(ini.getData("encrypted"))) { log.error(pid+"ENCRYPTED is NULL"); throw new INIpayException("9212"); }
    }
    
	/**
	 * The body is empty, so calling this adds no further checks.
	 */
	public void parameterCheckEnc() throws Exception
	{
		;
	}
	
}
