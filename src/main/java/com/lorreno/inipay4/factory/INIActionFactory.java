/*
 * Runs one payment request against a remote server: setParameter takes the request data, sets the
 * INILite/INIAPI flags and version prefix, may generate a tid, loads the crypto module into crypt
 * and, when encryption is on, stores an encrypted block and session key back into the data.
 * Subclasses supply parameterCheckEnc and makeMessage. The message then goes through
 * signingMessage and payConnection, which picks a host, connects, sends and reads the reply. When
 * useAck is set, ackConnection reuses that socket and closes it. parseMessage checks the
 * signature, decrypts and flattens the reply. setParameter must run first because it is the only
 * place crypt is assigned.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.module.CommunicationModule;
import com.lorreno.inipay4.module.CryptoModuleMerge;
import com.lorreno.inipay4.module.DefaultCryptoModule;
import com.lorreno.inipay4.module.MessageModule;
import com.lorreno.inipay4.util.ErrorUtil;
import com.lorreno.inipay4.util.INITXDefine;
import com.lorreno.inipay4.util.INIdata;
import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.Tool;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Shared state (ini, crypt, socket, version and the use* flags) lives on the instance, so one
 * instance carries one request from setParameter through parseMessage.
 */
public abstract class INIActionFactory {
	
	/**
	 * 전문의 버전정보와 전문의 Text 부분을 가진다
	 */
	protected String version = INITXDefine.TXVERSION;
	/**
	 * Replaced by setParameter; getSocket, payConnection and parseMessage later read type, test,
	 * testip, testport and encodecharset from it.
	 */
	protected INIdata ini = new INIdata();
	
	/**
	 * 암복호화을 위한 모듈
	 */
	protected DefaultCryptoModule crypt;
	/**
	 * Opened by getSocket inside payConnection and closed there unless useAck is true, in which
	 * case ackConnection sends on it and closes it.
	 */
	protected Socket socket;
	protected StringBuffer plainText;
	
	/**
	 * log를 결과값 확인및 DEBUG로 사용
	 */
	protected Logger log; 
	protected String pid;
	/**
	 * These switches default to false; the only one written in this class is useMakeTid, which
	 * checkINILite can clear.
	 */
	protected boolean useEncrypt;
	protected boolean useDecrypt;
	protected boolean useMakeTid;
	protected boolean useAck;
	
	/**
	 * 자동취소 Default setting 
	 */
	public boolean isNetcancel = true; 
	
	/**
	 * 실서버 접속 ip
	 */
	private static String SOCKET_DOMAIN_REAL_MAIN = "203.0.113.3"; // 실서버 1
	/**
	 * Host that getSocket retries against after the first connection fails outside test mode.
	 */
	private static String SOCKET_DOMAIN_REAL_DR = "203.0.113.180"; // 실서버 1 DR
	/**
	 * 테스트서버 접속 ip
	 */
	private static String SOCKET_DOMAIN_TEST_2 = "203.0.113.18"; // 테스트서버 2
	/**
	 * Test host used when test is "true" or "1" and no usable testip is given.
	 */
	private static String SOCKET_DOMAIN_TEST_1 = "203.0.113.17"; // 테스트서버 1 
	/**
	 * formPay 서버 접속 domain
	 */
	private static String SOCKET_DOMAIN_FORMPAY = "formpay.pg.example"; // 실서버 1

	/**
	 * Resolved through lookupAddr for live formpay requests whose paymethod is Card or VCard;
	 * other formpay methods use SOCKET_DOMAIN_FORMPAY.
	 */
	private static String SOCKET_DOMAIN_FORMCARD = "formcard.pg.example"; // 실서버 1
	
	/**
	 * 접속포트
	 */
	private static int SOCKET_PORT_REAL = 9102; // 실서버
	/**
	 * Replaces SOCKET_PORT_REAL in getSocket when isBILL_SVC_PORT is true; the test branches can
	 * still override the port.
	 */
	private static int SOCKET_PORT_REAL_FORMAUTH_BILL = 9400; // 실서버 - formauth & 빌링
	/**
	 * Never set to true in this class.
	 */
	protected boolean isBILL_SVC_PORT = false;
	/**
	 * Hold the target of the latest connection attempt; the retry path in getSocket reads the
	 * address chosen by the first attempt.
	 */
	protected String SVC_SOCKET_IP;
	protected int SVC_SOCKET_PORT;
	/**
	 * 표준 인코딩 - EUC_KR
	 */
	private static String TX_DEFAULT_CHARSET = "KSC5601"; 
	/**
	 * INILite 관련 변수
	 */
	protected boolean isINILIT;
	/**
	 * isINIAPI is set by checkINILite, useMKey by setParameter; neither is ever reset to false, so
	 * a reused instance keeps them.
	 */
	protected boolean isINIAPI;
	protected boolean useMKey;
	

	/**
	 * Leaves version at INITXDefine.TXVERSION; checkINILite later puts a mode prefix in front of
	 * it.
	 */
	public INIActionFactory(Logger log, String pid){
		this.log = log;
		this.pid = pid;
	}
	
	/**
	 * The given version replaces the default and is prefixed by checkINILite in the same way.
	 */
	public INIActionFactory(Logger log, String pid, String initversion){
		this.log = log;
		this.pid = pid;
		this.version = initversion;
	}
	
