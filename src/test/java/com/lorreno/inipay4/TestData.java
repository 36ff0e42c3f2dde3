package com.lorreno.inipay4;

import com.lorreno.inipay4.module.CryptoModuleMerge;
import com.lorreno.inipay4.util.INIdata;

import java.io.File;

/** The fields every request of the tests shares, for the test merchant in stubs/home. */
class TestData
{
	static final String HOME = new File("stubs/home").getAbsolutePath();

	static INIdata request(String type, int port)
	{
		INIdata data = new INIdata();
		data.setData("type", type);
		data.setData("mid", "LORTEST001");
		data.setData("keyPW", "111111");
		data.setData("inipayHome", HOME);
		data.setData("logMode", "DEBUG");
		data.setData("test", "true");
		data.setData("testip", "127.0.0.1");
		data.setData("testport", String.valueOf(port));
		data.setData("uid", "buyer01");
		data.setData("uip", "127.0.0.1");
		data.setData("url", "http://shop.example");
		data.setData("moid", "order-1");
		data.setData("goodname", "테스트상품");
		data.setData("price", "1000");
		data.setData("currency", "WON");
		data.setData("buyername", "홍길동");
		data.setData("buyertel", "010-1234-5678");
		data.setData("buyeremail", "buyer@example.com");
		data.setData("merchantreserved1", "");
		return data;
	}

	/** Sets sessionkey and encrypted as the browser plug-in makes them: to the gateway's certificate. */
	static void plugin(INIdata data, String body) throws Exception
	{
		INIdata keys = request("securepay", 0);
		String[] enc = new CryptoModuleMerge(keys).getCrypto(false, false, keys).encrypt(body);
		data.setData("encrypted", enc[0]);
		data.setData("sessionkey", enc[1]);
	}
}
