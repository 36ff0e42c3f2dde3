/*
 * Runs a two-step mobile phone identity check (VERIFY, then AUTH) through a relay server for one
 * of two gateways. setParameter stores the request data and picks the test or live host.
 * getBasisInfo fetches the merchant's gateway code and CPID and picks that gateway's RC4 key and
 * IV. makeMessage builds and encrypts the request, authConnection sends it to the matching relay
 * page, and parseMessage decrypts the reply into ResultCode and ResultMsg. The ini data and the
 * fields HOST, mid, HPG_KEY and HPG_IV carry state between these calls, so they must run in that
 * order.
 */
package com.lorreno.inipay4.factory;

import com.lorreno.inipay4.util.ExecureCryptUtil;
import com.lorreno.inipay4.util.INIBase64Util;
import com.lorreno.inipay4.util.INIdata;
import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.MessageTokenizer;
import com.lorreno.inipay4.util.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * @FileName	INIformauthhppActionFactory
 * @Desc		HPP 본인인증을 위한 클래스
 */
public class INIformauthhppActionFactory extends INIActionFactory {
	
	private String URI_BASISINFO			= "/iniwallet60/INIwallet60.jsp";
	private String URI_HPP_DANAL_V			= "/hpp/HppVerifyRelay.jsp";
	private String URI_HPP_DANAL_A			= "/hpp/HppAuthRelay.jsp";
    private String URI_HPP_MOBIL_V          = "/hpp/HppVerify_Ver2.jsp";
    private String URI_HPP_MOBIL_A          = "/hpp/HppAuth_Ver2.jsp";

	/**
	 * The reqtype value in ini selects between these two; makeMessage, authConnection and
	 * parseDANALMessage all branch on it.
	 */
	private String REQ_VERIFY				= "VERIFY";
	private String REQ_AUTH					= "AUTH";
	
	private String HOST_TEST				= "http://webdev.example";
	private String HOST_REAL				= "http://relay.example";
	
    /**
     * Compared against the GWCODE that getBasisInfo parses from the basis info reply; any other
     * code matches no branch in makeMessage, parseMessage or authConnection.
     */
    private String GW_DANAL                   = "2";
    private String GW_MOBIL                   = "3"; 
   
    /**
     * getBasisInfo Base64-encodes the bytes of the key strings into HPG_KEY, but uses the IV
     * strings as they are.
     */
    private String DANAL_SESSION_KEY             = "YOUR_DANAL_SESSION_KEY";
    private String DANAL_CIPHER_IV               = "INITECH PLUGIN..";
    private String MOBIL_MPI_RC4_KEY             = "YOUR_MOBIL_RC4_KEY";
    private String MOBIL_MPI_RC4_IV              = "INICIS CIPHER...";	
    
	private int CONNECT_TIMEOUT				= 10;
	private int RECV_TIMEOUT				= 10;
	
	
	private INIdata ini 					= null;
	private ExecureCryptUtil crypt			= null;
	
	/**
	 * Empty until setParameter and getBasisInfo fill them; an RC4 call made before that runs with
	 * an empty key and IV.
	 */
	private String HOST						= "";
	private String mid						= "";
	private String HPG_KEY					= "";
	private String HPG_IV					= "";
	
	public INIformauthhppActionFactory(Logger log, String pid) {
		super(log, pid);
		// Sets flags inherited from INIActionFactory; their effect is decided by the base class.
		useDecrypt = true;
		useEncrypt = true;
		useMakeTid = true;	
		crypt = new ExecureCryptUtil();
		version = Tool.makeVersion(version, "FrmpyHpp", "pure java 버전");
		log.info(pid+"START formpay ("+version+")");
	}
    
    /**
     * HPP 센터 거래번호
     */
	public void makeSID() {
		log.debug(pid+"MAKE HPPSID");
		// The tick is the 17-digit timestamp plus three digits taken from the random value's
		// decimal part; for example, Math.random() = 0.482913 gives "0.482913" and substring(2,5)
		// gives "482".
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String strTick = df.format(new Date())					// 밀리 세컨드까지 
						+ String.valueOf(Math.random()).substring(2,5);
		String strSID = ini.getData("mid");
		
		// The id is the mid, an underscore, a fixed literal, then the tick. It is stored as hsid,
		// and both request bodies send it.
		strSID += "_";
		strSID += "22ADD78E5";
		strSID += strTick;
		ini.put("hsid",strSID);		
		log.debug(pid+"MAKE HPPSID SUCCESS : "+strSID);
	}
	
