/*
 * Starts one GatewayStub in a daemon thread before any test, then sends requests built by
 * TestData.request to its port. Most tests go through pay, which asserts ResultCode "00" and can
 * also ack. Follow-up jobs such as cancel, capture, inquiry, repay and refundvacct first make an
 * approved card or vbank payment, then reuse its TID. Several tests read gateway.requests, keyed
 * by the tid that payRequest writes into the request data, to check which field values the gateway
 * received under which names.
 */
package com.lorreno.inipay4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorreno.inipay4.util.INIdata;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GatewayStub;

/** Every payRequest type, payAck and the net cancel against the gateway stand-in. */
public class GatewayJobsTest
{
	private static GatewayStub gateway;
	private static int port;

	@BeforeClass
	public static void startGateway() throws Exception
	{
		gateway = new GatewayStub(0, "stubs/gateway");
		port = gateway.getPort();
		Thread thread = new Thread(gateway);
		// A daemon thread can't keep the JVM alive, so the test run can end while the gateway
		// thread is still running.
		thread.setDaemon(true);
		thread.start();
	}

	private static INIdata request(String type)
	{
		return TestData.request(type, port);
	}

	/** Sends the request, expects approval, and acks it when ack is set. */
	private static INIdata pay(INIdata data, boolean ack)
	{
		INIpay inipay = new INIpay();
		INIdata result = inipay.payRequest(data);
		// ResultMsg is passed as the assertion message, so a failure shows the gateway's reason
		// and not only the code.
		assertEquals(result.getData("ResultMsg"), "00", result.getData("ResultCode"));
		if (ack) {
			// The ack goes through the same INIpay instance that sent the request, and the test
			// expects it to return true.
			assertTrue(inipay.payAck());
		}
		return result;
	}

	private static INIdata card()
	{
		INIdata data = request("formpay");
		data.setData("paymethod", "Card");
		data.setData("cardnumber", "9410000000000001");
		data.setData("cardexpy", "30");
		data.setData("cardexpm", "12");
		data.setData("cardquota", "00");
		data.setData("quotaInterest", "0");
		return data;
	}

	private static INIdata securepayRequest() throws Exception
	{
		INIdata data = request("securepay");
		data.setData("paymethod", "Card");
		TestData.plugin(data, "CardNumber: 9410000000000001\r\nCardQuota: 00\r\n");
		return data;
	}

	private static String billKey() throws Exception
	{
		INIdata data = request("formauthbill");
		data.setData("paymethod", "Auth");
		data.setData("cardnumber", "9410000000000001");
		data.setData("cardexpy", "30");
		data.setData("cardexpm", "12");
		// Returns the bill key from a formauthbill that is approved but not acked; both
		// formauthbill and reqrealbill use it.
		return pay(data, false).getData("BillKey");
	}

	@Test
	public void formpayEveryPaymethod() throws Exception
	{
		INIdata isp = card();
		isp.setData("authField1", "800101");
		isp.setData("passwd", "12");

		INIdata exAuth = card();
		exAuth.setData("exauthflg", "1");
		exAuth.setData("src_code", "K");
		exAuth.setData("kbapp_otc", "123456789012345678901");
		// cavvxideci has the 58 characters and kbapp_otc the 21 characters that codes 9238 and
		// 9239 check. The asserts below expect payRequest to add eci (the last two characters,
		// "EC") and kbapp_cardprefix (the first six, "123456") to this request data.
		exAuth.setData("cavvxideci", "CAVV567890123456789012345678XID4567890123456789012345678EC");

		INIdata vcard = request("formpay");
		vcard.setData("paymethod", "VCard");
		vcard.setData("exauthflg", "1");
		vcard.setData("vcode", "0100");

		INIdata hpp = request("formpay");
		hpp.setData("paymethod", "HPP");
		hpp.setData("hppnumber", "01012345678");
		hpp.setData("hppcorp", "SKT");

		INIdata tpay = request("formpay");
		tpay.setData("paymethod", "TPAY");
		tpay.setData("wech_authcode", "A1");
		tpay.setData("wech_companynumber", "C1");

		// Each paymethod gets a full pay and ack. The tid written into the request data must be 40
		// characters and equal the TID in the result, and PayMethod must echo the requested
		// paymethod.
		for (INIdata data : new INIdata[] { isp, exAuth, vcard, hpp, tpay }) {
			INIdata result = pay(data, true);
			assertEquals(40, result.getData("tid").length());
			assertEquals(result.getData("tid"), result.getData("TID"));
			assertEquals("0000", result.getData("ResultDetailCode"));
			assertEquals(data.getData("paymethod"), result.getData("PayMethod"));
		}
		// The gateway is expected to have received the hppnumber value under the name hnumber.
		assertEquals("01012345678", gateway.requests.get(hpp.getData("tid")).get("hnumber"));
		assertEquals("EC", exAuth.getData("eci"));
		assertEquals("123456", exAuth.getData("kbapp_cardprefix"));
	}

