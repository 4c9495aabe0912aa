package edu.berkeley.icsi.netalyzr.tests.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The raw HTTP exchange against loopback servers that answer with canned bytes. */
@RunWith(RobolectricTestRunner.class)
public class HTTPUtilsTest {

	/**
	 * Serves one reply per connection on 127.0.0.1 after the request's headers, then closes the
	 * connection (with hold, 5 s later). Returns the port.
	 */
	public static int serve(final boolean hold, final String... replies) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					for (String reply : replies) {
						Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads the request only up to the empty line that ends its headers. A
						// request body is left unread.
						for (String l = in.readLine(); l != null && l.length() > 0; l = in.readLine())
							;
						s.getOutputStream().write(reply.getBytes());
						// Holding the connection open means the client sees no EOF and must stop
						// on its own timeout.
						if (hold)
							Thread.sleep(5000);
						s.close();
					}
					server.close();
				} catch (Exception e) {
					// the test sees what the client got
				}
			}
		}.start();
		return server.getLocalPort();
	}

	private static final String GET = "GET / HTTP/1.1\r\nHost: a.example\r\n\r\n";

	@Test(expected = SocketTimeoutException.class)
	public void serverStallingInTheHeadersTimesOut() throws Exception {
		// The headers never finish and the server holds for 5 s, so the 1000 ms timeout fires
		// first.
		int port = serve(true, "HTTP/1.1 200 OK\r\nContent-Le");
		HTTPUtils.checkRawHTTP(new InetSocketAddress("127.0.0.1", port), GET, new HttpResponse(), 1000);
	}

	@Test
	public void bodyCutShortIsNoSuccessAndKeepsWhatCame() throws Exception {
		int port = serve(false, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc");
		HttpResponse response = new HttpResponse();
		// A body shorter than its Content-Length gives 66. The bytes that did arrive are kept, but
		// no entity is built.
		assertEquals(66, HTTPUtils.checkRawHTTP("127.0.0.1", port, GET, response));
		assertTrue(new String(response.getRawContent()).endsWith("\r\n\r\nabc"));
		assertNull(response.getEntity());

		port = serve(false, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc");
		// getHttpData returns null for the same short body.
		assertNull(HTTPUtils.getHttpData("http://127.0.0.1:" + port + "/"));

		// the same body from a server that then stalls
		port = serve(true, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc");
		response = new HttpResponse();
		// A server that stalls after the short body gives the same 66 as one that closes.
		assertEquals(66, HTTPUtils.checkRawHTTP(new InetSocketAddress("127.0.0.1", port), GET, response, 1000));
		assertTrue(new String(response.getRawContent()).endsWith("\r\n\r\nabc"));

		// a 304 keeps the representation's length and has no body to wait for
		port = serve(true, "HTTP/1.1 304 Not Modified\r\nContent-Length: 10\r\n\r\n");
		// Returns 4 well within the 5 s hold, so the client did not wait for the 10 announced
		// bytes.
		assertEquals(4, HTTPUtils.checkRawHTTP(new InetSocketAddress("127.0.0.1", port), GET, new HttpResponse(), 1000));
	}
}
