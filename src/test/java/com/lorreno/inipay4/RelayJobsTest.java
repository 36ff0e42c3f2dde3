/*
 * Runs phone identity checks through authRequest and card point inquiries through
 * INIpoint.inquriyPoint against one RelayStub, created once for the class. A phone check takes two
 * calls on the same data: VERIFY, then AUTH with an authno. For MOBILTEST1 the authno comes from
 * the request data; for DANALTEST1 it comes from relay.authNumbers by phoneid. The point test also
 * checks that the log lines written during the call contain no long Base64 run.
 */
package com.lorreno.inipay4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorreno.inipay4.util.INIdata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.RelayStub;

/** authRequest and inquriyPoint against the relay stand-in, reached through stubs/hosts. */
public class RelayJobsTest
{
	private static RelayStub relay;

	@BeforeClass
	public static void startRelay() throws Exception
	{
		relay = new RelayStub(80);
	}

	private static INIdata phone(String mid)
	{
		INIdata data = new INIdata();
		data.setData("type", "formauthhpp");
		data.setData("reqtype", "VERIFY");
		data.setData("mid", mid);
		data.setData("inipayHome", TestData.HOME);
		data.setData("logMode", "DEBUG");
		data.setData("test", "true");
		data.setData("uip", "127.0.0.1");
		data.setData("hppnum", "010-1234-5678");
		data.setData("regno", "800101-1234567");
		data.setData("hppcorp", "SKT");
		data.setData("goodname", "본인확인");
		data.setData("price", "0");
		return data;
	}

	/** Runs the request and returns ResultCode + ResultMsg. */
	private static String auth(INIdata data)
	{
		INIdata result = new INIpay().authRequest(data);
		// Joining code and message lets a single startsWith check both, e.g. "00" followed by
		// "[인증성공]…".
		return result.getData("ResultCode") + result.getData("ResultMsg");
	}

	private static INIdata point(String cardno)
	{
		INIdata data = new INIdata();
		data.setData("mid", "LORTEST001");
		data.setData("inipayHome", TestData.HOME);
		data.setData("logMode", "DEBUG");
		data.setData("test", "true");
		data.setData("cardno", cardno);
		data.setData("cardexp", "3012");
		data.setData("joincode", "01");
		data.setData("price", "5000");
		return new INIpoint().inquriyPoint(data);
	}

	@Test
	public void phoneCheckThroughMobil()
	{
		INIdata data = phone("MOBILTEST1");
		assertTrue(auth(data).startsWith("00[인증성공]"));
		data.setData("reqtype", "AUTH");
		// The VERIFY call is expected to have written authnumber into the data; AUTH sends it back
		// as authno.
		data.setData("authno", data.getData("authnumber"));
		assertTrue(auth(data).startsWith("00[인증성공]"));
	}

	@Test
	public void phoneCheckThroughDanal()
	{
		INIdata data = phone("DANALTEST1");
		assertTrue(auth(data).startsWith("00[인증성공]"));
		// VERIFY is expected to set a 20-character phoneid; the relay's authNumbers map, keyed by
		// that phoneid, holds the code that AUTH sends back.
		assertEquals(20, data.getData("phoneid").length());
		data.setData("reqtype", "AUTH");
		data.setData("authno", relay.authNumbers.get(data.getData("phoneid")));
		assertTrue(auth(data).startsWith("00[인증성공]"));
	}

	@Test
	public void phoneCheckFailures()
	{
		INIdata wrongNumber = phone("MOBILTEST1");
		auth(wrongNumber);
		wrongNumber.setData("reqtype", "AUTH");
		wrongNumber.setData("authno", "bad");
		assertTrue(auth(wrongNumber).startsWith("01[인증실패]"));

		INIdata noUip = phone("MOBILTEST1");
		noUip.remove("uip");
		assertTrue(auth(noUip).startsWith("01[9205]"));

		INIdata otherType = phone("MOBILTEST1");
		otherType.setData("type", "formpay");
		assertTrue(auth(otherType).startsWith("01[9999]"));

		// For DANALDOWN1 the result is code 01 and a bare message with no bracketed code.
		assertEquals("01수신 전문 오류", auth(phone("DANALDOWN1")));
	}

	@Test
	public void pointInquiry() throws Exception
	{
		Path log = Paths.get(TestData.HOME, "log", "INIpay_LORTEST001.log");
		// Only the bytes added during this call are checked, so lines that earlier runs left in
		// the shared log file don't count.
		int before = Files.exists(log) ? Files.readAllBytes(log).length : 0;
		INIdata result = point("9410000000000001");
		assertEquals(result.getData("ResultMsg"), "00", result.getData("ResultCode"));
		assertEquals("12000", result.getData("point"));
		assertEquals("5000", result.getData("usablepoint"));

		byte[] written = Files.readAllBytes(log);
		String lines = new String(written, before, written.length - before, "ISO-8859-1");
		// A run of 40 or more Base64 characters would mean an encoded value reached the log.
		// ISO-8859-1 maps each byte to one character, so starting at the byte offset can't split a
		// character.
		assertFalse("the encrypted card data is logged", Pattern.compile("[A-Za-z0-9+/]{40,}").matcher(lines).find());
	}

	@Test
	public void pointInquiryFailures()
	{
		// A null cardno fails with 9999, and the missing field is named inside the message. An
		// unregistered card number gets code 03 and a plain message.
		assertEquals("[9999][조회실패|필수정보 설정 오류 (cardno)]", point(null).getData("ResultMsg"));
		INIdata unknown = point("9410000000000099");
		assertEquals("03", unknown.getData("ResultCode"));
		assertEquals("등록되지 않은 카드", unknown.getData("ResultMsg"));
	}
}
