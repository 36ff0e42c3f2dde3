/*
 * Stand-in for the phone identity relay (both gateways) and the point relay, which can't be had
 * here. It speaks ExecureCryptUtil's RC4 scheme (the cipher key is the key bytes followed by the
 * iv bytes; texts EUC-KR, cipher texts Base64) with the key constants of the library, and
 * computes its answers from the requests. stubs/hosts points the test host names at it.
 *
 * Run (as root, port 80): mvn -q test-compile exec:java -Dexec.mainClass=stubs.RelayStub [-Dexec.args=PORT]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RelayStub implements HttpHandler
{
	private static final String CHARSET = "EUC-KR";
	private static final String DANAL_KEY = "YOUR_DANAL_SESSION_KEY";
	private static final String DANAL_IV = "INITECH PLUGIN..";
	private static final String MOBIL_KEY = "YOUR_MOBIL_RC4_KEY";
	private static final String MOBIL_IV = "INICIS CIPHER...";
	private static final String POINT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	private static final String POINT_IV = "ENCRYPT_IV_PLACEHOLDER";

	/** mid -> {gateway digit (3 GW_MOBIL, 2 GW_DANAL), CPID} */
	private static final Map<String, String[]> MERCHANTS = new HashMap<String, String[]>();
	/** card number -> points */
	private static final Map<String, Integer> POINTS = new HashMap<String, Integer>();

	static {
		MERCHANTS.put("MOBILTEST1", new String[] { "3", "CPMOBIL001" });
		MERCHANTS.put("DANALTEST1", new String[] { "2", "CPDANAL001" });
		// its relay is out of service and answers the header and a plain error text
		MERCHANTS.put("DANALDOWN1", new String[] { "2", "CPDANAL002" });
		POINTS.put("9410000000000001", 12000);
		POINTS.put("9410000000000002", 350);
	}

	private final SecureRandom random = new SecureRandom();
	/** phoneid -> the auth number sent to that phone */
	public final Map<String, String> authNumbers = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception
	{
		new RelayStub(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	public RelayStub(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		System.out.println("relay stand-in on 127.0.0.1:" + port);
	}

	public void handle(HttpExchange exchange)
	{
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&", "=", true);
			String answer;
			if (path.equals("/iniwallet60/INIwallet60.jsp")) {
				String[] merchant = MERCHANTS.get(query.get("mid"));
				answer = merchant == null ? "acceptmethod=Card" : "acceptmethod=Card:VBank:HPP(1" + merchant[0] + "):Auth|HPPBLCPID=" + merchant[1];
			} else if (path.startsWith("/hpp/HppVerify_") || path.startsWith("/hpp/HppAuth_")) {
				answer = mobil(parse(rc4(Cipher.DECRYPT_MODE, rc4Key(MOBIL_KEY, MOBIL_IV), query.get("data")), "&", "=", false));
			} else if (path.startsWith("/hpp/HppVerifyRelay") || path.startsWith("/hpp/HppAuthRelay")) {
				answer = danal(query.get("mid"), query.get("data"));
			} else if (path.equals("/point/point_inquiry.jsp")) {
				answer = point(exchange.getRequestBody());
			} else {
				answer = "";
			}
			byte[] body = answer.getBytes(CHARSET);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	/** GW_MOBIL: msgtype 02 issues a phoneid and an auth number, 03 checks them. */
	private String mobil(Map<String, String> req) throws Exception
	{
		String answer;
		if ("02".equals(req.get("msgtype"))) {
			String phoneid = issue(req.get("hnumber"));
			answer = "retcode=0000&retmsg=인증번호 발송&phoneid=" + phoneid + "&authnumber=" + authNumbers.get(phoneid);
		} else if (matches(req.get("phoneid"), req.get("authnumber"))) {
			answer = "retcode=0000&retmsg=인증성공";
		} else {
			answer = "retcode=1001&retmsg=인증번호 불일치";
		}
		return rc4(Cipher.ENCRYPT_MODE, rc4Key(MOBIL_KEY, MOBIL_IV), answer);
	}

	/**
	 * GW_DANAL: data is the 16-character header, the CPID and the RC4 of the fixed-width body. The
	 * answer is 26 characters, then the RC4 of: result code (13 wide), phoneid (128 wide), message.
	 */
	private String danal(String mid, String data) throws Exception
	{
		String header = data.substring(0, 16);
		String cpid = MERCHANTS.get(mid)[1];
		byte[] key = rc4Key(DANAL_KEY, DANAL_IV);
		String body = rc4(Cipher.DECRYPT_MODE, key, data.substring(16 + cpid.length()));
		if ("DANALDOWN1".equals(mid)) {
			return pad(header + cpid, 26) + "ERROR relay out of service";
		}

		String code = "1001";
		String phoneid = "";
		String message = "인증번호 불일치";
		if (header.startsWith("INIpay4H")) {
			phoneid = issue(body.substring(0, 11).trim());
			code = "0000";
			message = "인증번호 발송";
		} else {
			// hppnum(11) regno "1" authno(6) phoneid(20) "Pad"
			int end = body.length() - 3;
			if (matches(body.substring(end - 20, end), body.substring(end - 26, end - 20))) {
				phoneid = body.substring(end - 20, end);
				code = "0000";
				message = "인증성공";
			}
		}
		String reply = pad(code, 13) + pad(phoneid, 128) + message;
		return pad(header + cpid, 26) + rc4(Cipher.ENCRYPT_MODE, key, reply);
	}

	/** Issues a 20-character phoneid and a 6-digit auth number, printed as the text message carries it. */
	private String issue(String phone)
	{
		String phoneid = String.format("PH%018d", random.nextLong() & Long.MAX_VALUE).substring(0, 20);
		String number = String.format("%06d", random.nextInt(1000000));
		authNumbers.put(phoneid, number);
		System.out.println("SMS to " + phone + ": 인증번호 [" + number + "]");
		return phoneid;
	}

	private boolean matches(String phoneid, String number)
	{
		return phoneid != null && number != null && number.equals(authNumbers.get(phoneid));
	}

	/** reqdata is the RC4 (key as plain text) of mid, cardno, cardexp, joincode and price. */
	private String point(InputStream in) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
		String reqdata = parse(body.toString("ISO-8859-1"), "&", "=", true).get("reqdata");

		Map<String, String> req;
		try {
			req = parse(rc4(Cipher.DECRYPT_MODE, rc4Key(POINT_KEY, POINT_IV), reqdata), "&", "=", false);
		} catch (Exception e) {
			req = new HashMap<String, String>();
		}
		for (String field : new String[] { "mid", "cardno", "cardexp", "joincode", "price" }) {
			if (req.get(field) == null || req.get(field).length() == 0) {
				return "rc=02&rm=" + URLEncoder.encode("요청정보 오류 (" + field + ")", CHARSET);
			}
		}
		Integer points = POINTS.get(req.get("cardno"));
		if (points == null) {
			return "rc=03&rm=" + URLEncoder.encode("등록되지 않은 카드", CHARSET);
		}
		int usable = Math.min(points, Integer.parseInt(req.get("price")));
		return "rc=00&rm=" + URLEncoder.encode("조회성공", CHARSET) + "&point=" + points + "&usablepoint=" + usable;
	}

	private static byte[] rc4Key(String key, String iv) throws Exception
	{
		return (key + iv).getBytes(CHARSET);
	}

	private static String rc4(int mode, byte[] key, String text) throws Exception
	{
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(mode, new SecretKeySpec(key, "ARCFOUR"));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(CHARSET)));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), CHARSET);
	}

	private static String pad(String text, int width)
	{
		StringBuffer sb = new StringBuffer(text);
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}

	private static Map<String, String> parse(String text, String itemDelim, String kvDelim, boolean urlDecode) throws Exception
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null) return map;
		for (String item : text.split(itemDelim)) {
			int idx = item.indexOf(kvDelim);
			if (idx > 0) {
				String value = item.substring(idx + 1);
				map.put(item.substring(0, idx), urlDecode ? URLDecoder.decode(value, CHARSET) : value);
			}
		}
		return map;
	}
}
