package edu.berkeley.icsi.netalyzr.tests.connectivity;

/**
 * Arguments and timestamps of one UDPUtils exchange.
 */
public class UDPTestArgs {
	/** Seconds to wait for a reply to each datagram, and how many datagrams to try. */
	int timeoutSecs;
	/**
	 * With 0 tries nothing is sent and no reply can be returned.
	 */
	int numTries;
	/** What is sent; null sends a short text probe. */
	byte[] payload;
	/** When the answered datagram was sent and its reply arrived (ms since the epoch), 0 if none. */
	public long sendPacketTS;
	public long recvPacketTS;

	/**
	 * Defaults: 1 s per try, 5 tries.
	 */
	public UDPTestArgs() {
		this(1, 5);
	}

	public UDPTestArgs(int timeoutSecs, int numTries) {
		this(timeoutSecs, numTries, null);
	}

	public UDPTestArgs(int timeoutSecs, int numTries, byte[] payload) {
		this.timeoutSecs = timeoutSecs;
		this.numTries = numTries;
		this.payload = payload;
	}
}
