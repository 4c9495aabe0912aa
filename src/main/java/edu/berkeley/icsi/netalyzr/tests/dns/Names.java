package edu.berkeley.icsi.netalyzr.tests.dns;

/**
 * Domain lists for the lookup tests. CheckDNSProvidersTest compares entries with == to the
 * literals "www.google.com" and "fbstatic-a.akamaihd.net", so those two must stay literals here.
 */
public class Names {

	/** Resolved through each public resolver by CheckDNSProvidersTest, one thread per name. */
	public static final String[] names = {
		"www.google.com",
		"fbstatic-a.akamaihd.net",
		"www.facebook.com",
		"www.youtube.com",
		"www.wikipedia.org",
		"www.amazon.com",
		"www.yahoo.com",
		"www.twitter.com",
		"www.instagram.com",
		"www.linkedin.com",
		"www.microsoft.com",
		"www.apple.com",
		"www.netflix.com",
		"www.bing.com",
		"www.ebay.com",
		"www.cnn.com",
		"www.bbc.co.uk",
		"www.akamai.com",
		"www.cloudflare.com",
		"ajax.googleapis.com",
		"s.ytimg.com",
		"www.gstatic.com",
		"upload.wikimedia.org",
		"images-na.ssl-images-amazon.com",
	};

	/** Resolved through the system resolver by CheckImportantNamesTest. */
	public static final String[] names_shortlist = {
		"www.google.com",
		"www.facebook.com",
		"www.youtube.com",
		"www.wikipedia.org",
		"www.amazon.com",
		"www.yahoo.com",
		"www.twitter.com",
		"www.instagram.com",
		"www.linkedin.com",
		"www.microsoft.com",
		"www.apple.com",
		"www.netflix.com",
		"www.bing.com",
		"www.ebay.com",
		"www.reddit.com",
		"www.paypal.com",
		"www.cnn.com",
		"www.bbc.co.uk",
		"mail.google.com",
		"play.google.com",
	};
}