	@Test
	public void formpayInUtf8() throws Exception
	{
		INIdata data = card();
		data.setData("encodecharset", "UTF-8");
		// With encodecharset set to UTF-8, the Korean goods name recorded by the gateway for this
		// tid must come through intact.
		assertEquals("테스트상품", gateway.requests.get(pay(data, true).getData("tid")).get("GoodName"));
	}

	@Test
	public void securepay() throws Exception
	{
		assertNotNull(pay(securepayRequest(), true).getData("ApplNum"));
	}

	@Test
	public void formpayHpp() throws Exception
	{
		INIdata data = request("formpay_hpp");
		data.setData("paymethod", "HPP");
		data.setData("hnumber", "01012345678");
		pay(data, true);
	}

	@Test
	public void formauth() throws Exception
	{
		INIdata data = request("formauth");
		data.setData("cardnumber", "9410000000000001");
		data.setData("authnumber", "12");
		pay(data, true);
	}

	@Test
	public void vbank() throws Exception
	{
		INIdata data = request("vbank");
		data.setData("paymethod", "VBank");
		data.setData("vcdbank", "04");
		data.setData("void", "V0001");
		assertNotNull(pay(data, true).getData("VACT_Num"));
		assertEquals("V0001", gateway.requests.get(data.getData("tid")).get("void"));
	}

	@Test
	public void cancel() throws Exception
	{
		INIdata data = request("cancel");
		// A cancel needs an approved TID, so a card payment is made and acked first; the cancel
		// itself isn't acked, and CancelType "1" is expected.
		data.setData("tid", pay(card(), true).getData("TID"));
		data.setData("cancelMsg", "고객요청");
		assertEquals("1", pay(data, false).getData("CancelType"));
	}

	@Test
	public void capture() throws Exception
	{
		INIdata data = request("capture");
		data.setData("tid", pay(card(), true).getData("TID"));
		assertEquals("0000", pay(data, false).getData("ResultDetailCode"));
	}

	@Test
	public void kvpSafeKeyIn() throws Exception
	{
		INIdata data = request("KVPSafeKeyIN");
		data.setData("pgid", "INIpayISP_");
		data.setData("paymethod", "VCard");
		data.setData("kvp_card_prefix", "0100");
		data.setData("moid", "order&1");
		data.setData("buyeremail", "buyer+1@example.com");
		TestData.plugin(data, "CardNumber: 9410000000000001\r\n");
		pay(data, true);
		Map<String, String> received = gateway.requests.get(data.getData("tid"));
		assertEquals("order&1", received.get("moid"));
		assertEquals("buyer+1@example.com", received.get("custemail"));
	}

	@Test
	public void iniSafeKeyIn() throws Exception
	{
		INIdata data = request("INISafeKeyIN");
		data.setData("pgid", "INIpayISP_");
		data.setData("paymethod", "VCard");
		data.setData("ProcessingCode", "1");
		TestData.plugin(data, "CardNumber: 9410000000000001\r\n");
		pay(data, true);
	}

	@Test
	public void formauthbill() throws Exception
	{
		assertEquals(20, billKey().length());
	}

	@Test
	public void formauthbillHpp() throws Exception
	{
		INIdata data = request("formauthbill_hpp");
		data.setData("paymethod", "HPP");
		data.setData("hnumber", "01012345678");
		assertNotNull(pay(data, false).getData("BillKey"));
	}

	@Test
	public void reqrealbillWithIssuedBillKey() throws Exception
	{
		INIdata data = request("reqrealbill");
		data.setData("paymethod", "Card");
		// The bill key comes from a fresh formauthbill. ackflg is set and the payment is acked,
		// and Price is expected to be "1000".
		data.setData("billkey", billKey());
		data.setData("ackflg", "true");
		assertEquals("1000", pay(data, true).getData("Price"));
	}

