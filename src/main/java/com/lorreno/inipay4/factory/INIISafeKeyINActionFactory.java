/*
 * Builds the CRLF-separated text message that makeMessage returns for a KVP card payment, with
 * every value read from the shared ini data or fixed in the code. makeMessage first runs
 * parameterCheck, which throws an INIpayException carrying a field code at the first missing
 * required value, so no message is built from incomplete input. makeKVPEncdata then packs the
 * session key, the encrypted data and the buyer and order details into one &-separated string,
 * kept in tmp_kvp_encrypted, which becomes the Encrypted header. The constructor must run first,
 * because it sets the inherited flags and the version text that the Version header carries.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class INIISafeKeyINActionFactory extends INIActionFactory
{
    /**
     * Session key after URL-encoding, set by makeKVPEncdata; it is instance state, so a second
     * makeMessage call on the same object overwrites it.
     */
    String tmp_kvp_sessionkey = null;
    String tmp_kvp_encdata    = null;
    /**
     * Full &-joined string from makeKVPEncdata; it stays null until that method reaches its end,
     * and makeMessage writes it as the Encrypted header.
     */
    String tmp_kvp_encrypted  = null;

    /**
     * Fixed text sent as the ver_trace field; it is appended without URL-encoding, so its
     * parentheses go out exactly as written here.
     */
    String tmp_VerTrace = "(5000)2(20060510)3(5023OK)4(5021)5(5028KVP)6(5017KVP)7()8()9()10()11(5011)12()13()14()";

    public INIISafeKeyINActionFactory(Logger _log, String _pid)
    {
        super(_log, _pid);

        // Decrypt, TID-making and ack are switched on and encrypt is switched off before the
        // version is set; these are the inherited fields the superclass reads.
        useDecrypt = true;
        useEncrypt = false;
        useMakeTid = true;
        useAck     = true;

        // The version is rebuilt from its current value plus this module's label, and that result
        // is what both the start log line and the Version header show.
        version = Tool.makeVersion(version, "KVPSafeKeyIN", "pure java 버전");

        log.info(pid + "START KVPSafeKeyIN" + " (" + version + ")");
    }

    public String makeMessage() throws Exception
    {
        // Runs before anything is built, so a missing field throws here with its code and the
        // message buffer is never touched.
        parameterCheck();

        try
        {
            // Any exception from building the KVP string is caught and dropped, so the message is
            // still built; the Encrypted header then carries whatever tmp_kvp_encrypted held
            // before, the text null on a first call.
            makeKVPEncdata();
        }
        catch(Exception ex) { }

        // A new buffer on every call keeps headers from piling up across repeat calls on the same
        // object.
        plainText = new StringBuffer();
        
        plainText.append("InitechCash: PayIt\r\n");
        plainText.append("Version: "		 + version                                      + "\r\n");
        plainText.append("EncryptionAlgorithm: SEED_CBC\r\n");
        plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
        plainText.append("RsaKeyNum: "       + "1"                                          + "\r\n");
        plainText.append("MPGID: "           + ini.getData("pgid")                          + "\r\n");
        plainText.append("Ack: "             + "1"                                          + "\r\n");
        plainText.append("MID: "             + ini.getData("mid")                           + "\r\n");
        plainText.append("TID: "             + ini.getData("tid")                           + "\r\n");
        plainText.append("UID: "             + ini.getData("uid")                           + "\r\n");
        plainText.append("UIP: "             + ini.getData("uip")                           + "\r\n");
        plainText.append("URL: "             + ini.getData("url")                           + "\r\n");
        plainText.append("CardCode: "        + ini.getData("cardcode")                      + "\r\n");
        plainText.append("GoodName: "        + ini.getData("goodname")                      + "\r\n");
        plainText.append("Price: "           + ini.getData("price")                         + "\r\n");
        plainText.append("Currency: "		 + ini.getData("currency")                      + "\r\n");
        plainText.append("BuyerName: "       + ini.getData("buyername")                     + "\r\n");
        plainText.append("BuyerTel: "        + ini.getData("buyertel")                      + "\r\n");
        plainText.append("BuyerEmail: "      + ini.getData("buyeremail")                    + "\r\n");
        plainText.append("RecvName: "        + ini.getData("recvname")                      + "\r\n");
        plainText.append("RecvTel: "         + ini.getData("recvtel")                       + "\r\n");
        plainText.append("RecvMsg: "         + ini.getData("recvmsg")                       + "\r\n");
        plainText.append("RecvAddr: "        + ini.getData("recvaddr")                      + "\r\n");
        plainText.append("RecvPostNum: "     + ini.getData("recvpostnum")                   + "\r\n");
        plainText.append("PayMethod: "       + ini.getData("paymethod")                     + "\r\n");
        plainText.append("Language: "        + ini.getData("language")                      + "\r\n");
        plainText.append("SessionKey: "      + ini.getData("sessionkey")                    + "\r\n");
        // The header takes the wrapped KVP string rather than the raw ini value; the raw encrypted
        // value travels inside it as the Data field.
        plainText.append("Encrypted: "       + tmp_kvp_encrypted                            + "\r\n");
        plainText.append("MerchantReserved1: "   + ini.getData("merchantreserved1")         + "\r\n");
        plainText.append("MerchantReserved2: "   + ini.getData("merchantreserved2")         + "\r\n");
        plainText.append("MerchantReserved3: "   + ini.getData("merchantreserved3")         + "\r\n");
        // ProcessingCode is fixed at 1 here rather than read from ini.
        plainText.append("ProcessingCode: "   	   + "1"                                     + "\r\n");  
        

        // Order identifiers, price and pay method go out at info level, while buyer details and
        // the session key are only logged at debug.
        log.info(pid + "MID : " + ini.getData("mid"));
        log.info(pid + "TID : " + ini.getData("tid"));
        log.info(pid + "GOODNAME : " + ini.getData("goodname"));
        log.info(pid + "PRICE : " + ini.getData("price"));
        log.debug(pid + "BUYERNAME : " + ini.getData("buyername"));
        log.debug(pid + "BUYERTEL : " + ini.getData("buyertel"));
        log.debug(pid + "BUYEREMAIL : " + ini.getData("buyeremail"));
        log.info(pid + "PAYMETHOD : " + ini.getData("paymethod"));
        log.debug(pid + "SESSIONKEY : " + ini.getData("sessionkey"));
        // This logs the raw ini value, not the wrapped string that the message carries.
        log.debug(pid + "ENCRYPTED : " + ini.getData("encrypted"));
        // The whole message, session key included, is logged only when debug is on.
        log.debug(pid + "MSG TO PG : " + plainText.toString());

        return plainText.toString();
    }

    private void makeKVPEncdata() throws Exception
    {
        // Both values are embedded in the &-separated string below, so they are URL-encoded first,
        // as custemail and moid are. An unencoded '&', '=' or '+' inside them would split or alter
        // a field. parameterCheck runs earlier in makeMessage and has already thrown if
        // Tool.checkNull flagged either value.
        tmp_kvp_sessionkey = URLEncoder.encode(ini.getData("sessionkey"), "EUC-KR");
        tmp_kvp_encdata = URLEncoder.encode(ini.getData("encrypted"), "EUC-KR");

        StringBuffer encrypted = new StringBuffer();
        // The fixed fields come first and set the format's version, pay method, key number and
        // algorithms; they are the same on every call.
        encrypted.append("Version=").append("4.1").append("&");
        encrypted.append("PayMethod=").append("VCard").append("&");
        // The three kvp_ values are appended as getData returns them: parameterCheck does not
        // check them and they are not URL-encoded.
        encrypted.append("VCode=").append(ini.getData("kvp_card_prefix")).append("&");
        encrypted.append("VQuota=").append(ini.getData("kvp_quota")).append("&");
        encrypted.append("VNoint=").append(ini.getData("kvp_noint")).append("&");
        encrypted.append("RsaKeyNum=").append("1").append("&");
        encrypted.append("EncryptAlgorithm=").append("NONE").append("&");
        encrypted.append("SignAlgorithm=").append("SHA1WithRSAEncryption").append("&");
        encrypted.append("VSessionKey=").append(tmp_kvp_sessionkey).append("&");
        encrypted.append("custemail=").append(URLEncoder.encode(ini.getData("buyeremail"), "EUC-KR")).append("&");
        encrypted.append("cardpoint=").append("0").append("&");
        encrypted.append("ip_event=").append("0").append("&");
        encrypted.append("moid=").append(URLEncoder.encode(String.valueOf(ini.getData("moid")), "EUC-KR")).append("&");
        encrypted.append("pgnoint=").append("0").append("&");
        encrypted.append("ver_trace=").append(this.tmp_VerTrace).append("&");
        encrypted.append("encisp=").append("0").append("&");
        // Price goes in raw; parameterCheck has already required it, and it is sent again as the
        // Price header.
        encrypted.append("price=").append(ini.getData("price")).append("&");
        // Data is the last field and so has no trailing '&'.
        encrypted.append("Data=").append(tmp_kvp_encdata);

        tmp_kvp_encrypted = encrypted.toString();

        // The full KVP string, with the session key and the encrypted data in it, is logged at
        // info level.
        log.info(pid + "makeKVPEncdata : " + tmp_kvp_encrypted);
    }

    /**
     * Checks run in this order and stop at the first missing field, so the error code names only
     * the earliest gap. The codes do not follow field order: currency is 9224 and encrypted is
     * 9212. Fields not checked here (uid, cardcode, recv*, language, moid, kvp_*,
     * merchantreserved*) are written as whatever getData returns, a null moid as the text null.
     */
    private void parameterCheck() throws Exception
    {
		/* KEYPASSWORD */
		if(Tool.checkNull(ini.getData("keyPW")))
		{
			// keyPW is checked first and gives 9201, even though makeMessage never writes it into
			// the message.
			log.error(pid + "KEYPASSWORD is NULL");
			throw new INIpayException("9201");
		}

		/* MID */
		if(Tool.checkNull(ini.getData("mid")))
		{
			log.error(pid + "MID is NULL");
			throw new INIpayException("9202");
		}

		/* PGID */
		if(Tool.checkNull(ini.getData("pgid")))
		{
			log.error(pid + "PGID is NULL");
			throw new INIpayException("9203");
		}

		/* TID */
		if(Tool.checkNull(ini.getData("tid")))
		{
			log.error(pid + "TID is NULL");
			throw new INIpayException("9204");
		}

		/* UIP */
		if(Tool.checkNull(ini.getData("uip")))
		{
			log.error(pid + "UIP is NULL");
			throw new INIpayException("9205");
		}

		/* URL */
		if(Tool.checkNull(ini.getData("url")))
		{
			log.error(pid + "URL is NULL");
			throw new INIpayException("9206");
		}

		/* 주문지금액 PRICE */
		if(Tool.checkNull(ini.getData("price")))
		{
			log.error(pid + "PRICE is NULL");
			throw new INIpayException("9207");
		}

		/* CURRENCY */
		if(Tool.checkNull(ini.getData("currency")))
		{
			log.error(pid + "CURRENCY is NULL");
			throw new INIpayException("9224");
		}
		
		/* PAYMETHOD */
		if(Tool.checkNull(ini.getData("paymethod")))
		{
			log.error(pid + "PAYMETHOD is NULL");
			throw new INIpayException("9225");
		}

		/* GOOD-NAME */
		if(Tool.checkNull(ini.getData("goodname")))
		{
			log.error(pid + "GOODNAME is NULL");
			throw new INIpayException("9226");
		}

		/* BUYERNAME */
		if(Tool.checkNull(ini.getData("buyername")))
		{
			log.error(pid + "BUYERNAME is NULL");
			throw new INIpayException("9227");
		}

		/* BUYERTEL */
		if(Tool.checkNull(ini.getData("buyertel")))
		{
			log.error(pid + "BUYERTEL is NULL");
			throw new INIpayException("9228");
		}

		/* BUYEREMAIL */
		if(Tool.checkNull(ini.getData("buyeremail")))
		{
			log.error(pid + "BUYEREMAIL is NULL");
			throw new INIpayException("9229");
		}

		/* SESSIONKEY */
		if(Tool.checkNull(ini.getData("sessionkey")))
		{
			log.error(pid + "SESSIONKEY is NULL");
			throw new INIpayException("9230");
		}

		/* ENCRYPTED */
		if(Tool.checkNull(ini.getData("encrypted")))
		{
			log.error(pid + "ENCRYPTED is NULL");
			// Encrypted is the last check, so its code 9212 appears only when every earlier field
			// is present.
			throw new INIpayException("9212");
		}
    }

    /* 암호화 필요없음. */
	public void parameterCheckEnc() throws Exception
	{
	}
}