	/**
	 * 요청 파라메터의 데이터를 초기화하는 역할을 한다
	 */
	public void setParameter(INIdata ini) throws Exception{
		// The new data must be stored before checkINILite, which reads inilite, inilitetype and
		// tid from this.ini.
		this.ini = ini;
		
		// Has to run before the tid block, because for INIAPI requests with a tid of 40 or more
		// characters it turns useMakeTid off.
		checkINILite();
		
		// Only the exact string "1" enables merchant-key handling; the flag is later passed to
		// getCrypto and decides whether the serial number is written into merchantreserved1.
		if("1".equals(ini.getData("mkey"))) {
			useMKey = true;
		}
		
		if(useMakeTid){
			// A formpay request with sType "hanaro" keeps the tid it came with; the other cases
			// build one from a prefix and mid, e.g. type "formauthbill" uses Tool.makeTid("Bill",
			// mid) and all unmatched types use paymethod as the prefix.
			if("formpay".equals(ini.getData("type")) && "hanaro".equals(ini.getData("sType"))){
				ini.setData("tid", ini.getData("tid"));
			}else if("formauthbill".equals(ini.getData("type"))){
				ini.setData("tid", Tool.makeTid("Bill", ini.getData("mid")));
			}else if("repay".equals(ini.getData("type"))){
				ini.setData("tid", Tool.makeTid("RPAY", ini.getData("mid")));
			}else{
				ini.setData("tid", Tool.makeTid(ini.getData("paymethod"), ini.getData("mid")));
			}
		}
		 
		/**
		 * 암호화 모듈 로딩
		 */
		try {
			// The key password is never logged; only a masked placeholder is written.
			log.debug(pid+"INIPAYHOME : " + ini.getData("inipayHome")); 
			log.debug(pid+"MID        : " + ini.getData("mid")); 			
		    log.debug(pid+"KEYPW      : ****");
			log.debug(pid+"CRYPTO     : " + ini.getData("crypto"));
			
			if(INITXDefine.SYSLOGMODE){
				System.out.println(ini.getData("inipayHome"));
				System.out.println(ini.getData("mid"));
				System.out.println("****");	
				System.out.println(ini.getData("crypto"));
			} 
		  	 
		  	// crypt is assigned only here, and signingMessage, parseMessage and the encryption
		  	// block below all depend on it.
		  	CryptoModuleMerge cryptoModuleMerge = new CryptoModuleMerge(ini);
			crypt = cryptoModuleMerge.getCrypto(isINILIT, useMKey, ini);
			
			if(cryptoModuleMerge.getIsExecure())  
				log.debug(pid+"EXTRUS CRYPTO USE!!");  
			else 
			   log.debug(pid+"INITECH CRYPTO USE!!");
		}catch(Exception e){			
			// Ordinary exceptions while loading the module become 9105; anything else thrown (an
			// Error, for instance) reaches the Throwable catch and becomes 9102. The Exception
			// catch must stay first.
			e.printStackTrace();
			log.error("PRIVATE KEY LOADING FAIL");
			throw new INIpayException("9105");
		}catch(Throwable t){
			log.error(pid+"ENCRYPTION & DECRYPTION MODULES LOADING FAIL", t);
			throw new INIpayException("9102");
		}
		if (useEncrypt) {
			// Runs before any plaintext is built, outside the try below, so its exceptions pass
			// through unchanged instead of becoming 9113.
			parameterCheckEnc();
			
			/**
			 * 암호화 부분
			 */
			 
			try {
				// The plaintext is a series of "Name: value" lines, each ended by CRLF; which
				// lines appear depends on type and, for formpay, on paymethod.
				StringBuffer plainText = new StringBuffer();
				
				// 변수들 encrypted 처리
				if("formpay".equals(ini.getData("type"))){ 
					// The mobile-phone branch reads hpp-prefixed keys and always sends hflgars as
					// "0".
					if("HPP".equals(ini.getData("paymethod"))){
						log.debug(pid+"HANDPHONE - MAKE ENCRYPTED");
						
						plainText.append("htype: ").append(ini.getData("hpptype")).append("\r\n");
						plainText.append("hnumber: ").append(ini.getData("hppnumber")).append("\r\n");
						plainText.append("hregnumber: ").append(ini.getData("hppregnumber")).append("\r\n");
						plainText.append("authnumber: ").append(ini.getData("hppauthnumber")).append("\r\n");
						plainText.append("hcotype: ").append(ini.getData("hppcotype")).append("\r\n");
						plainText.append("hcorp: ").append(ini.getData("hppcorp")).append("\r\n");
						plainText.append("mtid: ").append(ini.getData("hppauthserial")).append("\r\n"); 
						plainText.append("phoneid: ").append(ini.getData("hppphoneid")).append("\r\n"); 
						plainText.append("hflgars: ").append("0").append("\r\n");
						plainText.append("hoid: ").append(ini.getData("hppoid")).append("\r\n");
						plainText.append("hsid: ").append(ini.getData("hppsid")).append("\r\n");  
					}else if("TPAY".equals(ini.getData("paymethod"))){
						plainText.append("WECH_AuthCode: ").append(ini.getData("wech_authcode")).append("\r\n");
						plainText.append("WECH_CompanyNumber: ").append(ini.getData("wech_companynumber")).append("\r\n");
					}else if("Card".equals(ini.getData("paymethod"))){
						plainText.append("CardNumber: ").append(ini.getData("cardnumber")).append("\r\n");
				        // CardExpire is the year value followed directly by the month value, with
				        // no separator.
				        plainText.append("CardExpire: ").append(ini.getData("cardexpy")).append(ini.getData("cardexpm")).append("\r\n");
				        plainText.append("CardQuota: ").append(ini.getData("cardquota")).append("\r\n");
				        plainText.append("QuotaInterest: ").append(ini.getData("quotaInterest")).append("\r\n");
				        plainText.append("CompanyNumber: ").append(ini.getData("companynumber")).append("\r\n");
				        
				        plainText.append("Authentification: ").append(ini.getData("authentification")).append("\r\n");
				        
						  plainText.append("below1000: ").append(ini.getData("below1000")).append("\r\n");
						  
						// With exauthflg "1" the external-authentication fields are sent;
						// otherwise the else branch sends the card point, AuthField1-3 and Passwd.
						if("1".equals(ini.getData("exauthflg")) ){
							plainText.append("src_code: ").append(ini.getData("src_code")).append("\r\n");
							plainText.append("ExAuthFlg: ").append(ini.getData("exauthflg")).append("\r\n");
							plainText.append("XID: ").append(ini.getData("xid")).append("\r\n");         
							plainText.append("ECI: ").append(ini.getData("eci")).append("\r\n");          
							plainText.append("CAVV: ").append(ini.getData("cavv")).append("\r\n");        
							plainText.append("CardNumberOTC: ").append(ini.getData("cardnumberotc")).append("\r\n"); 
							plainText.append("CardTRID: ").append(ini.getData("cardtrid")).append("\r\n");
							
							// src_code가 K인 경우 KBApp 필드 추가
							if("K".equals(ini.getData("src_code"))){
								plainText.append("KBApp_OTC: ").append(ini.getData("kbapp_otc")).append("\r\n"); 
								plainText.append("KBApp_CardPrefix: ").append(ini.getData("kbapp_cardprefix")).append("\r\n"); 
								plainText.append("KBApp_FlgPoint: ").append(ini.getData("kbapp_flgpoint")).append("\r\n"); 
								plainText.append("KBApp_Point: ").append(ini.getData("kbapp_point")).append("\r\n"); 
							}
							
							// src_code가 L이 아닌 경우에만 cardpoint, save 관련 필드 추가
							if(!"L".equals(ini.getData("src_code"))){
								plainText.append("cardpoint: ").append(ini.getData("cardpoint")).append("\r\n");
								plainText.append("save_point: ").append(ini.getData("save_point")).append("\r\n"); 
								plainText.append("save_flg: ").append(ini.getData("save_flg")).append("\r\n");
								plainText.append("save_useyn: ").append(ini.getData("save_useyn")).append("\r\n"); 
							}
						}else{ // ISP 
					        plainText.append("cardpoint: ").append(ini.getData("cardpoint")).append("\r\n");
					        plainText.append("AuthField1: ").append(ini.getData("authField1")).append("\r\n");
					        plainText.append("AuthField2: ").append(ini.getData("authField2")).append("\r\n");
				        	plainText.append("AuthField3: ").append(ini.getData("authField3")).append("\r\n");
							 
							plainText.append("Passwd: ").append(ini.getData("passwd")).append("\r\n");  
						}
						// src_code가 L이 아닌 경우에만 쿠폰 관련 필드 추가
						if(!"L".equals(ini.getData("src_code"))){
							plainText.append("coupon_flg: ").append(ini.getData("coupon_flg")).append("\r\n"); 
							plainText.append("coupon_price: ").append(ini.getData("coupon_price")).append("\r\n");  
							plainText.append("coupon_discount: ").append(ini.getData("coupon_discount")).append("\r\n");
							plainText.append("coupon_seq: ").append(ini.getData("coupon_seq")).append("\r\n");  
							plainText.append("coupon_cardcode: ").append(ini.getData("coupon_cardcode")).append("\r\n");
						}
					}else if("VCard".equals(ini.getData("paymethod"))){
						// VCard adds its external-auth block only when exauthflg is "1"; the
						// company, coupon and below1000 lines are sent either way.
						if("1".equals(ini.getData("exauthflg"))){
							plainText.append("ExAuthFlg: ").append(ini.getData("exauthflg")).append("\r\n");
							plainText.append("VPGId: ").append(ini.getData("vpgid")).append("\r\n");
							plainText.append("VCode: ").append(ini.getData("vcode")).append("\r\n");
							plainText.append("VQuota: ").append(ini.getData("vquota")).append("\r\n");
							plainText.append("VNoint: ").append(ini.getData("vnoint")).append("\r\n");
							plainText.append("VSessionKey: ").append(ini.getData("vsessionkey")).append("\r\n");
							plainText.append("Data: ").append(ini.getData("data")).append("\r\n");
							plainText.append("cardpoint: ").append(ini.getData("cardpoint")).append("\r\n");
							plainText.append("VKBPoint: ").append(ini.getData("vkbpoint")).append("\r\n");
							plainText.append("save_flg: ").append(ini.getData("save_flg")).append("\r\n");
							plainText.append("save_useyn: ").append(ini.getData("save_useyn")).append("\r\n");
						}
						plainText.append("CompanyNumber: ").append(ini.getData("companynumber")).append("\r\n");
						plainText.append("coupon_flg: ").append(ini.getData("coupon_flg")).append("\r\n"); 
						plainText.append("coupon_price: ").append(ini.getData("coupon_price")).append("\r\n");  
						plainText.append("coupon_discount: ").append(ini.getData("coupon_discount")).append("\r\n");
						plainText.append("coupon_seq: ").append(ini.getData("coupon_seq")).append("\r\n");  
						plainText.append("coupon_cardcode: ").append(ini.getData("coupon_cardcode")).append("\r\n");
						plainText.append("below1000: ").append(ini.getData("below1000")).append("\r\n");  
					}    
				}else if("vbank".equals(ini.getData("type"))){
					// This branch reads capitalised keys (Authentification, AuthField1, Passwd),
					// unlike the lower-case keys the other branches use for similar fields.
					plainText.append("perno: ").append(ini.getData("perno")).append("\r\n");
			        plainText.append("void: ").append(ini.getData("void")).append("\r\n");   
			        plainText.append("vcdbank: ").append(ini.getData("vcdbank")).append("\r\n");  
			        plainText.append("nminput: ").append(ini.getData("nminput")).append("\r\n"); 
					plainText.append("dtinput: ").append(ini.getData("dtinput")).append("\r\n");
			        plainText.append("tminput: ").append(ini.getData("tminput")).append("\r\n");    
			        plainText.append("vacct_type: ").append(ini.getData("vacct_type")).append("\r\n");  
			        plainText.append("vacct: ").append(ini.getData("vacct")).append("\r\n"); 
					plainText.append("Authentification: ").append(ini.getData("Authentification")).append("\r\n");
					plainText.append("AuthField1: ").append(ini.getData("AuthField1")).append("\r\n");
					plainText.append("AuthField2: ").append(ini.getData("AuthField2")).append("\r\n");
					plainText.append("AuthField3: ").append(ini.getData("AuthField3")).append("\r\n"); 
					plainText.append("Passwd: ").append(ini.getData("Passwd")).append("\r\n");
				}else if("formpay_hpp".equals(ini.getData("type"))){
					plainText.append("htype: ").append(ini.getData("htype")).append("\r\n");
					plainText.append("hnumber: ").append(ini.getData("hnumber")).append("\r\n");
					plainText.append("hregnumber: ").append(ini.getData("hregnumber")).append("\r\n"); 
					plainText.append("authnumber: ").append(ini.getData("authnumber")).append("\r\n");
					plainText.append("auth_serial: ").append(ini.getData("auth_serial")).append("\r\n");
					plainText.append("hcotype: ").append(ini.getData("hcotype")).append("\r\n"); 
					plainText.append("hcorp: ").append(ini.getData("hcorp")).append("\r\n"); 
					plainText.append("mtid: ").append(ini.getData("mtid")).append("\r\n"); 
					plainText.append("phoneid: ").append(ini.getData("phoneid")).append("\r\n"); 
					plainText.append("hoid: ").append(ini.getData("hoid")).append("\r\n"); 
					plainText.append("hsid: ").append(ini.getData("hsid")).append("\r\n");
					plainText.append("hflgars: ").append(ini.getData("hflgars")).append("\r\n");
					
				}else if("formauth".equals(ini.getData("type"))){
					plainText.append("CardNumber: ").append(ini.getData("cardnumber")).append("\r\n");
			        plainText.append("CardExpire: ").append(ini.getData("cardexpy")).append(ini.getData("cardexpm")).append("\r\n");
			        plainText.append("AuthField1: ").append(ini.getData("authField1")).append("\r\n");
			        plainText.append("AuthField2: ").append(ini.getData("authField2")).append("\r\n");
			        // formauth fixes QuotaInterest, CardQuota and Authentification, and sends the
			        // authnumber value as Passwd.
			        plainText.append("QuotaInterest: 0").append("\r\n");
			        plainText.append("CardQuota: 00").append("\r\n");
			        plainText.append("Authentification: 00").append("\r\n");
			        plainText.append("Passwd: ").append(ini.getData("authnumber")).append("\r\n");
			        plainText.append("below1000: ").append(ini.getData("below1000")).append("\r\n");
				}else if("formauthbill".equals(ini.getData("type"))){
					plainText.append("CardNumber: ").append(ini.getData("cardnumber")).append("\r\n");
			        plainText.append("CardExpire: ").append(ini.getData("cardexpy")).append(ini.getData("cardexpm")).append("\r\n");
			        plainText.append("CardQuota: 00\r\n");
			        plainText.append("QuotaInterest: 0\r\n");
			        plainText.append("Authentification: ").append(ini.getData("authentification")).append("\r\n");
			        plainText.append("AuthField1: ").append(ini.getData("authField1")).append("\r\n");
			        plainText.append("AuthField2: ").append(ini.getData("authField2")).append("\r\n");
			        plainText.append("AuthField3: ").append(ini.getData("authField3")).append("\r\n");
			        plainText.append("Passwd: ").append(ini.getData("passwd")).append("\r\n");
			        plainText.append("below1000: ").append(ini.getData("below1000")).append("\r\n");
				}else if("formauthbill_hpp".equals(ini.getData("type"))){
					plainText.append("htype: ").append(ini.getData("htype")).append("\r\n");
					plainText.append("hnumber: ").append(ini.getData("hnumber")).append("\r\n");
					plainText.append("authnumber: ").append(ini.getData("authnumber")).append("\r\n");
					plainText.append("hcotype: ").append(ini.getData("hcotype")).append("\r\n");
					plainText.append("hcorp: ").append(ini.getData("hcorp")).append("\r\n");
					plainText.append("hsid: ").append(ini.getData("hsid")).append("\r\n");
					plainText.append("AuthField1: ").append(ini.getData("authfield1")).append("\r\n");
					plainText.append("cpcode: ").append(ini.getData("cpcode")).append("\r\n");
					plainText.append("authentification: ").append(ini.getData("authentification")).append("\r\n");
					plainText.append("BillPayMethod: ").append(ini.getData("billpaymethod")).append("\r\n");
					plainText.append("phoneid: ").append(ini.getData("phoneid")).append("\r\n");
					plainText.append("below1000: ").append(ini.getData("below1000")).append("\r\n");
					
				}else if("reqrealbill".equals(ini.getData("type"))){
					plainText.append("BillKey: ").append(ini.getData("billkey")).append("\r\n");
					plainText.append("Price: ").append(ini.getData("price")).append("\r\n");
					plainText.append("RegNumber: ").append(ini.getData("regnumber")).append("\r\n");
					plainText.append("CardQuota: ").append(ini.getData("cardquota")).append("\r\n");
					plainText.append("QuotaInterest: ").append(ini.getData("quotaInterest")).append("\r\n");
					plainText.append("Authentification: ").append(ini.getData("authentification")).append("\r\n");
					plainText.append("AuthField1: ").append(ini.getData("authField1")).append("\r\n");
					plainText.append("AuthField2: ").append(ini.getData("authField2")).append("\r\n");
					plainText.append("AuthField3: ").append(ini.getData("authField3")).append("\r\n");
					plainText.append("CardPass: ").append(ini.getData("cardpass")).append("\r\n");
				}else if("refundvacct".equals(ini.getData("type"))){
					plainText.append("RefundAcctNum: ").append(ini.getData("refundacctnum")).append("\r\n");
					plainText.append("RefundBankCode: ").append(ini.getData("refundbankcode")).append("\r\n");
					plainText.append("RefundAcctName: ").append(ini.getData("refundacctname")).append("\r\n");
					
				}else if("repay".equals(ini.getData("type"))){
					plainText.append("OldTID: ").append(ini.getData("oldtid")).append("\r\n");
					plainText.append("Price: ").append(ini.getData("price")).append("\r\n");
					plainText.append("confirm_price: ").append(ini.getData("confirm_price")).append("\r\n");
					plainText.append("CardQuota: ").append(ini.getData("cardquota")).append("\r\n");
					plainText.append("QuotaInterest: ").append(ini.getData("quotainterest")).append("\r\n");
					plainText.append("PRTC_NoAcctFNBC: ").append(ini.getData("no_acct")).append("\r\n"); 
					plainText.append("PRTC_NmAcctFNBC: ").append(ini.getData("nm_acct")).append("\r\n");
				}else if("teen".equals(ini.getData("type"))){
					// authtype "Card" adds flag S with the card number and "ID" adds flag G with
					// id, password and registration number; any other authtype adds neither, and
					// teen_test is always "R".
					if("Card".equals(ini.getData("authtype"))){
						plainText.append("teen_flag: ").append("S").append("\r\n");
						plainText.append("teen_cardnum: ").append(ini.getData("teencardnum")).append("\r\n");
					}
					if("ID".equals(ini.getData("authtype"))){
						plainText.append("teen_flag: ").append("G").append("\r\n");
						plainText.append("teen_id: ").append(ini.getData("teenid")).append("\r\n");
						plainText.append("teen_pwd: ").append(ini.getData("teenpwd")).append("\r\n"); 
						plainText.append("teen_regnum: ").append(ini.getData("teenregnum")).append("\r\n");
					}
					plainText.append("cpcode: ").append(ini.getData("cpcode")).append("\r\n");
					plainText.append("teen_test: ").append("R").append("\r\n"); 
					plainText.append("Balance: ").append(ini.getData("balance")).append("\r\n"); 
					plainText.append("price: ").append(ini.getData("price")).append("\r\n"); 
					plainText.append("custemail: ").append(ini.getData("buyeremail")).append("\r\n");
					plainText.append("ts: ").append(ini.getData("timestamp")).append("\r\n");
				}
				
				// A type matching no branch still gets encrypted, with an empty plaintext; element
				// 0 of the result is stored as encrypted and element 1 as sessionkey.
				String[] encryptedData = crypt.encrypt(plainText.toString());
				String pubsn = "";
				
				if (useMKey){
					
					// INILite requests ask for the serial number of INITXDefine.INILITE_MID's key;
					// all other requests use the key named "mkey".
					if(isINILIT){
						log.debug(pid+"LOAD INILITE MKEY : " + ini.getData("mid")+"["+INITXDefine.INILITE_MID+"]");
						pubsn = crypt.getMPubSN(INITXDefine.INILITE_MID);
					}else{
						log.debug(pid+"LOAD MKEY : " + "mkey" ); 
						pubsn = crypt.getMPubSN("mkey");
					}
					
					// When gid is present, merchantreserved1 is replaced by the serial number and
					// OidcGID, and any value the caller set is dropped. Otherwise the serial
					// number goes in front of it: pubsn "X1" and an existing "a=b" give
					// "MerchantKeySerialNo=X1&a=b".
					if(ini.get("gid") != null){ 
						ini.setData("merchantreserved1", new StringBuffer("MerchantKeySerialNo=").append(pubsn).append("&OidcGID=").append(ini.get("gid")).toString());
					}else{
						if(ini.getData("merchantreserved1").equals("")){ 
							ini.setData("merchantreserved1", new StringBuffer("MerchantKeySerialNo=").append(pubsn).toString());
						}else{
							ini.setData("merchantreserved1", new StringBuffer("MerchantKeySerialNo=").append(pubsn).append("&").append(ini.getData("merchantreserved1")).toString());
						}  
						log.debug(pid + "SET MR1 : " + ini.getData("merchantreserved1"));
					}
					ini.setData("merchantreserved2", ini.getData("merchantreserved2"));
				}
				
				ini.setData("encrypted", encryptedData[0]);
				ini.setData("sessionkey", encryptedData[1]);

			} catch (Exception e) {
				// Any failure while building, encrypting or reading the key serial number becomes
				// 9113.
				log.error("ENCRYPT FAIL");
				throw new INIpayException("9113");
			}
			
		} else {
			// Without encryption, only INILite authbill requests get the key serial number written
			// into merchantreserved1, using the same gid rule as above.
			if (isINILIT && "authbill".equals(ini.getData("type"))) {
				String pubsn = "";
				try {
					log.debug(pid + "[INILITE-PLUGIN-BILLKEY-ISSUE] LOAD INILITE MKEY : " + ini.getData("mid") + "[" + INITXDefine.INILITE_MID + "]");
					pubsn = crypt.getMPubSN(INITXDefine.INILITE_MID);

					if(ini.get("gid") != null){
						ini.setData("merchantreserved1", new StringBuffer("MerchantKeySerialNo=").append(pubsn).append("&OidcGID=").append(ini.get("gid")).toString());
					} else {
						ini.setData("merchantreserved1", new StringBuffer("MerchantKeySerialNo=").append(pubsn).toString());
					}
					ini.setData("merchantreserved2", ini.getData("merchantreserved2"));
				} catch (Exception e) {
					log.error("ENCRYPT FAIL");
					throw new INIpayException("9113");
				}
			}
		}

	}
	/**
	 * 요청 파라메터의 값들을 암호화하기 위한 파라미터들을 확인한다
	 */
	public abstract void parameterCheckEnc() throws Exception;
	
