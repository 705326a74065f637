package com.mellano.aif.util;

/**
 * String helpers.
 */
public class StringHelper {

	/**
	 * @return <code>true</code> if the string is <code>null</code>, empty or only white space.
	 */
	public static boolean isStrNull(String str) {
		// trim strips every character up to U+0020, so a string of control characters also counts
		// as blank.
		return str == null || str.trim().length() == 0;
	}
}