	@Test
	public void refundvacct() throws Exception
	{
		INIdata vbank = request("vbank");
		vbank.setData("paymethod", "VBank");
		INIdata data = request("refundvacct");
		data.setData("tid", pay(vbank, true).getData("TID"));
		data.setData("refundacctnum", "12345678901");
		data.setData("refundbankcode", "04");
		data.setData("refundacctname", "홍길동");
		pay(data, false);
	}

	@Test
	public void authbillAlsoWithIniliteAndMkey() throws Exception
	{
		INIdata plain = request("authbill");
		plain.setData("paymethod", "Auth");
		TestData.plugin(plain, "CardNumber: 9410000000000001\r\n");
		assertNotNull(pay(plain, false).getData("BillKey"));

		INIdata lite = request("authbill");
		lite.setData("paymethod", "Auth");
		lite.setData("inilite", "true");
		// The second request adds inilite, an empty inilitetype and mkey. Its request data is then
		// expected to hold a merchantreserved1 that starts with "MerchantKeySerialNo=".
		lite.setData("inilitetype", "");
		lite.setData("mkey", "1");
		TestData.plugin(lite, "CardNumber: 9410000000000001\r\n");
		assertNotNull(pay(lite, false).getData("BillKey"));
		assertTrue(lite.getData("merchantreserved1").startsWith("MerchantKeySerialNo="));
	}

	@Test
	public void auth() throws Exception
	{
		INIdata data = request("auth");
		data.setData("paymethod", "Card");
		TestData.plugin(data, "CardNumber: 9410000000000001\r\n");
		pay(data, false);
	}

	@Test
	public void repayOfApprovedPayment() throws Exception
	{
		INIdata data = request("repay");
		// repay takes an approved payment as oldtid, with price 600 and confirm_price 400. The
		// answer must carry a new TID, different from oldtid and starting with "RPAY".
		data.setData("oldtid", pay(card(), true).getData("TID"));
		data.setData("price", "600");
		data.setData("confirm_price", "400");
		INIdata result = pay(data, false);
		assertNotEquals(data.getData("oldtid"), result.getData("TID"));
		assertTrue(result.getData("TID").startsWith("RPAY"));
	}

	@Test
	public void teenByCardAndById() throws Exception
	{
		INIdata byCard = request("teen");
		byCard.setData("paymethod", "Teen");
		byCard.setData("authtype", "Card");
		byCard.setData("teencardnum", "1234567890");
		pay(byCard, true);

		INIdata byId = request("teen");
		byId.setData("paymethod", "Teen");
		byId.setData("authtype", "ID");
		byId.setData("teenid", "teen01");
		byId.setData("teenpwd", "pw");
		pay(byId, true);
	}

	@Test
	public void inquiry() throws Exception
	{
		INIdata data = request("inquiry");
		data.setData("tid", pay(card(), true).getData("TID"));
		INIdata result = pay(data, false);
		// The inquiry is expected to answer with the message "[0000][조회성공]" and the Status
		// "approved" for the acked card payment.
		assertEquals("[0000][조회성공]", result.getData("ResultMsg"));
		assertEquals("approved", result.getData("Status"));
	}

	@Test
	public void netCancelAfterAnswerFailsSignatureCheck() throws Exception
	{
		// A temporary inipayHome gets the merchant's key store, but with
		// stubs/gateway/certs/LORTEST001.pem copied in as pgcert.pem. The test expects the
		// signature check on the gateway's answer to fail with that certificate.
		Path home = Files.createTempDirectory("inipayHome");
		Files.createDirectories(home.resolve("key/LORTEST001"));
		Files.copy(new File(TestData.HOME, "key/LORTEST001/mcert.p12").toPath(), home.resolve("key/LORTEST001/mcert.p12"));
		Files.copy(new File("stubs/gateway/certs/LORTEST001.pem").toPath(), home.resolve("key/pgcert.pem"));

		INIdata data = securepayRequest();
		data.setData("inipayHome", home.toString());
		INIdata result = new INIpay().payRequest(data);
		// The result must start with [9121], the answer's signature check error. An inquiry on the
		// same tid is then expected to report the payment as "cancelled" on the gateway's side.
		assertTrue(result.getData("ResultMsg"), result.getData("ResultMsg").startsWith("[9121]"));

		INIdata inquiry = request("inquiry");
		inquiry.setData("tid", data.getData("tid"));
		assertEquals("cancelled", pay(inquiry, false).getData("Status"));
	}
}
