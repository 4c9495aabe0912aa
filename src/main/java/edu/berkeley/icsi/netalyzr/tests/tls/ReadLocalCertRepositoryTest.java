/*
 * Gathers trusted CA certificates as PEM text, each preceded by an alias= line, and posts them all
 * in one upload. The AndroidCAStore key store is tried first. The system CA directory is parsed
 * file by file only when that store gave no certificate. count and source are filled along the way
 * and become the caCertificates and caSource results.
 */
package edu.berkeley.icsi.netalyzr.tests.tls;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * Uploads the device's trusted CA certificates (key ca_repository): the
 * AndroidCAStore key store, which also holds user-added CAs, or where that is
 * missing the system CA directory.
 */
public class ReadLocalCertRepositoryTest extends Test {

	/** Where Android keeps the system CAs, one PEM file each. */
	File caDir = new File("/system/etc/security/cacerts");

	/**
	 * Certificates added to the upload. If it is still zero after both sources, nothing is sent.
	 */
	int count = 0;
	String source = "none";

	public ReadLocalCertRepositoryTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 20000;
	}

	@Override
	public int runImpl() throws IOException {
		StringBuffer upload = new StringBuffer();
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			// The AndroidCAStore key store needs no stream or password, so load(null, null) just
			// opens it.
			ks.load(null, null);
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				Certificate cert = ks.getCertificate(alias);
				if (cert == null)
					continue;
				upload.append("alias=" + alias + "\n" + TLSCertOneShotTest.pem(cert));
				count++;
			}
			// Set only if the whole enumeration finished without throwing.
			source = "AndroidCAStore";
		} catch (Exception e) {
			Debug.debug("No AndroidCAStore: " + e);
		}

		File[] files = caDir.listFiles();
		// The directory serves only as a fallback. listFiles returns null when the directory is
		// missing or cannot be read, and then it is skipped.
		if (count == 0 && files != null) {
			source = caDir.getPath();
			for (File f : files) {
				InputStream in = new FileInputStream(f);
				try {
					// A file that does not parse as an X.509 certificate is logged and skipped
					// without being counted. Its stream is still closed in the finally block.
					Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
					upload.append("alias=system:" + f.getName() + "\n" + TLSCertOneShotTest.pem(cert));
					count++;
				} catch (Exception e) {
					Debug.debug("Not a certificate: " + f + ": " + e);
				} finally {
					in.close();
				}
			}
		}
		if (count == 0)
			return TEST_ERROR_UNAVAIL | TEST_ERROR;

		// The body is plain text: for each certificate an alias line, then its PEM block.
		if (!HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id="
				+ TestState.agentID + "/key=ca_repository", upload.toString()))
			return TEST_ERROR_IO | TEST_ERROR;
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\ncaCertificates=" + count + "\ncaSource=" + source + "\n";
	}
}
