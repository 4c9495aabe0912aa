/*
 * Checks three string helpers in Utils: parseInt's fallbacks, sortLines, and padString.
 */
package edu.berkeley.icsi.netalyzr.tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void parseIntNeverThrows() {
		// Null, empty, non-numeric, a lone sign and a value past int range all give -1 instead of
		// an exception.
		assertEquals(-1, Utils.parseInt(null));
		assertEquals(-1, Utils.parseInt(""));
		assertEquals(-1, Utils.parseInt("abc"));
		assertEquals(-1, Utils.parseInt("-"));
		assertEquals(-1, Utils.parseInt("99999999999"));
		// Surrounding whitespace is ignored.
		assertEquals(1949, Utils.parseInt(" 1949\n"));
		// the last field of a NUL-padded reply buffer, and digits followed by padding
		assertEquals(17, Utils.parseInt("17\0\0\0"));
		// Leading digits are read and trailing padding is ignored.
		assertEquals(42, Utils.parseInt("42....."));
		assertEquals(-5, Utils.parseInt("-5"));
	}

	@Test
	public void sortLinesSortsAndDropsBlankLines() {
		// Blank and whitespace-only lines are dropped, the rest sorted, and no trailing newline is
		// added.
		assertEquals("a=1\nb=2\nc=3", Utils.sortLines("\nc=3\n\n  \na=1\nb=2\n\n"));
	}

	@Test
	public void padStringPadsToWidthOnly() {
		assertEquals("ab   ", Utils.padString("ab", 5));
		// A string longer than the width comes back whole, not cut.
		assertEquals("abcdef", Utils.padString("abcdef", 3));
	}
}
