/*
 * Checks the inputs for a card point inquiry, sends them as one encrypted form field by HTTP POST
 * to a test or live address, and copies the reply's key=value pairs back into the caller's data
 * object. inquriyPoint is the entry point: it stores the caller's INIdata in datas and sets pid
 * and log, then calls execute, which builds and encrypts the query and passes it to sendNreceive.
 * Because datas, pid and log are instance fields set only at the start of inquriyPoint, execute
 * and sendNreceive rely on that call having run first, and one instance holds the state of one
 * inquiry at a time. Any exception ends with ResultCode "01".
 */
package com.lorreno.inipay4;

import com.lorreno.inipay4.util.ExecureCryptUtil;
import com.lorreno.inipay4.util.INITXDefine;
import com.lorreno.inipay4.util.INIdata;
import com.lorreno.inipay4.util.LogUtil;
import com.lorreno.inipay4.util.Tool;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class INIpoint 
{

	private Logger log;
	private String pid;
	private INIdata datas;
	private String initVersion = INITXDefine.TXVERSION;
	private final String ENCRYPT_KEY  = "ENCRYPT_KEY_PLACEHOLDER";
	private final String ENCRYPT_IV   = "ENCRYPT_IV_PLACEHOLDER";
	private final String TEST_URL     = "http://test-relay.example/point/point_inquiry.jsp";
	private final String REAL_URL     = "https://relay.example/point/point_inquiry.jsp";
	
	public INIdata inquriyPoint(INIdata data) 
	{
		
		try 
		{
			
			datas  = data;
			pid = Tool.getPID();
			log = LogUtil.getLogger(datas);		
			log.info(new StringBuffer().append(pid).append("START inquriyPoint ("+initVersion+")------------------------").toString());
			log.debug(new StringBuffer().append(pid).append("INIPAYHOME : ").append(datas.getData("inipayHome")).toString());
			log.debug(new StringBuffer().append(pid).append("MID        : ").append(datas.getData("mid")).toString());
			log.debug(new StringBuffer().append(pid).append("CARDNO     : ").append("****").toString());
			log.debug(new StringBuffer().append(pid).append("CARDEXP    : ").append("****").toString());
			log.debug(new StringBuffer().append(pid).append("JOINCODE   : ").append(datas.getData("joincode")).toString());
			log.debug(new StringBuffer().append(pid).append("PRICE      : ").append(datas.getData("price")).toString());
			
			
			
			
			// Fields are checked in a fixed order, so only the first missing one is reported;
			// ResultMsg is set before throwing so the catch block keeps that message.
			if(Tool.checkNull(datas.getData("inipayHome"))) 
			{
				datas.setData("ResultMsg", "[9999][조회실패|기본정보 설정 오류 (inipayHome)]");
				throw new Exception("INIPAYHOME_IS_NULL");
			}
			if(Tool.checkNull(datas.getData("mid")))  
			{
	    		datas.setData("ResultMsg", "[9999][조회실패|필수정보 설정 오류 (mid)]");
				throw new Exception("MID_IS_NULL");
			}
			if(Tool.checkNull(datas.getData("cardno"))) 
    		{
	    		datas.setData("ResultMsg", "[9999][조회실패|필수정보 설정 오류 (cardno)]");
    			throw new Exception("CARDNO_IS_NULL");
    		}
    		if(Tool.checkNull(datas.getData("cardexp")))  
    		{
	    		datas.setData("ResultMsg", "[9999][조회실패|필수정보 설정 오류 (cardexp)]");
    			throw new Exception("CARDEXP_IS_NULL");
    		}
    		if(Tool.checkNull(datas.getData("joincode"))) 
    		{
	    		datas.setData("ResultMsg", "[9999][조회실패|필수정보 설정 오류 (joincode)]");
    			throw new Exception("JOINCODE_IS_NULL");
    		}
    		if(Tool.checkNull(datas.getData("price")))
    		{
	    		datas.setData("ResultMsg", "[9999][조회실패|필수정보 설정 오류 (price)]");
    			throw new Exception("PRICE_IS_NULL");
    		}
			
			execute();


		} catch(Exception e) {
			log.error(new StringBuffer().append(pid).append(e.getMessage()).toString(), e);
			datas.setData("ResultCode", "01");
			
			// A generic message is filled in only when nothing set one earlier, for example when
			// execute fails before any rm token is parsed.
			if(Tool.checkNull(datas.getData("ResultMsg"))) {
				datas.setData("ResultMsg", "[9999][조회실패|기타오류발생]");
			}
		} 
		log.info(new StringBuffer().append(pid).append("END inquriyPoint [").append(datas.getData("ResultCode")).append("|").append(datas.getData("ResultMsg")).append("]------------").toString());
		return datas;
	}
	
	
	private void execute()  throws Exception
	{
		ExecureCryptUtil crypt = new ExecureCryptUtil();
		
		log.info(new StringBuffer().append(pid).append(">> make param data.").toString());
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("mid="	  ).append(datas.getData("mid"));
		buffer.append("&cardno="  ).append(datas.getData("cardno"));
		buffer.append("&cardexp=" ).append(datas.getData("cardexp"));
		buffer.append("&joincode=").append(datas.getData("joincode"));
		buffer.append("&price="   ).append(datas.getData("price"));
		
		// card data is masked in the log
		StringBuffer masked = new StringBuffer();
		masked.append("mid="	  ).append(datas.getData("mid"));
		masked.append("&cardno=****&cardexp=****");
		masked.append("&joincode=").append(datas.getData("joincode"));
		masked.append("&price="   ).append(datas.getData("price"));
		
		log.info(new StringBuffer().append(pid).append("MAKE DATA : ").append(masked.toString()).toString());
		
		String reqdata = crypt.encrypt_RC4_nodec(buffer.toString(), ENCRYPT_KEY, ENCRYPT_IV);
		
		log.info(new StringBuffer().append(pid).append("ENCRYPTED DATA : ").append("****").toString());
		
		
		
		
		String actionUrl = null;
		
		// Only the exact, case-sensitive string "true" selects the test address; any other value
		// sends to the live one.
		if(datas.getData("test").equals("true"))
		{
				actionUrl = TEST_URL;
		}
		else
		{
				actionUrl = REAL_URL; 
		}
	
		Hashtable params = new Hashtable();	
		params.put("reqdata", reqdata);
		
		String result = sendNreceive( params, actionUrl) ;
		
		log.debug(new StringBuffer().append(pid).append("RESPONSE DATA : ").append(result).toString());

		// response is '&'-separated key=value pairs; rc and rm carry the result code and message
		String temp="";
		// sendNreceive's own failure strings also arrive here, and they are parsed the same way as
		// a server reply.
		StringTokenizer st = new StringTokenizer(result,"&");
					
		while (st.hasMoreTokens())
		{
			temp = st.nextToken();
						
			// Any token starting with "rc" is taken as the result code, so "rc=00" sets ResultCode
			// to "00".
			if (temp.startsWith("rc"))
			{ 
				datas.put("ResultCode",temp.substring(temp.indexOf("=")+1));
				log.debug(new StringBuffer().append(pid).append("ResultCode:").append(datas.getData("ResultCode")).toString());
			}
						
			else if (temp.startsWith("rm"))
			{ 
				// The message value is URL-decoded as EUC-KR, so "rm=a+b" becomes "a b".
				datas.put("ResultMsg",URLDecoder.decode(temp.substring(temp.indexOf("=")+1),"euc-kr"));
				log.debug(new StringBuffer().append(pid).append("ResultMsg:").append(datas.getData("ResultMsg")).toString());
			}
							
			else
			{
				// Failure replies such as "ResultCode=0901&ResultMsg=..." land in this branch and
				// write ResultCode and ResultMsg directly, with no URL decoding. A token with no
				// '=' makes substring(0,-1) throw, which inquriyPoint turns into ResultCode "01".
				datas.put(temp.substring(0,temp.indexOf("=")), temp.substring(temp.indexOf("=")+1));
				log.debug(new StringBuffer().append(pid).append(temp.substring(0,temp.indexOf("="))).append(":").append(temp.substring(temp.indexOf("=")+1)).toString());
			}
		
		}
	}
	
	public String sendNreceive(Hashtable request, String actionURL)
	{
		int statusCode 	       = 0;
		HostConfiguration hostConf = null;
		HttpClient client          = null;
		PostMethod postMethod      = null;
		NameValuePair[] params     = null;
		Enumeration keys           = request.keys();
		
		try
		{
			log.info(new StringBuffer().append(pid).append(">> send and receive.").toString());
			log.debug(new StringBuffer().append(pid).append("connect to url : ").append(actionURL).toString());
			log.debug(new StringBuffer().append(pid).append("send to point data : ").append(request.keySet()).toString());
			
			hostConf = new HostConfiguration();
			
			client = new HttpClient();
		
			// Waits 5 seconds to connect and 15 seconds for data. A connect timeout returns code
			// 0901 below, while a read timeout falls into the general catch and returns 0900.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
			client.getHttpConnectionManager().getParams().setSoTimeout(15000);
			
			postMethod = new PostMethod(actionURL);
			postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; text/html; charset=euc-kr");
			hostConf.setHost(postMethod.getURI().getHost(), postMethod.getURI().getPort());
			
			
			params = new NameValuePair[request.size()];
			String key = null;
			
			// The enumeration is advanced once per entry, so each key is paired with its own
			// value. From execute there is a single entry, "reqdata".
			for(int i = 0; i < request.size(); i++)
			{
				key = (String)keys.nextElement();
				params[i] = new NameValuePair(key,(String)request.get(key));
			}
			
			postMethod.setRequestBody(params);
			
			try 
			{
				statusCode = client.executeMethod(postMethod);
			} 
			catch (ConnectTimeoutException cte)
			{
				log.error(new StringBuffer().append(pid).append(cte.getMessage()).toString(), cte);
				// Failure results use the same '&'-separated key=value form as a server reply, so
				// execute can parse them without a special case.
				return "ResultCode=0901&ResultMsg=서버 연결에 실패 하였습니다.";
			} 
			catch (Exception ex) 
			{
				log.error(new StringBuffer().append(pid).append(ex.getMessage()).toString(), ex);
				return "ResultCode=0900&ResultMsg=서버 통신 오류가 발생하였습니다.";
			}
				
	
			
			if (statusCode == 200) 
			{
				String result = postMethod.getResponseBodyAsString();
				// Re-encoding as ISO-8859-1 turns each character back into its original byte, and
				// those bytes are then decoded as EUC-KR to recover the Korean text.
				result = new String(result.getBytes("iso-8859-1"),"euc-kr");
				
				log.debug(new StringBuffer().append(pid).append("Response from Data : ").append(result.trim()).toString());
				
				return result.trim();
			} 
			else 
			{
				log.error(new StringBuffer().append(pid).append("Response HTTP code : ").append(statusCode).toString());
				// A non-200 status is reported as code 0902 with the status appended, for example
				// "HTTP:500".
				return new StringBuffer().append("ResultCode=0902&ResultMsg=응답코드가 잘못되었습니다. HTTP:").append(statusCode).toString();	
			}
			
		}
		catch (Exception ex) 
		{
			log.error(new StringBuffer().append(pid).append(ex.getMessage()).toString(), ex);
			return "ResultCode=0903&ResultMsg=기타 오류가 발생하였습니다.";
		}
		finally
		{
			
			try 
			{
				// The connection is released whichever return path was taken.
				postMethod.releaseConnection() ;
			} 
			catch (Exception e) 
			{
				postMethod = null;
			}
				
			if (client != null)
			{
				client.getHttpConnectionManager().getConnection(hostConf).close();
			}
		}
	}
	
}
