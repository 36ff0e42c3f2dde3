/*
 * Builds one formpay card request, sends it with INIpay.payRequest and prints the result code,
 * message and TID. The first command-line argument, when given, replaces "9102" as testport, and
 * testip is the local host, so the request goes to a gateway on this machine.
 */
import com.lorreno.inipay4.INIpay;
import com.lorreno.inipay4.util.INIdata;

/**
 * A caller's part: a formpay card payment through the gateway stand-in (see README), then its ack.
 * Argument: the stand-in's port (default 9102).
 */
public class FormpayExample
{
	public static void main(String[] args)
	{
		INIdata data = new INIdata();
		data.setData("type", "formpay");
		data.setData("mid", "LORTEST001");
		data.setData("keyPW", "111111");
		data.setData("inipayHome", "stubs/home");
		data.setData("logMode", "INFO");
		data.setData("test", "true");
		data.setData("testip", "127.0.0.1");
		data.setData("testport", args.length > 0 ? args[0] : "9102");

		data.setData("paymethod", "Card");
		data.setData("cardnumber", "9410000000000001");
		data.setData("cardexpy", "30");
		data.setData("cardexpm", "12");
		data.setData("cardquota", "00");
		data.setData("quotaInterest", "0");
		data.setData("uip", "127.0.0.1");
		data.setData("url", "http://shop.example");
		data.setData("goodname", "Example goods");
		data.setData("price", "1000");
		data.setData("currency", "WON");
		data.setData("buyername", "Hong Gildong");
		data.setData("buyertel", "010-1234-5678");
		data.setData("buyeremail", "buyer@example.com");

		INIpay inipay = new INIpay();
		INIdata result = inipay.payRequest(data);
		System.out.println("ResultCode: " + result.getData("ResultCode"));
		System.out.println("ResultMsg: " + result.getData("ResultMsg"));
		System.out.println("TID: " + result.getData("TID"));
		// payAck runs on the same INIpay instance that made the request, and only after approval
		// code "00"; any other code ends the run without an ack.
		if ("00".equals(result.getData("ResultCode"))) {
			System.out.println("Ack: " + inipay.payAck());
		}
	}
}