	/**
	 * 요청을 표준에 맞도록 String으로 만들어 주는 역할을 한다.
	 * 
	 * @return String
	 * @throws Exception
	 */
	public abstract String makeMessage() throws Exception; 
	
	/**
	 * 만들어진 요청메세지를 전자 서명을 하여 서버로 전송할 String으로 만드는 역할을 한다
	 * 
	 * @param String plainText 
	 * @return String 
	 */
	public String signingMessage(String plainText) throws Exception{
		try {
			// 요청 메시지 signing
			String messageforSend = new StringBuffer(String.valueOf(plainText)).append("Tail: ").append(crypt.getSign(plainText)).append("\r\n").toString();
			log.info(pid + "SIGN OK");
			log.info(pid + "SIGNTURE:\n" + crypt.getSign(plainText));
			return messageforSend;
		} catch (Exception e) {
			log.error("SIGN FAIL");
			throw new INIpayException("9120");
		} 
	}
	
	/**
	 * 실제로 서버와의 전송부분을 담당한다
	 * 
	 * @param String messageforSend
	 * @return String 전송결과값
	 * @throws Exception
	 */
	public String payConnection(String messageforSend) throws Exception{
		// 전송 문자셋 설정
		String tmpEncodeCharset = ini.getData("encodecharset");
		// A null, blank or literal "null" value (checked case-insensitively after trimming, so "
		// NULL " counts) falls back to TX_DEFAULT_CHARSET, and the same charset is used for both
		// sending and receiving.
		tmpEncodeCharset = (tmpEncodeCharset != null && tmpEncodeCharset.trim().length() > 0 && !"null".equals(tmpEncodeCharset.trim().toLowerCase())) ?  tmpEncodeCharset : TX_DEFAULT_CHARSET;
		
		log.info(pid+"SET TX_ENCODECHARSET:" + tmpEncodeCharset + ", SYSTEM ENCODING:" + System.getProperty("file.encoding"));
		
		// 요청 메시지 전송
		try {
			// 연결
			getSocket();
			// The length is measured in bytes in the same charset sendNsend uses, so a short write
			// is detected by comparing byte counts.
			int msgLen = messageforSend.getBytes(tmpEncodeCharset).length; 
  		int sendLen = CommunicationModule.sendNsend(socket, messageforSend, tmpEncodeCharset);	
			if (sendLen != msgLen) {
				// 연결 종료
				log.info(pid + "SOCKET CONNECTION CLOSE");
				CommunicationModule.closeConnection(socket);
				log.error(pid + "SOCKET SEND FAIL");
				throw new INIpayException("9512");
			}
			
			log.info(pid + "SEND OK, (TX ENCODECHARSET:" + tmpEncodeCharset + ")");
		} catch (Exception e) {
			log.error(pid + "SOCKET SEND FAIL", e);
			log.info(pid + "SOCKET CONNECTION CLOSE");
			CommunicationModule.closeConnection(socket);
			throw new INIpayException("9513");
		}

		String receivedText;
		
		// 결과 메시지 수신
		try {
			receivedText = CommunicationModule.recvNrecv(socket, tmpEncodeCharset);
			log.debug(pid + receivedText);
		} catch (Exception e) {
			log.error(pid + "SOCKET RECV FAIL", e);
			log.info(pid + "SOCKET CONNECTION CLOSE");
			CommunicationModule.closeConnection(socket);
			throw new INIpayException("9514");
		} finally {
			// Runs on both success and failure; when useAck is true a successful receive leaves
			// the socket open for ackConnection.
			if (!useAck) {
				// 연결 종료
				log.info(pid + "SOCKET CONNECTION CLOSE");
				CommunicationModule.closeConnection(socket);
			}
		}
		
		return receivedText;
	}
	
