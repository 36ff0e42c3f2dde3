/*
 * Maps four-digit failure codes to Korean message texts and reports failures on standard error.
 * getErrorMessage returns the text for a code and falls back to the 9999 text for any code it
 * doesn't know. sendGTHR prints the code, the mid and tid taken from the request data, and a
 * message on one line.
 */
package com.lorreno.inipay4.util;

import java.util.HashMap;
import java.util.Map;

public class ErrorUtil
{
	/**
	 * Filled once by the static block when the class loads; after that, the code only reads it.
	 */
	private static final Map<String, String> MESSAGES = new HashMap<String, String>();

	static {
		MESSAGES.put("9005", "DNS 조회 실패");
		MESSAGES.put("9007", "DNS 조회 시간 초과");
		MESSAGES.put("9102", "암복호화 모듈 로딩 오류");
		MESSAGES.put("9105", "키파일 로딩 오류 (keyPW, inipayHome/key)");
		MESSAGES.put("9113", "암호화 오류");
		MESSAGES.put("9119", "응답전문 복호화 오류");
		MESSAGES.put("9120", "전자서명 오류");
		MESSAGES.put("9121", "응답전문 서명검증 오류");
		MESSAGES.put("9201", "필수정보 설정 오류 (keyPW)");
		MESSAGES.put("9202", "필수정보 설정 오류 (mid)");
		MESSAGES.put("9203", "필수정보 설정 오류 (pgid)");
		MESSAGES.put("9204", "필수정보 설정 오류 (tid)");
		MESSAGES.put("9205", "필수정보 설정 오류 (uip)");
		MESSAGES.put("9206", "필수정보 설정 오류 (url)");
		MESSAGES.put("9207", "필수정보 설정 오류 (price)");
		MESSAGES.put("9212", "필수정보 설정 오류 (encrypted)");
		MESSAGES.put("9224", "필수정보 설정 오류 (currency)");
		MESSAGES.put("9225", "필수정보 설정 오류 (paymethod)");
		MESSAGES.put("9226", "필수정보 설정 오류 (goodname)");
		MESSAGES.put("9227", "필수정보 설정 오류 (buyername)");
		MESSAGES.put("9228", "필수정보 설정 오류 (buyertel)");
		MESSAGES.put("9229", "필수정보 설정 오류 (buyeremail)");
		MESSAGES.put("9230", "필수정보 설정 오류 (sessionkey)");
		MESSAGES.put("9236", "필수정보 설정 오류 (wech_authcode)");
		MESSAGES.put("9237", "필수정보 설정 오류 (wech_companynumber)");
		// 9238 and 9239 report a wrong length, 58 and 21 characters, rather than a missing field
		// like the 92xx codes around them; 9400 likewise checks oldtid's length.
		MESSAGES.put("9238", "cavvxideci 길이 오류 (58)");
		MESSAGES.put("9239", "kbapp_otc 길이 오류 (21)");
		MESSAGES.put("9240", "필수정보 설정 오류 (refundacctnum)");
		MESSAGES.put("9241", "필수정보 설정 오류 (refundbankcode)");
		MESSAGES.put("9242", "필수정보 설정 오류 (refundacctname)");
		MESSAGES.put("9400", "원거래 TID 길이 오류 (oldtid)");
		MESSAGES.put("9406", "로그파일 생성오류");
		MESSAGES.put("9512", "전문 송신 오류");
		MESSAGES.put("9513", "서버 연결 오류");
		MESSAGES.put("9514", "전문 수신 오류");
		MESSAGES.put("9999", "기타오류발생");
	}

	public static String getErrorMessage(String code)
	{
		String msg = MESSAGES.get(code);
		// HashMap.get accepts null, so a null code also gets the 9999 text; e.g. "9513" gets its
		// own text, while "1234" gets the 9999 one.
		return (msg == null) ? MESSAGES.get("9999") : msg;
	}

	/**
	 * Reports a failure. No report server is configured, so it writes one line to standard error.
	 * It uses no logger, because it also reports that the logger could not be made.
	 */
	public static void sendGTHR(INIdata data, String code, String msg) throws Exception
	{
		System.err.println("GTHR [" + code + "] mid=" + data.getData("mid") + " tid=" + data.getData("tid") + " " + msg);
	}
}
