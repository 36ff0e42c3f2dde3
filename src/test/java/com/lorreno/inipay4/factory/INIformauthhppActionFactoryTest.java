/*
 * Checks that a refused relay connection in sendNreceive reaches the caller as a ConnectException.
 */
package com.lorreno.inipay4.factory;

import java.net.ConnectException;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.junit.Test;

/** The phone check's exchange with its relay. */
public class INIformauthhppActionFactoryTest
{
	@Test(expected = ConnectException.class)
	public void refusedConnectionReachesTheCaller() throws Exception
	{
		// A just-closed ephemeral port has no listener, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		new INIformauthhppActionFactory(Logger.getLogger("test"), "").sendNreceive("http://127.0.0.1:" + closed.getLocalPort() + "/", 1);
	}
}
