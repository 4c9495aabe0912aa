package edu.berkeley.icsi.netalyzr;

/**
 * Factory to return the NetalyzrMode object to carry out the tests.
 */
class NetalyzrModeFactory {

	/**
	 * Return an object that will execute Netalyzr tests based on the given
	 * Netalyzr instance that will launch those tests.
	 * 
	 * @param netalyzr
	 *            Netalyzr instance that will run the tests.
	 * @param mode
	 *            Netalyzr mode to run.
	 * @return Netalyzr objects that can carry tests.
	 */
	public static NetalyzrMode get(Netalyzr netalyzr, String mode) {

		// A null mode falls back to "standard", and matching ignores case.
		String clean;
		if (mode == null)
			clean = "standard";
		else
			clean = mode.toLowerCase();

		if (clean.equals("nobw"))
			return new NetalyzrNoBandwidthMode(netalyzr);
		// Any name other than "nobw" becomes a standard mode carrying that lower-cased name.
		return new NetalyzrStandardMode(netalyzr, clean);
	}
}