	/**
	 * 1. hppcorp 처리
	 * 2. 운영/테스트 모드의 URL 설정
	 */
	public void setParameter(INIdata data) {
		ini = data;
	
		String temp = data.getData("hppcorp");

		// Only SKT, KTF and LGT map to the numeric carrier code 1, 2 or 3. Any other value leaves
		// cdhppcorp unset, and the DANAL verify body appends that value as it is.
		if("SKT".equals(temp))
			ini.setData("cdhppcorp","1");
		else if("KTF".equals(temp))
			ini.setData("cdhppcorp","2");
		else if("LGT".equals(temp))
			ini.setData("cdhppcorp","3");
		
		// Only the exact string "true" selects the test host; a missing value becomes a space
		// through changeNulltoSpace and selects the live host.
		if("true".equals(Tool.changeNulltoSpace(ini.get("test"))))
			HOST = HOST_TEST;
		else
			HOST = HOST_REAL;
		
		// Hyphens are stripped so the DANAL body gets digits only, e.g. "010-1234-5678" becomes
		// "01012345678", which fills the 11-character padded field exactly.
		ini.setData("hppnum",data.getData("hppnum").replaceAll("-",""));
		ini.setData("regno",data.getData("regno").replaceAll("-",""));
		
	}
	
	/**
	 * 서버에서 기본정보(GWCODE, CPID)를 읽어들이고 HPG_KEY, HPG_IV 설정.
	 */
	public void getBasisInfo() throws Exception {
		// Kept in a field because makeMessage puts it in the query string without reading ini
		// again.
		mid = Tool.changeNulltoSpace(ini.getData("mid"));
		
		// 접속할 서버 주소를 조립
		String strURL = HOST + URI_BASISINFO + "?mid="+mid+"&paymethod=auth";
		log.debug(pid+"READ BASISINFO ["+mid+"]");
		
		// 서버 접속하여 데이터 읽기
		String ret = sendNreceive( strURL, RECV_TIMEOUT );
		
		// 읽어들인 문자열에서 상세컨텐츠 GWCODE를 추출해냄.
		String acceptmethod = Tool.parseValue(ret, "acceptmethod", "|", "=");
		// acceptmethod is a colon-separated list; only the first token that starts with "HPP" is
		// used.
		MessageTokenizer token = new MessageTokenizer(acceptmethod,":");
		String strParse = "";
		String strContent = "";
		String strGwCode = "";
		while(token.hasMoreTokens()) {
			strParse = token.nextToken();
			if(strParse.startsWith("HPP")){
				// Reads the fifth and sixth characters of that token; for "HPP(12)" the content is
				// "1" and the gateway code is "2" (DANAL). A matching token shorter than six
				// characters throws StringIndexOutOfBoundsException.
				strContent = strParse.substring(4,5);
				strGwCode = strParse.substring(5,6);
				break;
			}
		}
		// If no HPP token is found, GWCODE and CONTENT are empty, neither key branch below runs,
		// and HPG_KEY and HPG_IV keep their previous values.
		ini.put("GWCODE",strGwCode);
		ini.put("CONTENT",strContent);
		ini.put("CPID",Tool.parseValue(ret, "HPPBLCPID", "|", "="));
		
        if(GW_MOBIL.equals(ini.getData("GWCODE"))){
            HPG_KEY = new String(INIBase64Util.encode(MOBIL_MPI_RC4_KEY.getBytes()));   
            HPG_IV  = MOBIL_MPI_RC4_IV;
        }else if(GW_DANAL.equals(ini.getData("GWCODE"))){
            HPG_KEY = new String(INIBase64Util.encode(DANAL_SESSION_KEY.getBytes()));   
            HPG_IV  = DANAL_CIPHER_IV;
         }  
			
		log.debug(pid+"READ BASISINFO SUCCESS");
	}
	
