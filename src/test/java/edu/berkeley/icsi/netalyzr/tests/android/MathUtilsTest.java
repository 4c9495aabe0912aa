/*
 * Checks that MathUtils statistics leave out samples of -1 and format the summary string.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest {

	@Test
	public void everyFailedSampleIsLeftOut() {
		long[] m = { -1, 5, -1, 3, 9 };
		// With the -1 entries dropped, the samples are 5, 3, 9: median 5, min 3, max 9.
		assertEquals(5.0, MathUtils.getMedianLong(m), 0);
		assertEquals(3.0, MathUtils.getMinLongArray(m), 0);
		assertEquals(9.0, MathUtils.getMaxLongArray(m), 0);
		// From 3 and 5 the median is their average, 4.
		assertEquals(4.0, MathUtils.getMedianDouble(new double[] { -1, 3, -1, 5 }), 0);
		// Fields are min/max/mean/?/median: mean (3+5+9)/3 = 5.67 shows as 5.7, and 2.5 matches
		// the population standard deviation of 3, 5, 9.
		assertEquals("3.0/9.0/5.7/2.5/5.0", MathUtils.getFullStats(m));
		// When every sample is -1 the summary is empty.
		assertEquals("", MathUtils.getFullStats(new long[] { -1, -1 }));
	}

	@Test
	public void meanKeepsFractions() {
		// Mean 1.0 and spread 0.5 show that the double inputs are not rounded to whole numbers.
		assertEquals("0.5/1.5/1.0/0.5/1.0", MathUtils.getFullStats(new double[] { 0.5, 1.5 }));
	}
}
