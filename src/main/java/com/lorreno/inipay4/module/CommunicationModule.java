/*
 * Opens a TCP socket to the gateway, writes texts to it and reads answers from it, then closes it.
 * Callers get a socket from getConnection, pair sendNsend with recvNrecv on it, and end with
 * closeConnection, which accepts null and ignores close failures. Both sides must use the same
 * overloads: either the ones that take a charset, or the ones that use the platform default.
 */
package com.lorreno.inipay4.module;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Socket exchange with the gateway. Each message goes as a 4-byte big-endian length and then the
 * bytes of its text.
 */
public class CommunicationModule
{
	public static Socket getConnection(String ip, int port, int timeout, Logger log, String pid) throws Exception
	{
		Socket socket = new Socket();
		try {
			// timeout is in seconds and bounds both the connect and every later read; e.g. 30
			// gives 30000 ms, and 0 waits without limit.
			socket.connect(new InetSocketAddress(ip, port), timeout * 1000);
			socket.setSoTimeout(timeout * 1000);
		} catch (Exception e) {
			// The unconnected socket is closed before rethrowing, so a failed connect leaves no
			// open socket behind.
			socket.close();
			throw e;
		}
		log.debug(pid + "CONNECTED " + ip + ":" + port);
		return socket;
	}

	/**
	 * @return the number of bytes of the text sent
	 */
	public static int sendNsend(Socket socket, String text, String charset) throws Exception
	{
		return send(socket, text.getBytes(charset));
	}

	public static int sendNsend(Socket socket, String text) throws Exception
	{
		return send(socket, text.getBytes());
	}

	private static int send(Socket socket, byte[] bytes) throws Exception
	{
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
		return bytes.length;
	}

	public static String recvNrecv(Socket socket, String charset) throws Exception
	{
		return new String(recv(socket), charset);
	}

	public static String recvNrecv(Socket socket) throws Exception
	{
		return new String(recv(socket));
	}

	private static byte[] recv(Socket socket) throws Exception
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The length prefix sizes the buffer. readFully blocks until that many bytes arrive or the
		// read timeout fires, and a peer that closes early causes an EOFException.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	public static void closeConnection(Socket socket)
	{
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// already closed
		}
	}
}
