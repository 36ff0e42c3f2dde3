/*
 * Builds the TXNetCancel message that names a transaction by mid, tid and uip from the shared ini
 * data, with all inherited use flags off. Unlike the other factories, it runs no field check, so
 * empty values are written into the message as they are.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INInetcancelActionFactory extends INIActionFactory {
	
	
	public INInetcancelActionFactory(Logger log, String pid) {
		super(log, pid);
		useDecrypt = false;
		useEncrypt = false;
		useMakeTid = false;
		useAck = false;
		version = Tool.makeVersion(version, "Netcn", "pure java 버전");
		log.info(new StringBuffer().append(pid).append("START net cancel (").append(version).append(")").toString());			
	}
  
	public String makeMessage() throws Exception {
	
		plainText = new StringBuffer();		
		plainText.append("InitechCash: TXNetCancel\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
		plainText.append("EncryptionAlgorithm: NO_ENCRYPTION\r\n");
		plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
		plainText.append("RsaKeyNum: 1\r\n");
		plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
		plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
		plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n");
		plainText.append("Msg").append(": ").append("TXNetCancel").append("\r\n");

		// The whole message is logged at debug only, with no info-level identifiers.
		log.debug(new StringBuffer().append(pid).append(plainText.toString()).toString());

		return plainText.toString();
	}

	public void parameterCheckEnc()
		throws Exception {
		//nothing
	}

}