	public String makeMessage() throws Exception{
		// Only VERIFY makes a new hsid. AUTH reuses the hsid already in ini, so parameterCheck
		// throws 9204 if none is there.
		if(REQ_VERIFY.equals( ini.getData("reqtype"))) {
			makeSID();
		}
		
		parameterCheck();
		
		String strFixedHeader 	= "";
		String strBodyText 		= "";
		String strEncrypt 		= "";
		String strHPGKEY		= "";
		StringBuffer strFullText = new StringBuffer();

		if(GW_MOBIL.equals(ini.getData("GWCODE"))){
			
			StringBuffer buff = new StringBuffer();
			if(REQ_VERIFY.equals( ini.getData("reqtype"))) {
				// msgtype 02 is the verify request. phoneid and authnumber go out empty because
				// they only exist after the verify reply.
				buff.append("msgtype=02").append("&");
				buff.append("cpcode=").append(ini.getData("CPID")).append("&");
				buff.append("hcorp=").append(ini.getData("hppcorp")).append("&");
				buff.append("hnumber=").append(ini.getData("hppnum")).append("&");
				buff.append("hregnumber=").append(ini.getData("regno")).append("&");
				buff.append("hsid=").append(ini.getData("hsid")).append("&");
				buff.append("goodname=").append(ini.getData("goodname")).append("&");
				buff.append("price=").append(ini.getData("price")).append("&");
				buff.append("custemail=").append("").append("&");
				buff.append("phoneid=").append("").append("&");
				buff.append("authnumber=").append("").append("&");
				buff.append("emailflag=N");
				
				log.debug(pid+buff.toString());
			} else if(REQ_AUTH.equals( ini.getData("reqtype"))) {
				// msgtype 03 is the auth request. It carries the phoneid returned by the verify
				// step and the number the user entered as authno.
				buff.append("msgtype=03").append("&");
				buff.append("cpcode=").append(ini.getData("CPID")).append("&");
				buff.append("hcorp=").append(ini.getData("hppcorp")).append("&");
				buff.append("hnumber=").append(ini.getData("hppnum")).append("&");
				buff.append("hregnumber=").append(ini.getData("regno")).append("&");
				buff.append("hsid=").append(ini.getData("hsid")).append("&");
				buff.append("goodname=").append(ini.getData("goodname")).append("&");
				buff.append("price=").append(ini.getData("price")).append("&");
				buff.append("custemail=").append("").append("&");
				
				//수신한 휴대폰일련번호
				buff.append("phoneid=").append(ini.getData("phoneid")).append("&");
				//인증번호
				buff.append("authnumber=").append(ini.getData("authno")).append("&");
				buff.append("emailflag=N");
				
				log.debug(pid+buff.toString());
			}
		
			// RC4 output is URL-encoded as EUC-KR so it survives as a query parameter. If reqtype
			// is neither value, an empty buffer is encrypted.
			strEncrypt = URLEncoder.encode(crypt.encrypt_RC4(buff.toString(), HPG_KEY, HPG_IV),"EUC-KR");

			// 서버접속을 위한 정보를 설정->데이터 전송시 보안 필요
			// 1. 파라메터 정보
			strFullText.append("?gwcode=").append(ini.getData("GWCODE")).append("&");
			strFullText.append("mid=").append(mid).append("&");
			// strFixedHeader is still empty for this gateway, so data holds only the ciphertext.
			strFullText.append("data=").append(strFixedHeader).append(strEncrypt);
			
		} else if(GW_DANAL.equals(ini.getData("GWCODE"))){
		
			if(REQ_VERIFY.equals( ini.getData("reqtype"))) {
				// The header, a type literal ("H" for verify, "P" for auth) plus CPID, goes in
				// clear ahead of the encrypted body.
				strFixedHeader 	= new StringBuffer("INIpay4H").append("INIpayPI").append(ini.getData("CPID")).toString();
				// The fixed-width body pads hppnum with spaces to 11 characters, e.g. "0101234567"
				// becomes "0101234567 ", and the values are joined without separators.
				strBodyText 	= new StringBuffer().append(Tool.rpad(ini.getData("hppnum"),11,' ')).
										append(ini.getData("regno")).
										append("000000001").
										append(ini.getData("cdhppcorp")).
										append("Paddin").toString();			
            }else if(REQ_AUTH.equals( ini.getData("reqtype"))) {
				strFixedHeader 	= new StringBuffer("INIpay4P").append("INIpayPI").append(ini.getData("CPID")).toString();
				strBodyText 	= new StringBuffer().append(Tool.rpad(ini.getData("hppnum"),11,' ')).
										append(ini.getData("regno")).
										append("1").
										append(ini.getData("authno")).
										append(ini.getData("phoneid")).
										append("Pad").toString();
			}
			
			strEncrypt = URLEncoder.encode(crypt.encrypt_RC4(strBodyText, HPG_KEY, HPG_IV),"EUC-KR");
	
			// 서버접속을 위한 정보를 설정->데이터 전송시 보안 필요
			// 1. 파라메터 정보
			strFullText.append("?relayStatus=true").append("&");
			strFullText.append("gwcode=").append(ini.getData("GWCODE")).append("&");
			strFullText.append("mid=").append(mid).append("&");
			strFullText.append("data=").append(strFixedHeader).append(strEncrypt);
		}
		// If GWCODE matches neither gateway, no query is built and an empty string is returned.
		log.debug(pid+strFullText.toString());
		return strFullText.toString();
		
	}
	
