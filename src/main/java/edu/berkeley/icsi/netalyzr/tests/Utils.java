package edu.berkeley.icsi.netalyzr.tests;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Small string helpers shared by the tests.
 */
public class Utils {

	/**
	 * Parses the optionally signed leading digits of a trimmed string, so "17\0\0" and "42abc"
	 * parse; returns -1 for null, garbage or an out-of-range number instead of throwing.
	 */
	public static int parseInt(String s) {
		if (s == null) {
			return -1;
		}
		s = s.trim();
		// A lone sign yields "-" or "+", which fails to parse and gives -1. A real -1 reads the
		// same as an error.
		int end = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		try {
			// An empty prefix, or digits beyond the int range such as "99999999999", throw here
			// and map to -1.
			return Integer.parseInt(s.substring(0, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * URL-encodes s in the given charset; null encodes as the empty string.
	 */
	public static String safeUrlEncode(String s, String charset) throws UnsupportedEncodingException {
		if (s == null) {
			return "";
		}
		return URLEncoder.encode(s, charset);
	}

	/**
	 * Right-pads s with spaces to len characters; longer strings are returned unchanged.
	 */
	public static String padString(String s, int len) {
		// Null pads as the text "null", as string concatenation would render it.
		StringBuilder sb = new StringBuilder(s == null ? "null" : s);
		while (sb.length() < len) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * The current time in UTC, e.g. "2012-03-04 05:06:07 UTC".
	 */
	public static String utcTime() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(new Date());
	}

	/**
	 * Sorts the lines of s, drops blank ones and joins the rest with "\n" (no trailing newline).
	 */
	public static String sortLines(String s) {
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : s.split("\n")) {
			if (line.trim().length() > 0) {
				lines.add(line);
			}
		}
		// Natural String order by UTF-16 code unit, so uppercase sorts before lowercase.
		Collections.sort(lines);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(lines.get(i));
		}
		return sb.toString();
	}
}
