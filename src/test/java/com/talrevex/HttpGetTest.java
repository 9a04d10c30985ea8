/*
 * Checks HttpGet.download's callback. onFileDownloadFinished gets back the request number it was
 * given, then either the body bytes or null for a URL that cannot be fetched or a body the server
 * cuts off.
 */
package com.talrevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.utils.HttpGet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class HttpGetTest extends GameTest
{
	@Test
	public void aDownloadGivesTheBytesAndABadUrlNull() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/level.dat", exchange -> {
			// A fixed length of 3 makes HttpServer send exactly these three bytes with a
			// Content-Length.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] {7, 8, 9});
			exchange.close();
		});
		server.start();
		try
		{
			HttpGet.getInstance().download(3, "http://localhost:" + server.getAddress().getPort() + "/level.dat");
			Object[] finished = Natives.await("onFileDownloadFinished");
			assertEquals(3, finished[0]);
			assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) finished[1]);
		}
		finally
		{
			server.stop(0);
		}
		// A string that is not a URL still gets the callback, with its own number 4 and null data.
		HttpGet.getInstance().download(4, "no url");
		assertArrayEquals(new Object[] {4, null}, Natives.await("onFileDownloadFinished"));
	}

	@Test
	public void aBodyCutShortGivesNull() throws Exception
	{
		try (ServerSocket server = dropsPartway())
		{
			HttpGet.getInstance().download(5, "http://localhost:" + server.getLocalPort() + "/level.dat");
			// The three bytes that did arrive are dropped: the result is null, whereas
			// DropboxInterface gives empty data for the same server.
			assertArrayEquals(new Object[] {5, null}, Natives.await("onFileDownloadFinished"));
		}
	}
}
