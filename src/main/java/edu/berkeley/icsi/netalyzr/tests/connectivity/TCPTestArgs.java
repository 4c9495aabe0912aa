package edu.berkeley.icsi.netalyzr.tests.connectivity;

/**
 * Arguments and results of one TCPUtils.checkTCP call.
 */
public class TCPTestArgs {
	/** Most bytes read from the server after connecting. */
	int readLen;
	/** Text the server's data must contain for a result of 4; null never matches. */
	String match;
	/** The data the server sent (its first line, at most readLen bytes), or null if none. */
	public String recvData;
	/**
	 * Both addresses are set only after a successful connect and stay null otherwise.
	 */
	public String localAddr;
	public String remoteAddr;

	public TCPTestArgs(int readLen) {
		this(readLen, null);
	}

	public TCPTestArgs(int readLen, String match) {
		this.readLen = readLen;
		this.match = match;
	}
}