	/**
	 * 1. 데이터 정상여부,복호화 확인
	 * 2. 수신된 값을 INIdata로 리턴
	 */
	public INIdata parseMessage(String msg) {
		INIdata data = new INIdata();
		String strDecrypt = "";
		String strMsg = "";
	
		// Only the empty string counts as no reply; authConnection returns "" when the URL is
		// malformed or the body is blank.
		if("".equals(msg)) {
			data.setData("ResultCode", "01");
			data.setData("ResultMsg", "수신 전문 오류");
		} else {
			if(GW_MOBIL.equals(ini.getData("GWCODE"))) {
				strMsg = msg;
			} else if(GW_DANAL.equals(ini.getData("GWCODE"))) {
				// For DANAL only the text after the first 26 characters is decrypted; a reply
				// shorter than 26 characters throws StringIndexOutOfBoundsException, which the try
				// block below does not cover.
				strMsg = msg.substring(26);
			}
			//본인인증 응답 복호화
			try{
				// Decrypting with the same HPG_KEY and HPG_IV used in makeMessage means
				// getBasisInfo must already have run for this gateway.
				strDecrypt = crypt.decrypt_RC4(strMsg, HPG_KEY, HPG_IV);	
			}catch(Exception e){
				e.printStackTrace();
				data.setData("ResultCode", "01");
				data.setData("ResultMsg", "수신 전문 오류");
				return data;
			}
			
			log.debug(pid+"Decrypted Data : "+strDecrypt); 

			if(GW_MOBIL.equals(ini.getData("GWCODE"))){
				data.addData(parseMOBILMessage(strDecrypt));
			}else if(GW_DANAL.equals(ini.getData("GWCODE"))){
				data.addData(parseDANALMessage(strDecrypt));				
			}


		}

		return data;
	}
	
	public INIdata parseDANALMessage(String msg) {
		INIdata data = new INIdata();
		
		log.debug(msg);

		String strHPGRSLTCD = "";
		String strHPGRSLTMSG = "";
		// Result code and phoneid are cut by byte offsets from this array, but the message is cut
		// by character offsets from msg. The two agree only while the leading content is
		// single-byte in the default charset.
		byte[] decryptedData = msg.getBytes();
	
		// Layout: bytes 0–3 hold the result code and bytes 13–140 the 128-byte phoneid. The
		// message starts at 141 for VERIFY and at 132 for AUTH, so a shorter decrypted text
		// throws.
		strHPGRSLTCD = Tool.changeNulltoSpace(new String(decryptedData, 0, 4).trim());

		if(REQ_VERIFY.equals( ini.getData("reqtype"))) 
			strHPGRSLTMSG = Tool.changeNulltoSpace(msg.substring(141)).trim();
		else
			strHPGRSLTMSG = Tool.changeNulltoSpace(msg.substring(132)).trim();
		
	   // 0000 이면 정상 
			if ("0000".equals(strHPGRSLTCD)) {
				data.setData("ResultCode", "00");
				data.setData("ResultMsg", new StringBuffer("[인증성공]").append(strHPGRSLTMSG).toString());
				// phoneid is only read on success; it is the value the AUTH body later sends.
				data.setData("phoneid", Tool.changeNulltoSpace(new String(decryptedData, 13, 128).trim()));
			} else {
				data.setData("ResultCode", "01");
				data.setData("ResultMsg", new StringBuffer("[인증실패]").append(strHPGRSLTMSG).toString());
			}
	
		return data;
	}
	public INIdata parseMOBILMessage(String msg) {
		INIdata data = new INIdata();
		
		// The MOBIL reply is ampersand-separated key=value text; each field is pulled by name
		// rather than by position.
		String strHPGRSLTCD 	= Tool.changeNulltoSpace(Tool.parseValue(msg, "retcode", "&", "="));
		String strHPGRSLTMSG  	= Tool.changeNulltoSpace(Tool.parseValue(msg, "retmsg", "&", "="));
		
	   // 0000 이면 정상 
			if ("0000".equals(strHPGRSLTCD)) {
				data.setData("ResultCode", "00");
				data.setData("ResultMsg", new StringBuffer("[인증성공]").append(strHPGRSLTMSG).toString());
				data.setData("phoneid", Tool.changeNulltoSpace(Tool.parseValue(msg, "phoneid", "&", "=")));
				data.setData("authnumber", Tool.changeNulltoSpace(Tool.parseValue(msg, "authnumber", "&", "=")));				
			} else {
				data.setData("ResultCode", "01");
				data.setData("ResultMsg", new StringBuffer("[인증실패]").append(strHPGRSLTMSG).toString());
			}
	
			return data;
	}

