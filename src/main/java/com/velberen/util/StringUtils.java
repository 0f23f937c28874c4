package com.velberen.util;

public class StringUtils
{
	/**
	 * Sorts the array in place. A null array is left alone.
	 */
	public static void sortStrings(String[] strings)
	{
		if (strings != null)
			java.util.Arrays.sort(strings);
	}

	/**
	 * Pads s with spaces on the left up to length. A longer s is returned unchanged.
	 */
	public static String leftPad(String s, int length)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < length; i++)
			sb.append(' ');
		sb.append(s);
		return sb.toString();
	}

	/**
	 * Wildcard match ignoring case: '*' matches any run of characters, '?' any one character.
	 * Example: "192.168.*" matches "192.168.1.5".
	 */
	public static boolean matchString(String pattern, String value)
	{
		if (pattern == null || value == null)
			return false;
		return match(pattern.toLowerCase(), 0, value.toLowerCase(), 0);
	}

	private static boolean match(String p, int pi, String v, int vi)
	{
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				// try every possible length for the '*'
				for (int i = vi; i <= v.length(); i++) {
					if (match(p, pi + 1, v, i))
						return true;
				}
				return false;
			}
			if (vi >= v.length() || (c != '?' && c != v.charAt(vi)))
				return false;
			pi++;
			vi++;
		}
		return vi == v.length();
	}
}
