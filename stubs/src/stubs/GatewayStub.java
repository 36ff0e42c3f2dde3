/*
 * Stand-in for the card-payment gateway's test server, which can't be had here. It approves the
 * requests that are well formed, correctly signed and decryptable, and remembers what it approved.
 * It speaks CommunicationModule's framing (a 4-byte length, then the text, in UTF-8 when the bytes
 * are valid UTF-8 with non-ASCII text and else in KSC5601; the answer goes in the same) and does
 * its own crypto with the gateway key in stubs/gateway/pgkey.p12; it knows the merchants by the
 * certificates in stubs/gateway/certs/<mid>.pem. Tests read what it received in requests.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.GatewayStub [-Dexec.args=PORT]
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GatewayStub implements Runnable
{
	private static final String CHARSET = "KSC5601";
	private static final String KEY_PASSWORD = "gateway";
	private static final Provider BC = new BouncyCastleProvider();

	private final ServerSocket server;
	private final PrivateKey pgKey;
	private final Map<String, X509Certificate> certsByMid = new ConcurrentHashMap<String, X509Certificate>();
	private final Map<String, X509Certificate> certsBySerial = new ConcurrentHashMap<String, X509Certificate>();
	/** TID -> what was approved, with its Status */
	private final Map<String, Map<String, String>> approved = new ConcurrentHashMap<String, Map<String, String>>();
	/** TID -> the fields of the last request for it, decrypted ones included */
	public final Map<String, Map<String, String>> requests = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, String> billKeys = new ConcurrentHashMap<String, String>();
	private final AtomicInteger seq = new AtomicInteger();

	public static void main(String[] args) throws Exception
	{
		GatewayStub stub = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 9102, "stubs/gateway");
		System.out.println("gateway stand-in on 127.0.0.1:" + stub.getPort());
		stub.run();
	}

	public GatewayStub(int port, String dir) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(new File(dir, "pgkey.p12"));
		store.load(in, KEY_PASSWORD.toCharArray());
		in.close();
		pgKey = (PrivateKey) store.getKey(store.aliases().nextElement(), KEY_PASSWORD.toCharArray());

		for (File pem : new File(dir, "certs").listFiles()) {
			in = new FileInputStream(pem);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			in.close();
			certsByMid.put(pem.getName().replace(".pem", ""), cert);
			certsBySerial.put(cert.getSerialNumber().toString(), cert);
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void run()
	{
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() { serve(socket); }
				}).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Answers one request, then echoes "Ack:<TID>" if it comes within 5 seconds. */
	private void serve(Socket socket)
	{
		try {
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] bytes = read(in);
			String charset = isUtf8(bytes) ? "UTF-8" : CHARSET;
			String request = new String(bytes, charset);
			Map<String, String> req = parse(request, "\r\n", ":");
			write(out, answer(request, req).getBytes(charset));
			try {
				String ack = new String(read(in));
				if (ack.equals("Ack:" + req.get("TID"))) {
					write(out, ack.getBytes());
				}
			} catch (IOException closedOrTimeout) {
				// no ack
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { socket.close(); } catch (IOException e) { }
		}
	}

	private String answer(String request, Map<String, String> req) throws Exception
	{
		String kind = req.get("InitechCash");
		Map<String, String> mr1 = parse(req.get("MerchantReserved1"), "&", "=");
		X509Certificate cert = mr1.containsKey("MerchantKeySerialNo")
				? certsBySerial.get(mr1.get("MerchantKeySerialNo")) : certsByMid.get(req.get("MID"));
		int tail = request.indexOf("Tail: ");

		Map<String, String> ans = new LinkedHashMap<String, String>();
		String error = null;
		if (cert == null) {
			error = "unknown merchant";
		} else if (tail < 0 || !verify(cert, request.substring(0, tail), req.get("Tail"))) {
			error = "signature check failed";
		} else if (req.containsKey("SessionKey") && req.containsKey("Encrypted")) {
			String sessionKey = req.get("SessionKey");
			String encrypted = req.get("Encrypted");
			if (encrypted.contains("VSessionKey=")) {
				Map<String, String> kvp = parse(encrypted, "&", "=");
				for (Map.Entry<String, String> e : kvp.entrySet()) {
					if (!req.containsKey(e.getKey())) req.put(e.getKey(), URLDecoder.decode(e.getValue(), "EUC-KR"));
				}
				sessionKey = req.get("VSessionKey");
				encrypted = req.get("Data");
			}
			try {
				for (Map.Entry<String, String> e : parse(decrypt(sessionKey, encrypted), "\r\n", ":").entrySet()) {
					if (!req.containsKey(e.getKey())) req.put(e.getKey(), e.getValue());
				}
			} catch (Exception e) {
				error = "decrypt failed";
			}
		}
		requests.put(String.valueOf(req.get("TID")), req);
		if (error == null) {
			error = act(kind, req, ans);
		}
		if (error != null) {
			ans.clear();
			ans.put("ResultCode", "01");
			ans.put("ResultMsg", "[9999][" + error + "]");
			ans.put("TID", req.get("TID"));
		}

		StringBuffer text = new StringBuffer();
		for (Map.Entry<String, String> e : ans.entrySet()) {
			text.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		if (cert != null && ("PayIt".equals(kind) || "ReqRealBill".equals(kind) || "RePay".equals(kind))) {
			String[] enc = encrypt(cert, text.toString());
			text = new StringBuffer("SessionKey: ").append(enc[0]).append("\r\nEncrypted: ").append(enc[1]).append("\r\n");
		}
		String signature = sign(text.toString());
		return text.append("Tail: ").append(signature).append("\r\n").toString();
	}

	/** @return null when done, else why it was refused */
	private String act(String kind, Map<String, String> req, Map<String, String> ans)
	{
		String tid = req.get("TID");
		Map<String, String> old = approved.get(tid);

		if ("PayIt".equals(kind) || "ReqRealBill".equals(kind) || "RePay".equals(kind) || "ReqRefund".equals(kind)) {
			if ("ReqRealBill".equals(kind) && !billKeys.containsKey(String.valueOf(req.get("BillKey")))) return "unknown bill key";
			if ("RePay".equals(kind) && !approved.containsKey(String.valueOf(req.get("OldTID")))) return "unknown OldTID";
			ans.put("ResultCode", "00");
			ans.put("ResultMsg", "[0000][정상처리]");
			ans.put("TID", tid);
			ans.put("MID", req.get("MID"));
			ans.put("Price", req.get("Price"));
			ans.put("PayMethod", req.get("PayMethod"));
			ans.put("ApplNum", String.format("%08d", seq.incrementAndGet()));
			String version = String.valueOf(req.get("Version"));
			if (version.contains("authbill")) {
				String billKey = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
				billKeys.put(billKey, req.get("MID"));
				ans.put("BillKey", billKey);
			}
			if (version.contains("Vbank")) {
				ans.put("VACT_Num", String.format("9%013d", seq.incrementAndGet()));
				ans.put("VACT_BankCode", "04");
			}
			if (!"ReqRefund".equals(kind)) {
				Map<String, String> record = new LinkedHashMap<String, String>(ans);
				record.put("Status", "approved");
				approved.put(tid, record);
			}
			return null;
		}
		if (old == null) return "unknown TID";
		if ("ReqCancel".equals(kind) || "TXNetCancel".equals(kind)) {
			if ("cancelled".equals(old.get("Status"))) return "already cancelled";
			old.put("Status", "cancelled");
			ans.put("ResultCode", "00");
			ans.put("ResultMsg", "[1231][취소성공]");
		} else if ("ReqCapture".equals(kind)) {
			old.put("Status", "captured");
			ans.put("ResultCode", "00");
			ans.put("ResultMsg", "[0000][매입성공]");
		} else if ("ReqInquiry".equals(kind)) {
			ans.put("ResultCode", "00");
			ans.put("ResultMsg", "[0000][조회성공]");
			ans.put("Status", old.get("Status"));
			ans.put("Price", old.get("Price"));
		} else {
			return "unknown request " + kind;
		}
		ans.put("TID", tid);
		return null;
	}

	private static Map<String, String> parse(String text, String itemDelim, String kvDelim)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null) return map;
		for (String item : text.split(itemDelim)) {
			int idx = item.indexOf(kvDelim);
			if (idx > 0) map.put(item.substring(0, idx).trim(), item.substring(idx + 1).trim());
		}
		return map;
	}

	/** True for valid UTF-8 that holds non-ASCII text; plain ASCII gets the library's default KSC5601. */
	private static boolean isUtf8(byte[] bytes)
	{
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).length() < bytes.length;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	private static byte[] read(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	private static void write(DataOutputStream out, byte[] bytes) throws IOException
	{
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	private boolean verify(X509Certificate cert, String text, String sign) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(cert);
		signature.update(text.getBytes(CHARSET));
		return sign != null && signature.verify(Base64.getDecoder().decode(sign));
	}

	private String sign(String text) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(pgKey);
		signature.update(text.getBytes(CHARSET));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/** @return {session key, encrypted}: SEED-CBC under a fresh key and iv, RSA-encrypted to cert */
	private static String[] encrypt(X509Certificate cert, String text) throws Exception
	{
		byte[] keyAndIv = new byte[32];
		new SecureRandom().nextBytes(keyAndIv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		return new String[] { Base64.getEncoder().encodeToString(rsa.doFinal(keyAndIv)),
				Base64.getEncoder().encodeToString(seed(Cipher.ENCRYPT_MODE, keyAndIv, text.getBytes(CHARSET))) };
	}

	private String decrypt(String sessionKey, String encrypted) throws Exception
	{
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pgKey);
		byte[] keyAndIv = rsa.doFinal(Base64.getDecoder().decode(sessionKey));
		return new String(seed(Cipher.DECRYPT_MODE, keyAndIv, Base64.getDecoder().decode(encrypted)), CHARSET);
	}

	private static byte[] seed(int mode, byte[] keyAndIv, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "SEED"), new IvParameterSpec(keyAndIv, 16, 16));
		return cipher.doFinal(data);
	}
}