	/**
	 * CGI와 데이터 교환부분
	 */
	public String authConnection(String msg) throws Exception{
        String strURL    = "";
        String result   = "";
        
		// 게이트웨이와 전문타입별로 호출할 URL 선택
        if(GW_MOBIL.equals(ini.getData("GWCODE"))){
    		if(REQ_VERIFY.equals( ini.getData("reqtype"))) 
    			strURL = HOST + URI_HPP_MOBIL_V;
    		if(REQ_AUTH.equals( ini.getData("reqtype"))) 
    			strURL = HOST + URI_HPP_MOBIL_A;    		
        } else if(GW_DANAL.equals(ini.getData("GWCODE"))) {
    		if(REQ_VERIFY.equals( ini.getData("reqtype"))) 
    			strURL = HOST + URI_HPP_DANAL_V;
    		if(REQ_AUTH.equals( ini.getData("reqtype"))) 
    			strURL = HOST + URI_HPP_DANAL_A;
        }

        try {
            // msg already begins with "?" from makeMessage, so plain appending forms the query.
            // With an empty strURL, URL parsing throws MalformedURLException; it is caught below
            // and "" is returned, so parseMessage reports code 01. Timeouts and other IO errors
            // propagate.
            result = Tool.changeNulltoSpace(sendNreceive(new StringBuffer(strURL).append(msg).toString(),RECV_TIMEOUT)).trim();
        } catch (MalformedURLException e) {
			e.printStackTrace();
        }

        return result;
	}
	
	/**
	 * 지정한 URL에 접속하여 응답 문자열을 읽어들임
	 */
	protected String sendNreceive(String url, int timeout) throws IOException {
		
		int ch = 0;
		URLConnection conn = null;
		BufferedReader br = null;
		StringBuffer readbuff = null;
		
		try {
			conn = new URL(url).openConnection();
			
			// Timeout is given in seconds; RECV_TIMEOUT 10 becomes 10000 ms for both connect and
			// read.
			conn.setConnectTimeout( timeout * 1000 );
			conn.setReadTimeout( timeout * 1000 );
			
			// InputStreamReader without a charset decodes the reply in the platform default
			// charset before parsing and decryption.
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			readbuff = new StringBuffer();
				
			// Reads one character at a time until end of stream, so the whole body, line breaks
			// included, is kept.
			while ((ch = br.read()) != -1) {
				readbuff.append( (char)ch );
			}
			
			log.debug(pid + "RECV FROM SVR : " + readbuff.toString() );
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is rethrown after logging. The finally block below still closes the
			// reader, and readbuff is never returned on failure.
			throw e;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e1) { e1.printStackTrace(); }
		}
		return readbuff.toString();
	}
	
	
	
	/**
	 * Checks run in order mid, hsid, uip; the first missing one throws its INIpayException code
	 * (9202, 9204 or 9205) and the later ones are not checked.
	 */
	private void parameterCheck() throws Exception {
		if(Tool.checkNull(ini.getData("mid"))) {
			log.error(pid+"MID is NULL");
			throw new INIpayException("9202");
		}
		
		if(Tool.checkNull(ini.getData("hsid"))) {
			log.error(pid+"TID is NULL");
			throw new INIpayException("9204");
		}
		
		if(Tool.checkNull(ini.getData("uip"))) {
			log.error(pid+"UIP is NULL");
			throw new INIpayException("9205");
		}
	}

	public void parameterCheckEnc() throws Exception {}	

}