	/**
	 * Socket 연결을 주관하며 해당 서비스 도메인에 따라 어떤 socket을 사용할지 결정한다.
	 */
	private void getSocket() throws Exception {
		try {
		  	// 실서버 접속포트
			SVC_SOCKET_IP = SOCKET_DOMAIN_REAL_MAIN;
			SVC_SOCKET_PORT = SOCKET_PORT_REAL;
			
			if(isBILL_SVC_PORT){
					SVC_SOCKET_PORT = SOCKET_PORT_REAL_FORMAUTH_BILL;
			}
			
			// Only test values "true", "1" and "2" count as test mode; any other value, including
			// a missing one, connects to live hosts.
			if (!"true".equals(ini.getData("test")) && !"1".equals(ini.getData("test")) && !"2".equals(ini.getData("test"))){
				if("formpay".equals(ini.getData("type"))){
					// formpay 로직
					if("Card".equals(ini.getData("paymethod")) || "VCard".equals(ini.getData("paymethod"))){
						SVC_SOCKET_IP = lookupAddr(SOCKET_DOMAIN_FORMCARD);
					}else{
						SVC_SOCKET_IP = lookupAddr(SOCKET_DOMAIN_FORMPAY);
					}
				}else{
					SVC_SOCKET_IP = SOCKET_DOMAIN_REAL_MAIN;
				}
			}else if ("2".equals(ini.getData("test"))){
				SVC_SOCKET_IP = SOCKET_DOMAIN_TEST_2;
			}else if (ini.getData("testip") != null) { // 테스트서버 연결
				// For test "true"/"1" with testip present, a blank testip falls back to
				// SOCKET_DOMAIN_TEST_1 and a blank testport to SOCKET_PORT_REAL. A non-numeric
				// testport throws, which leads to 9513 through the test path of the catch.
				SVC_SOCKET_IP = (ini.getData("testip") != null && ini.getData("testip").trim().length() > 0) ? ini.getData("testip") : SOCKET_DOMAIN_TEST_1;
				SVC_SOCKET_PORT = (ini.getData("testport") != null && ini.getData("testport").trim().length() > 0) ? Integer.parseInt(ini.getData("testport")) : SOCKET_PORT_REAL;
			}else{
				SVC_SOCKET_IP = SOCKET_DOMAIN_TEST_1;
			}
			
			socket = CommunicationModule.getConnection(SVC_SOCKET_IP, SVC_SOCKET_PORT, 20, log, pid);
			log.info(pid + "Connect to " + SVC_SOCKET_IP + ", " + SVC_SOCKET_PORT);
			
		} catch (Exception e) {
			// 1차 서버값 접속 실패
			log.error(pid + "FAIL getConnection : " + e.getMessage());
			try {
				// Test mode is never retried; the TEST_TRANS exception only jumps to the inner
				// catch so it can log a distinct message before throwing 9513.
				if("true".equals(ini.getData("test")) || "1".equals(ini.getData("test")) || "2".equals(ini.getData("test"))){
					throw new INIpayException("TEST_TRANS");	
				}
				
				// 2차 서버접속 (DR 센터 접속을 위해서 IP변경)
				if("formpay".equals(ini.getData("type"))){
					// For formpay, if the main host string begins with the first ten characters of
					// the address just tried, the retry goes to the DR host; otherwise it goes to
					// the main host. The port stays the same.
					if(SOCKET_DOMAIN_REAL_MAIN.startsWith(SVC_SOCKET_IP.substring(0, 10))){
						SVC_SOCKET_IP = SOCKET_DOMAIN_REAL_DR;	
					}else{
						SVC_SOCKET_IP = SOCKET_DOMAIN_REAL_MAIN;
					} 
				}else{
					SVC_SOCKET_IP = SOCKET_DOMAIN_REAL_DR;
				}
				 
				log.info(pid + "Retray getConnection : " + SVC_SOCKET_IP + ", " + SVC_SOCKET_PORT);
				log.info(pid + "Connect to " + SVC_SOCKET_IP + ", " + SVC_SOCKET_PORT);
				socket = CommunicationModule.getConnection(SVC_SOCKET_IP, SVC_SOCKET_PORT, 20, log, pid); 
				
			} catch (Exception ee) {
				// Whatever the cause, the caller receives 9513.
				if("TEST_TRANS".equals(ee.getMessage())){
					log.error(pid + "Test transaction connection fail!");	
				}else{
					log.error(pid + "Reconnection fails : " + ee.getMessage());	
				}
				throw new INIpayException("9513");
			}
		}
	}
	
