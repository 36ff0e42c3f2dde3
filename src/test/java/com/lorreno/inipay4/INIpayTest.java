/*
 * Checks that payRequest turns setup and input failures into ResultCode "01", with a ResultMsg
 * that begins with the bracketed error code. Every request targets a port that was just freed, so
 * no test needs a running server. Any request that does try to connect fails with 9513.
 */
package com.lorreno.inipay4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorreno.inipay4.util.INIdata;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/** payRequest's failures that need no server. */
public class INIpayTest
{
	private static INIdata pay(INIdata data)
	{
		INIdata result = new INIpay().payRequest(data);
		assertEquals(result.getData("ResultMsg"), "01", result.getData("ResultCode"));
		return result;
	}

	private static int closedPort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// getLocalPort still reports the bound port after close, so the returned number is a real
		// port on which nothing is listening.
		return socket.getLocalPort();
	}

	@Test
	public void unknownTypeIsRefusedWithoutSending() throws Exception
	{
		assertTrue(pay(TestData.request("bogus", closedPort())).getData("ResultMsg").startsWith("[9999]"));
	}

	@Test
	public void midThatMakesNo40CharacterTidIsRefused() throws Exception
	{
		INIdata data = TestData.request("formpay", closedPort());
		// "SHORT" has 5 characters, so makeTid builds 6 + 5 + 17 + 7 = 35 characters instead of
		// 40. The request fails with 9999, and no tid is written into the data.
		data.setData("mid", "SHORT");
		data.setData("paymethod", "Card");
		assertTrue(pay(data).getData("ResultMsg").startsWith("[9999]"));
		assertEquals(null, data.getData("tid"));
	}

	@Test
	public void homeThatIsAPlainFileFailsTheLogger() throws Exception
	{
		INIdata data = TestData.request("formpay", closedPort());
		// A plain file as inipayHome means the log directory under it can't be created, so the
		// logger fails with 9406.
		data.setData("inipayHome", File.createTempFile("inipayHome", ".txt").getPath());
		assertTrue(pay(data).getData("ResultMsg").startsWith("[9406]"));
	}

	@Test
	public void wrongKeyPasswordFailsTheKeyLoading() throws Exception
	{
		INIdata data = TestData.request("formpay", closedPort());
		// With a wrong keyPW the PKCS12 store can't be loaded, which gives 9105.
		data.setData("keyPW", "wrong1");
		assertTrue(pay(data).getData("ResultMsg").startsWith("[9105]"));
	}

	@Test
	public void formpayWithoutGoodnameIsRefused() throws Exception
	{
		INIdata data = TestData.request("formpay", closedPort());
		data.setData("paymethod", "Card");
		data.remove("goodname");
		assertTrue(pay(data).getData("ResultMsg").startsWith("[9226]"));
	}

	@Test
	public void nothingListeningGivesConnectionError() throws Exception
	{
		INIdata data = TestData.request("formpay", closedPort());
		data.setData("paymethod", "Card");
		data.setData("cardnumber", "9410000000000001");
		assertTrue(pay(data).getData("ResultMsg").startsWith("[9513]"));
	}
}
