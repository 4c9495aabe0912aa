package edu.berkeley.icsi.netalyzr.tests.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TLSCertOneShotTest and ReadLocalCertRepositoryTest uploading to the stand-in backend (run in
 * stubs/netns.sh), with a certificate made by keytool.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateUploadTest {

	/**
	 * The same password is passed to keytool's -storepass and used to load the keystore.
	 */
	static final char[] PASS = "secret".toCharArray();
	/**
	 * Static so the files are made once for the class, although JUnit makes a new instance for
	 * each test.
	 */
	static File dir;

	@Before
	public void session() throws Exception {
		StubSession.start();
		// Once the directory exists, keytool is not run again.
		if (dir != null)
			return;
		dir = Files.createTempDirectory("core-tests-tls").toFile();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String ks = new File(dir, "server.p12").getPath();
		run(keytool, "-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", "s", "-keyalg", "EC", "-dname", "CN=127.0.0.3", "-ext", "san=ip:127.0.0.3", "-validity", "2");
		// The PEM file gives the CA directory test its one certificate, and gives the upload
		// assert its size.
		run(keytool, "-exportcert", "-rfc", "-keystore", ks, "-storepass", "secret", "-alias", "s",
				"-file", new File(dir, "server.pem").getPath());
	}

	static void run(String... cmd) throws Exception {
		// inheritIO shows keytool's output, and a nonzero exit code fails the setup.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	public void chainsSeenAreUploadedAndTlsFailuresReported() throws Exception {
		// The backend's web server is on 127.0.0.3:80 too; its port 443 is ours.
		TestState.serverName = "127.0.0.3";
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File(dir, "server.p12")), PASS);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and null randomness take the JDK defaults; the server needs only its
		// own key.
		ctx.init(kmf.getKeyManagers(), null, null);
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(443, 5,
				InetAddress.getByName("127.0.0.3"));
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = server.accept();
						InputStream in = s.getInputStream();
						// The loop reads until four CR or LF bytes come in a row, which is the
						// blank line after the headers; any other byte resets the count.
						for (int c, n = 0; n < 4 && (c = in.read()) >= 0;)
							n = (c == '\r' || c == '\n') ? n + 1 : 0;
						// The fixed 5-byte body is what tlsContentLength0 reports.
						s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes());
						s.close();
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
		// The client trusts the self-signed certificate through this keystore; the finally block
		// clears all three properties.
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "server.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			TLSCertOneShotTest t = new TLSCertOneShotTest("TLSCertificates");
			t.run();
			assertEquals(4, t.getTestResultCode());
			String post = t.getPostResults();
			// The self-signed certificate makes a chain of length 1, and the content length is the
			// 5 served bytes.
			assertTrue(post, post.contains("\ntlsHost0=127.0.0.3\ntlsStatus0=ok\ntlsChainLength0=1\ntlsContentLength0=5\n"));
			// www.google.com is the backend here, whose port 443 does not speak TLS
			assertTrue(post, post.contains("\ntlsHost1=www.google.com\ntlsStatus1=SSL"));
			// The tls_certificates upload must be larger than the PEM of one certificate.
			assertTrue(StubSession.uploads().getInt("tls_certificates") > new File(dir, "server.pem").length());
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			server.close();
		}
	}

	@Test
	public void caDirectoryIsUploadedSkippingNonCertificates() throws Exception {
		ReadLocalCertRepositoryTest t = new ReadLocalCertRepositoryTest("CARepository");
		// caDir must be set before run() so the test reads the temp directory.
		t.caDir = dir;
		t.run();
		assertEquals(4, t.getTestResultCode());
		// server.pem counts as one certificate, and server.p12 is skipped.
		assertEquals("\ncaCertificates=1\ncaSource=" + dir.getPath() + "\n", t.getPostResults());
		assertTrue(StubSession.uploads().getInt("ca_repository") > 0);
	}

	@Test
	public void noCaStoreIsUnavailable() {
		ReadLocalCertRepositoryTest t = new ReadLocalCertRepositoryTest("CARepository");
		// A directory that does not exist gives code 18, no certificates and source none.
		t.caDir = new File(dir, "missing");
		t.run();
		assertEquals(18, t.getTestResultCode());
		assertEquals("\ncaCertificates=0\ncaSource=none\n", t.getPostResults());
	}
}
