/*
 * Each run clears and refills the resolver list, so a rerun never keeps stale entries. System
 * properties are tried first, and the file is read only when they give none. The first entry is
 * written to shared test state for the DNS tests that follow, and getPostResults joins the whole
 * list with commas.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import android.os.SystemProperties;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the resolvers the device uses: the net.dns1..4 system properties, else the nameserver
 * lines of /etc/resolv.conf. The first one becomes TestState.default_dns_resolver, which stays ""
 * when none is known.
 */
public class DNSResolversAndroidTest extends Test {

	ArrayList<String> resolvers = new ArrayList<String>();

	public DNSResolversAndroidTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		resolvers.clear();
		// Properties are read in numeric order and empty or missing ones are skipped, so list
		// order follows the property numbers.
		for (int i = 1; i <= 4; i++) {
			String dns = SystemProperties.get("net.dns" + i);
			if (dns != null && dns.length() > 0) resolvers.add(dns);
		}
		if (resolvers.isEmpty()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader("/etc/resolv.conf"));
				try {
					for (String line; (line = in.readLine()) != null;) {
						// Splitting the trimmed line on runs of whitespace gives f[1] as the
						// address of a "nameserver <addr>" line; a bare keyword or a commented-out
						// line is skipped.
						String[] f = line.trim().split("\\s+");
						if (f.length > 1 && f[0].equals("nameserver")) resolvers.add(f[1]);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Debug.debug("No /etc/resolv.conf: " + e);
			}
		}
		Debug.debug("DNS resolvers: " + resolvers);
		// This returns before the shared resolver field is assigned, so a failed run leaves its
		// earlier value in place.
		if (resolvers.isEmpty()) return TEST_ERROR;
		TestState.default_dns_resolver = resolvers.get(0);
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		StringBuilder list = new StringBuilder();
		for (String r : resolvers) list.append(list.length() > 0 ? "," : "").append(r);
		return "\nan_dnsResolvers=" + list + "\n";
	}
}
