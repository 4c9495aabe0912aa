/*
 * Constants for the backend root domain and a Netalyzr folder path.
 */
package edu.berkeley.icsi.netalyzr;

public class NetalyzrConfig {
	public static final String cliNetaRoot = "backend.example";
	public static final String NETA_FOLDER = "/Netalyzr";
}