	/**
	 * 결과메세지 체크 후 전송될 ACK 메세지를 전송하기 위한 메소드이다.
	 */
	public String ackConnection(String messageforSend) throws Exception {
		String receivedText;
		try {
			// The no-charset overloads are used here, so the byte count is taken in the platform
			// default encoding, unlike payConnection.
			int msgLen = messageforSend.getBytes().length;
			int sendLen = CommunicationModule.sendNsend(socket, messageforSend);	
			
			if (sendLen != msgLen) {
				// Not caught in this method, so 9512 reaches the caller after the finally block
				// has closed the socket.
				throw new INIpayException("9512");
			}
			log.info(pid +"ACK SEND OK");

			receivedText = CommunicationModule.recvNrecv(socket);
			
			log.info(pid +"ACK RECV OK");
			log.debug(pid + receivedText);
		} finally {
			// The socket that payConnection left open is closed on success and on failure.
			log.info(pid +"SOCKET CONNECTION CLOSE");
			CommunicationModule.closeConnection(socket);
		}
		
		return receivedText;
	}
	
	/**
	 * ret string을 parsing하여 MAP형태로 돌려주는 역할을 한다
	 * 
	 * @param String receivedText 받은 메세지 String
	 * @return INIdata
	 * @throws Exception
	 */
	public INIdata parseMessage(String receivedText) throws Exception{
		// The raw reply is first parsed as CRLF-separated "name:value" pairs to reach the Tail,
		// SessionKey and Encrypted header fields.
		MessageModule msgModule = new MessageModule();

		// 전문을 반으로 나눔 (HEADER / ENCRYPTED BODY)
		INIdata temp = msgModule.parseMessage(receivedText, "\r\n", ":");
		// 서버 전자서명 확인
		boolean signChecked;
		if (useDecrypt) {
			try {
				// The signed text is everything before "Tail: "; if the marker is missing, indexOf
				// gives -1, substring throws, and the result is 9121.
				signChecked = crypt.chkSign(receivedText.substring(0, receivedText.indexOf("Tail: ")), temp.getData("Tail"));
			} catch (Exception e) {
				log.error(pid +"SIGN CHECK FAIL");
				e.printStackTrace();
				throw new INIpayException("9121");
			}
		} else {
			// With useDecrypt off, signature checking and decryption are skipped and the raw reply
			// is parsed as the body.
			signChecked = true;
		}
		
		/**
		 * 전자서명이 완료되었다면
		 */
		if (signChecked) {
			log.info(pid +"SIGN CHECK OK");
			String receivedStr; // 복호화된 후 전문

			/**
			 * Decoding
			 */
			try {
				if (useDecrypt) {
					// 복호화
					receivedStr = crypt.decrypt(temp.getData("SessionKey"), temp.getData("Encrypted"));
					log.info(pid +"DECRYPT OK");
				} else {
					receivedStr = receivedText;
				}				
			} catch (Exception e) {
				log.error(pid + "DECRYPT FAIL");
				throw new INIpayException("9119");
			}

			log.debug(pid + receivedStr);

			// 범용 메시지 모듈을 이용하여 전문별로 파싱
			temp = msgModule.parseMessage(receivedStr, "\r\n", ":");
			
			// MR 부분 파싱
			temp.addData(msgModule.parseMessage(temp.getData("MerchantReserved1"), "&", "="));
			temp.addData(msgModule.parseMessage(temp.getData("MerchantReserved2"), "&", "="));
			temp.addData(msgModule.parseMessage(temp.getData("MerchantReserved3"), "&", "="));
			temp.addData(msgModule.parseMessage(temp.getData("MerchantReserved"), "&", "="));
			
			// 결과메시지 ResultDetailCode 부분 파싱
			temp.addData(parseDetailResultmsg(temp.getData("ResultMsg")));
			
			// 취소 성공 시 상세코드에 따라 CancelType 설정
			if("cancel".equals(ini.getData("type")) && "00".equals(temp.getData("ResultCode"))){
			   String CancelMsgCode = temp.getData("ResultDetailCode");
			   
			   if("1231".equals(CancelMsgCode)){
			   	temp.setData("CancelType","1");
			   }else if("1232".equals(CancelMsgCode)){
			   	temp.setData("CancelType","2");
			   }
			}

			if (useAck) {
				log.info(pid +"WAIT ACK INVOKING...");
			}
			return temp;
		}

		// Reached only when chkSign returns false.
		log.error(pid +"SIGN CHECK FAIL");
		throw new INIpayException("9121");
	}
	/**
	 * 상세결과 메시지 코드 파싱 처리
	 */
	public static INIdata parseDetailResultmsg(String ResultMsg){
		// The whole ResultMsg must match a pattern: "[A][B]" or "[A] [B]" give code "A" and
		// message "B", "[A]" gives an empty code and message "A", and anything else becomes the
		// message unchanged. A null ResultMsg makes Pattern.matches throw.
		INIdata retData = new INIdata();
		String regexRsCd = "\\[(.*?)\\]";
		String regexRsMsg = "\\[(.*?)\\](\\s)?\\[(.*?)\\]";
		String ResultDetailCode = "";
		String ResultDetailMsg = "";
		
		if(Pattern.matches(regexRsMsg,ResultMsg)  ){
			ResultDetailCode = ResultMsg.substring(1, ResultMsg.indexOf("]"));  
			// For "[A][B]", the second "[" is at index 3, so the message is substring(4, 5) = "B";
			// the code is the text between index 1 and the first "]".
			ResultDetailMsg = ResultMsg.substring(ResultMsg.indexOf("[", 1)+1 , ResultMsg.length()-1);   
		}else if(Pattern.matches(regexRsCd,ResultMsg)){
			ResultDetailMsg = ResultMsg.substring(1, ResultMsg.length()-1);   
		}else{
			ResultDetailMsg = ResultMsg;
		} 
		
		retData.setData("ResultDetailCode", ResultDetailCode);
		retData.setData("ResultDetailMsg", ResultDetailMsg);
			
		return retData;
    }
	
