/*
 * Small string helpers for parsing settings and ids.
 */
package valvadex.util;

import java.util.Arrays;
import java.util.regex.Pattern;

public class StringUtil {
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * The text after the last c, or the whole string when it has none.
	 */
	public static String cutLastString(String s, char c) {
		return s.substring(s.lastIndexOf(c) + 1);
	}

	/**
	 * Tokens between the delimiters, empty ones dropped: split("*", "*") gives none.
	 */
	public static String[] split(String s, String delim) {
		// The delimiter is quoted, so regex characters match literally. Tokens are not trimmed,
		// and "a,,b" gives a and b.
		return Arrays.stream(s.split(Pattern.quote(delim))).filter(StringUtil::isNotEmpty).toArray(String[]::new);
	}

	public static String join(String separator, String[] words) {
		return String.join(separator, words);
	}
}
