/*
 * Builds the plain-text request message for a form payment from the inherited ini data after
 * checking that the required fields are present. The constructor switches on the parent's decrypt,
 * encrypt, TID-making and acknowledgement flags and extends the version string that later fills
 * the message's Version line. makeMessage runs parameterCheck first, so a missing field stops it
 * before any text is built. It then writes one "Name: value" line per field, each ending in CRLF,
 * into the inherited plainText buffer and returns the result.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIFormpayHppActionFactory extends INIActionFactory
{

	public INIFormpayHppActionFactory(Logger log, String pid)
	{
		
		//Parent Class(Super Class) Constructor with Params 
		super(log, pid);
		
		// Each of these four flags is set to true here; how they are used lies in
		// INIActionFactory.
		super.useDecrypt = true;
		super.useEncrypt = true;
		super.useMakeTid = true;
		super.useAck = true;
		
		//Make Version 
		version = Tool.makeVersion(version,"Frmpy" , "pure java 버전");
		 
		log.info(new StringBuffer().append(pid).append("START formpay (").append(version).append(")").toString());

	}
	
	public String makeMessage() throws Exception
	{
		parameterCheck();
		
		//Set String Buffer
		plainText = new StringBuffer();
		

		plainText.append("InitechCash: PayIt\r\n");
		plainText.append("Version: ").append(version)               .append("\r\n");
		plainText.append("EncryptionAlgorithm: ").append("SEED_CBC").append("\r\n");
		plainText.append("SignAlgorithm: "       ).append("SIGN_SHA1").append("\r\n");
		plainText.append("RsaKeyNum: ").append("1").append("\r\n");
		// MPGID is the first 10 characters of mid, so "ABCDEFGHIJKL" gives "ABCDEFGHIJ". A mid
		// shorter than 10 characters throws StringIndexOutOfBoundsException, because
		// parameterCheck only tests that mid is present, not its length.
		plainText.append("MPGID: ").append(ini.getData("mid").substring(0,10)).append("\r\n");
		plainText.append("Ack: "         ).append("1").append("\r\n");
		plainText.append("MID: "         ).append(ini.getData("mid"))          .append("\r\n");
		plainText.append("TID: "         ).append(ini.getData("tid"))          .append("\r\n");
		// uid, currency, the recv fields, language and the merchantreserved fields are not
		// checked, so each is written as whatever getData returns for it.
		plainText.append("UID: "         ).append(ini.getData("uid"))          .append("\r\n");
		plainText.append("UIP: "         ).append(ini.getData("uip"))          .append("\r\n");
		plainText.append("URL: "         ).append(ini.getData("url"))          .append("\r\n");
		plainText.append("GoodName: "    ).append(ini.getData("goodname"))     .append("\r\n");
		plainText.append("Price: "       ).append(ini.getData("price"))        .append("\r\n");
		plainText.append("Currency: "    ).append(ini.getData("currency"))     .append("\r\n");
		plainText.append("BuyerName: "   ).append(ini.getData("buyername"))   .append("\r\n");
		plainText.append("BuyerTel: "    ).append(ini.getData("buyertel"))     .append("\r\n");
		plainText.append("BuyerEmail: "  ).append(ini.getData("buyeremail"))  .append("\r\n");
		plainText.append("RecvName: "    ).append(ini.getData("recvname"))     .append("\r\n");
		plainText.append("RecvTel: "     ).append(ini.getData("recvtel"))      .append("\r\n");
		plainText.append("RecvMsg: "     ).append(ini.getData("recvmsg"))      .append("\r\n");
		plainText.append("RecvAddr: "    ).append(ini.getData("recvaddr"))     .append("\r\n");
		plainText.append("RecvPostNum: " ).append(ini.getData("recvpostnum"))  .append("\r\n");
		plainText.append("PayMethod: "   ).append(ini.getData("paymethod"))    .append("\r\n");
		plainText.append("Language: "    ).append(ini.getData("language"))     .append("\r\n");
		plainText.append("SessionKey: "  ).append(ini.getData("sessionkey"))   .append("\r\n");
		plainText.append("Encrypted: "   ).append(ini.getData("encrypted"))    .append("\r\n");
		plainText.append("MerchantReserved1: ").append(ini.getData("merchantreserved1")).append("\r\n");
		plainText.append("MerchantReserved2: ").append(ini.getData("merchantreserved2")).append("\r\n");
		plainText.append("MerchantReserved3: ").append(ini.getData("merchantreserved3")).append("\r\n");
		
		log.info(new StringBuffer().append(pid).append("MID : ").append(ini.getData("mid")).toString());
		log.info(new StringBuffer().append(pid).append("TID : ").append(ini.getData("tid")).toString());
		log.info(new StringBuffer().append(pid).append("GOODNAME : ").append(ini.getData("goodname")).toString());
		log.info(new StringBuffer().append(pid).append("PRICE : ").append(ini.getData("price")).toString());
		// Buyer details, the session key, the encrypted value and the full message are logged only
		// at debug level, while the identifying fields go to info.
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
	 * Checks run in a fixed order and throw on the first missing field, each with its own
	 * INIpayException code, for example "9202" for mid. keyPW is required here although
	 * makeMessage never writes it into the message.
	 */
	private void parameterCheck() throws Exception
	{
		if( Tool.checkNull(ini.getData("keyPW")) )
		{
			log.error(new StringBuffer().append(pid).append("KEYPASSWORD is NULL").toString());
			throw new INIpayException("9201");
		}
		
		if( Tool.checkNull(ini.getData("mid")) )
		{
			log.error(new StringBuffer().append(pid).append("MID is NULL").toString());
			throw new INIpayException("9202");
		}
		if( Tool.checkNull(ini.getData("tid")) )
		{
			log.error(new StringBuffer().append(pid).append("TID is NULL").toString());
			throw new INIpayException("9204");
		}
		if( Tool.checkNull(ini.getData("uip")) )
		{
			log.error(new StringBuffer().append(pid).append("UIP is NULL").toString());
			throw new INIpayException("9205");
		}
		if( Tool.checkNull(ini.getData("url")) )
		{
			log.error(new StringBuffer().append(pid).append("URL is NULL").toString());
			throw new INIpayException("9206");
		}
		if( Tool.checkNull(ini.getData("price")) )
		{
			log.error(new StringBuffer().append(pid).append("PRICE is NULL").toString());
			throw new INIpayException("9207");
		}
		if( Tool.checkNull(ini.getData("paymethod")) )
		{
			log.error(new StringBuffer().append(pid).append("PAYMETHOD is NULL").toString());
			throw new INIpayException("9225");
		}
		if( Tool.checkNull(ini.getData("goodname")) )
		{
			log.error(new StringBuffer().append(pid).append("GOODNAME is NULL").toString());
			throw new INIpayException("9226");
		}
		if( Tool.checkNull(ini.getData("buyername")) )
		{
			log.error(new StringBuffer().append(pid).append("BUYERNAME is NULL").toString());
			throw new INIpayException("9227");
		}
		if( Tool.checkNull(ini.getData("buyertel")) )
		{
			log.error(new StringBuffer().append(pid).append("BUYERTEL is NULL").toString());
			throw new INIpayException("9228");
		}
		if( Tool.checkNull(ini.getData("buyeremail")) )
		{
			log.error(new StringBuffer().append(pid).append("BUYEREMAIL is NULL").toString());
			throw new INIpayException("9229");
		}
		if( Tool.checkNull(ini.getData("sessionkey")) )
		{
			log.error(new StringBuffer().append(pid).append("SESSIONKEY is NULL").toString());
			throw new INIpayException("9230");
		}
		if( Tool.checkNull(ini.getData("encrypted")) )
		{
			log.error(new StringBuffer().append(pid).append("ENCRYPTED is NULL").toString());
			throw new INIpayException("9212");
		}
		
	}

	
	public void parameterCheckEnc() throws Exception
	{
		
	}


}
