/*
 * Builds the plain-text ReqCancel message for a cancel as CRLF-ended "Key: value" lines. The
 * message carries mid, tid, uip, the cancel text and the reserved field, and its header declares
 * NO_ENCRYPTION. The constructor turns off all the inherited processing flags and tags the version
 * "Cancl". makeMessage runs parameterCheck first, which throws INIpayException on a missing keyPW,
 * mid or tid, then builds, logs and returns the message.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

public class INIcancelActionFactory extends INIActionFactory
{
	public INIcancelActionFactory(final Logger log, final String pid)
	{
		// The parent constructor runs first, so these assignments override any inherited defaults.
		super(log, pid);
				
		useDecrypt  = false;				// 인증 실행전 복호화 진행
        useEncrypt  = false;              	// 인증 실행전 암호화 진행
        useMakeTid  = false;				// 인증 실행전 tid 생성
        useAck      = false;                // 인증 실행후 pg에 ack를 전송
        // Unlike the auth actions, this one also clears isNetcancel explicitly.
        isNetcancel = false;				// netcancel
        
        version = Tool.makeVersion(version, "Cancl", "pure java 버전");
        
        log.info(pid+"START cancel ("+version+")"); 
	}	

	public String makeMessage() throws Exception
	{
		parameterCheck();
		
		// The buffer is replaced on every call, after validation succeeds, so repeated calls do
		// not append.
		plainText = new StringBuffer();
		
		plainText.append("InitechCash: ReqCancel\r\n");
		plainText.append("Version: ").append(version).append("\r\n");
        plainText.append("EncryptionAlgorithm: NO_ENCRYPTION\r\n");
        plainText.append("SignAlgorithm: SIGN_SHA1\r\n");
        plainText.append("RsaKeyNum: 1\r\n");
        
        plainText.append("MID: ").append(ini.getData("mid")).append("\r\n");
        plainText.append("TID: ").append(ini.getData("tid")).append("\r\n");
        // uip, cancelMsg and merchantreserved are not validated and go out as getData returns
        // them.
        plainText.append("UIP: ").append(ini.getData("uip")).append("\r\n");
        plainText.append("Msg: ").append(ini.getData("cancelMsg")).append("\r\n");
        plainText.append("MerchantReserved: ").append(ini.getData("merchantreserved")).append("\r\n");
		
        log.info(pid+"MID : "+ini.getData("mid"));
        log.info(pid+"TID : "+ini.getData("tid"));
        log.info(pid+"CANCELMSG : "+ini.getData("cancelMsg"));
        log.debug(pid+"MSG TO PG : "+plainText.toString());
		
        return plainText.toString();
	}

	/**
	 * The first missing value, checked in the order keyPW, mid, tid, determines the
	 * INIpayException code thrown. keyPW is required even though it is not in the message.
	 */
	private void parameterCheck() throws Exception
	{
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
	}

	public void parameterCheckEnc() throws Exception
	{
		
	}
}
