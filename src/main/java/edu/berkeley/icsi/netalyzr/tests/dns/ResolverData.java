package edu.berkeley.icsi.netalyzr.tests.dns;

/**
 * RootData's probes (CHAOS hostname.bind, DS, DNSKEY, a name that should not exist, a popular
 * name, a random name) run against one resolver, e.g. a DNS proxy inside a NAT device. The keys
 * are RootData's with "dns"+label in place of "dnsRoot"+name, e.g. dnsNat0Live.
 */
public class ResolverData {

	/**
	 * One RootData per resolver, so probes against different resolvers keep separate results.
	 */
	private final RootData data = new RootData();
	private final String addr;
	private final String label;

	/** Set once collectData got an answer to any of the recursive queries. */
	public boolean live = false;

	public ResolverData(String addr, String label) {
		this.addr = addr;
		this.label = label;
	}

	public void collectData() {
		// RootData takes label as its name, so its keys come out as dnsRoot+label until
		// getPostResults rewrites them.
		data.run(label, addr);
		// Copied only after run returns, so live stays false until collection finishes.
		live = data.live;
	}

	public String getPostResults() {
		// RootData's values are URL-encoded or addresses, so its "\n" key prefixes are the only ones.
		return data.getPostResults().replace("\ndnsRoot" + label, "\ndns" + label);
	}
}
