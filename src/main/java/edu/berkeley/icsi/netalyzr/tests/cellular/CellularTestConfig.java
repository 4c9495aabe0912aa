/*
 * Fixed cellular test settings: a port number and several time values, which are in milliseconds
 * where their comments give units.
 */
package edu.berkeley.icsi.netalyzr.tests.cellular;

public class CellularTestConfig {
	
	public static final int ACTIVE_CLOSE_TEST_PORT = 6776;
	public static final int ACTIVE_CLOSE_TIMEOUT = 20000;	// 20s
	public static final long POLLING_INTERVAL = 250; // 250 milliseconds.
	/**
	 * Descending order: T_HIGH is twice T_AVERAGE, which exceeds T_LOW.
	 */
	public static final long T_HIGH = 24000;
	public static final long T_AVERAGE = 12000;
	public static final long T_LOW = 9000;
	public static final long MAX_WAITING_TIME = 80000; // 80 seconds
}