	/**
	 * INILite 관련 설정
	 */
	protected void checkINILite(){
		try{
			// Only the exact string "true" enables INILite, and the INIAPI check lower-cases
			// inilitetype before comparing it.
			isINILIT = "true".equals(ini.getData("inilite"));
			
			if(isINILIT && "iniapi".equals(ini.getData("inilitetype").toLowerCase())){
				isINIAPI = true;
				
				// An INIAPI tid of 40 or more characters is kept as supplied, because setParameter
				// then skips tid generation.
				if(isINIAPI && ini.getData("tid").length() >= 40){
					useMakeTid = false;
				}
				
				log.debug(pid+"isINIAPI = " + isINIAPI +", userMakeTid = " + useMakeTid);
			}
			
			// 버젼 정보 셋팅
			if(isINIAPI){ 
				// Each call puts a prefix in front of the current version: INIAPI for INIAPI
				// requests, INILNK for INILite requests with a blank type, and otherwise the
				// trimmed, upper-cased inilitetype (e.g. "mobile " becomes "MOBILE"). An empty
				// inilitetype leaves the value as it was.
				version = new StringBuffer("INIAPI").append(version).toString();
			}else if(isINILIT && !isINIAPI && ini.getData("inilitetype").trim().length() == 0){
				version = new StringBuffer("INILNK").append(version).toString();
			}else{
				version = new StringBuffer(ini.getData("inilitetype").trim().toUpperCase()).append(version).toString();
			}
			
		}catch(Exception ex){
			// Failures are only logged, so the flags and version keep whatever was set before the
			// exception.
			log.warn(pid+"FAIL checkINILite. " + ex.getMessage());
		} 
	}
	
	
	/**
	 * SOCKET 접속시 URL 을 통해 IP를 가져오는 과정에서 (DNS Lookup) 예외경우를 처리하기 위해 정의
	 * 1. DNS 접속시 장애가 발생하거나, 기타 예외발생시 접속IP 정보를 사전에 정의된 IP로 대체하여 생성한다.
	 * 2. 위 1번 사항의 경우 DNS 활성화시까지 지속 사용된다.
	 * 3. DNS Lookup 응답시간이 5초 이상 지연될 경우 경고 알림(sendGTHR)을 보낸다.
	 *
	 * @param String InputDomain
	 * @return String
	 */
	private String lookupAddr(String InputDomain) {
		// Returns the resolved address, or SOCKET_DOMAIN_REAL_MAIN when resolution throws, so the
		// result is never null.
		String connIP = null;
		
	    String strLapTime = "";
	    boolean isTimeLimit = false;
	    boolean isError = false;
		long pStartTime = System.currentTimeMillis();
		try {
			log.debug(pid+"INPUT ARGUMENT : " + InputDomain);
			connIP = InetAddress.getByName(InputDomain).getHostAddress();
			
			
		} catch (Exception e) {
			isError = true;
			log.error(pid+"GET IP ERROR ["+InputDomain+"] : " + e.getMessage(), e);
			try {
				// Alert 9005 is sent for a failed lookup, and a failure to send the alert is only
				// logged.
				ErrorUtil.sendGTHR(ini, "9005","[결제경고|" + InputDomain +" DNS LOOKUP 실패]");
			} catch (Exception ee) {
				log.warn(pid+"FAIL sendGTHR", ee);
			}
		}finally{
		    
			try {
				long pEndTime = System.currentTimeMillis();
				// Tool.getLapTime's string is read as a BigDecimal and compared with 5; a value of
				// 5 or more marks the lookup as slow. If timing fails, it is treated as 0.001 with
				// no alert.
				strLapTime = Tool.getLapTime(pStartTime, pEndTime);
				BigDecimal lapTime = new BigDecimal(strLapTime);
				BigDecimal limitTime = new BigDecimal("5");
				
				if(lapTime.compareTo(limitTime) >= 0){
					isTimeLimit = true;
				}
			}catch (Exception ee) {
				isTimeLimit = false;
				strLapTime="0.001";
			}
				
			if(isError){
				connIP = SOCKET_DOMAIN_REAL_MAIN;
				log.info(pid+"LOOKUP FAIL - SET TO IP ADDR : " + connIP +" Laptime ["+ strLapTime + " sec]");
			}else{
				// The slow-lookup alert 9007 is sent only when the lookup succeeded; a failed
				// lookup has already produced alert 9005.
				if(isTimeLimit){
					try {
						log.warn(pid+"DNS LOOKUP DELAYED MORE THAN 5 SECOND");
						ErrorUtil.sendGTHR(ini, "9007","[결제경고|" + InputDomain +" DNS LOOKUP 시간 초과 (LapTime "+strLapTime+" sec) ]");
					} catch (Exception e) {
						log.warn(pid+"FAIL sendGTHR", e);
					}
				}
			log.info(pid+"LOOKUP SUCCESS - IP ADDR : " + connIP +" Laptime ["+ strLapTime + " sec]");
			}
		}
		
		return connIP;
	}
}
