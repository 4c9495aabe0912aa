/*
 * Connects over HTTPS to the backend and then each entry of hosts, in that order. The TLS trust
 * check and the hostname check both defer to the platform defaults. For each host it records the
 * presented chain as PEM and the body length, and reports any failure as that host's status. In
 * the upload, each host gets a host= line, its PEM blocks and a status= line. results gets indexed
 * tlsHost, tlsStatus, tlsChainLength and tlsContentLength keys. get_https_cert and get_content
 * return null instead of throwing, so a host can show status ok with chain 0 or size -1.
 */
package edu.berkeley.icsi.netalyzr.tests.tls;

import android.util.Base64;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens one HTTPS connection to each of a few hosts and uploads the
 * certificate chain each presented (key tls_certificates), so that a chain
 * replaced in the path shows. A host whose TLS fails is reported with the
 * failure.
 */
public class TLSCertOneShotTest extends Test {

    /**
     * Log tag used only by the debug logging in the helpers.
     */
    private static final String TAG = "NETA_TLSCERT";

    private static final int CONN_TIMEOUT = 5000;    // ms
    private static final int READ_TIMEOUT = 5000;    // ms

    /**
     * While false, the per-certificate and content logging in the helpers is skipped.
     */
    private static final Boolean debug = false;

    /** Hosts besides our backend. */
    static final String[] hosts = {"www.google.com", "fbstatic-a.akamaihd.net"};

    /**
     * Indexed result lines for every target, appended by runImpl. Index 0 is always the backend.
     */
    StringBuffer results = new StringBuffer();

    public TLSCertOneShotTest(String name) {
        super(name);
    }

    @Override
    public void init() {
        idleMsg = Localization.getLocalString(testName);
        timeout = 30000;
    }

    @Override
    public int runImpl() throws IOException {
        // The backend comes first, then hosts. With the two hosts, targets has three entries and
        // the keys run from tlsHost0 to tlsHost2.
        String[] targets = new String[hosts.length + 1];
        targets[0] = TestState.serverName;
        System.arraycopy(hosts, 0, targets, 1, hosts.length);
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
            // Only the trust manager is replaced; null key managers and a null random source take
            // the defaults. That manager checks chains against the platform trust store, so an
            // untrusted chain fails the handshake and shows up in status.
            ctx.init(null, new TrustManager[] { new NullX509TrustManager() }, null);
        } catch (GeneralSecurityException e) {
            Debug.debug("No TLS context: " + e);
            return TEST_ERROR_UNAVAIL | TEST_ERROR;
        }

        StringBuffer upload = new StringBuffer();
        for (int i = 0; i < targets.length; i++) {
            // Defaults kept when a step fails: status stays "ok" unless an exception escapes,
            // chain stays 0 when no certificates were read, and size stays -1 when no body length
            // was known.
            String status = "ok";
            int chain = 0;
            int size = -1;
            upload.append("host=" + targets[i] + "\n");
            try {
                HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + targets[i] + "/").openConnection();
                conn.setConnectTimeout(CONN_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setSSLSocketFactory(ctx.getSocketFactory());
                conn.setHostnameVerifier(new NullHostNameVerifier());
                // connect performs the TLS handshake, so a trust or hostname failure throws here.
                // Control then jumps to the catch, which sets status to the exception's simple
                // class name.
                conn.connect();
                Certificate[] certs = get_https_cert(conn);
                if (certs != null) {
                    chain = certs.length;
                    for (Certificate cert : certs)
                        upload.append(pem(cert));
                }
                // The body is only measured, not uploaded. A null result, e.g. for a reply without
                // Content-Length, leaves size at -1.
                byte[] content = get_content(conn);
                if (content != null)
                    size = content.length;
                conn.disconnect();
            } catch (Exception e) {
                Debug.debug("TLS to " + targets[i] + " failed: " + e);
                status = e.getClass().getSimpleName();
            }
            // The blank line after status separates this host's block from the next host= line in
            // the upload.
            upload.append("status=" + status + "\n\n");
            results.append("\ntlsHost" + i + "=" + targets[i] + "\ntlsStatus" + i + "=" + status
                    + "\ntlsChainLength" + i + "=" + chain + "\ntlsContentLength" + i + "=" + size);
        }
        // The final newline ends the last key line.
        results.append("\n");

        if (!HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id="
                + TestState.agentID + "/key=tls_certificates", upload.toString()))
            return TEST_ERROR_IO | TEST_ERROR;
        return TEST_SUCCESS;
    }

    @Override
    public String getPostResults() {
        return results.toString();
    }

    /** The certificate in PEM form. */
    static String pem(Certificate cert) throws CertificateEncodingException {
        // Android's Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the
        // END marker starts its own line.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
    }

	/**
	 * Despite its name, it logs the host name and then returns whatever the platform's default
	 * hostname verifier decides, so a name mismatch still fails.
	 */
	public class NullHostNameVerifier implements HostnameVerifier {

	    public boolean verify(String hostname, SSLSession session) {
	      Log.i("RestUtilImpl", "Verifying host name for " + hostname);
	      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }

	 }

	 /**
	  * Returns the server's chain, leaf first, or null when the connection is null or the request
	  * or the peer lookup fails. getResponseCode sends the request, so the TLS session exists
	  * before getServerCertificates is called.
	  */
	 private Certificate[] get_https_cert(HttpsURLConnection con){
			 
			 
			 if(con!=null){
			 
			 try {
					System.out.println("Response Code : " + con.getResponseCode());
					System.out.println("Cipher Suite : " + con.getCipherSuite());
					System.out.println("\n");

					Certificate[] certs = con.getServerCertificates();
					int c = 0;
					for (Certificate cert : certs) {
						// Runs only while debug is set. c numbers the certificates only for this
						// log.
						if(debug){
						Log.i(TLSCertOneShotTest.TAG,
								"CERTIFICATE: " + c++);
						Log.i(TLSCertOneShotTest.TAG,
								"Cert Type : " + cert.getType());
						Log.i(TLSCertOneShotTest.TAG,
								"Cert Hash Code : " + cert.hashCode());
						Log.i(TLSCertOneShotTest.TAG,
								"Cert Public Key Algorithm : "
										+ cert.getPublicKey().getAlgorithm());
						Log.i(TLSCertOneShotTest.TAG,
								"Cert Public Key Format : "
										+ cert.getPublicKey().getFormat());
					}
					}
					return certs;

				} catch (SSLPeerUnverifiedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
			 return null;
	 }
	 
	 /**
	  * Returns the body only when the server sent a Content-Length, reading until that many bytes
	  * are buffered; e.g. Content-Length 5000 keeps reading until buf holds at least 5000 bytes. A
	  * missing length, a stream that ends early or an IOException each give null.
	  */
	 private byte[] get_content(HttpsURLConnection conn){
                long fetchTime = System.currentTimeMillis();
                // Scratch buffer for reads. Each read fills at most this many bytes, and buf grows
                // as needed.
                byte[] dest = new byte[1200000];
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                long responseSize;
                try {
				
			
               if(conn!=null){
                   if(debug){
                	   Log.i(TLSCertOneShotTest.TAG,"****** Content of the URL ********");
                   }
                   
                   InputStream is = conn.getInputStream();

                   int len = conn.getContentLength();
                   if (len >= 0) {

                   	long l = System.currentTimeMillis() - fetchTime;

                       responseSize = 0;

                       // The condition is checked before reading, so a Content-Length of 0 returns
                       // an empty array without any read.
                       while (buf.size() < len) {
                           int res = is.read(dest);
                           responseSize += res;
                           // -1 means the stream closed before len bytes arrived, so the partial
                           // body is dropped and null returned.
                           if (res >= 0) {
                               buf.write(dest, 0, res);
                           } else {
                               if (TLSCertOneShotTest.debug) {
                                   Log.i(TLSCertOneShotTest.TAG, "Error while reading document. Empty response (?)");
                               }
                               return null;
                           }
						}
						
					}
					
					else {
                       if (TLSCertOneShotTest.debug) {
                           Log.i(TLSCertOneShotTest.TAG, "No content length received.");
                       }
                       return null;
                   
				}
               } else {
                   return null;
               }
               
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return buf.toByteArray();
	 }

    /**
     * Despite its name, every check goes to the platform's default X509 trust manager, so chains
     * are judged as they would be without this class.
     */
    private static class NullX509TrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          // Throws CertificateException when the platform rejects the chain, which aborts the
          // handshake.
          platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          try {
            return platformTrustManager().getAcceptedIssuers();
          } catch (CertificateException e) {
            // With no platform manager available, an empty issuer list is returned instead of an
            // exception.
            return new X509Certificate[0];
          }
        }

        /**
         * Builds a new default TrustManagerFactory on each call. init with a null KeyStore selects
         * the system trust store, and the first X509TrustManager found is used. Lookup errors are
         * wrapped in CertificateException so callers handle one exception type.
         */
        private static X509TrustManager platformTrustManager() throws CertificateException {
          try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
              if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
              }
            }
          } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
          }
          // Reached when the factory yields no X509 trust manager at all.
          throw new CertificateException("No X509TrustManager available");
        }
      }
}
