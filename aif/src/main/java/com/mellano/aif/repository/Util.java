package com.mellano.aif.repository;

/**
 * Naming helpers of the model.
 */
public class Util {

	/**
	 * Turns a property name into the part of its accessor names that follows <code>get</code>,
	 * <code>set</code> or <code>is</code>: the name with its first letter in upper case.
	 */
	public static String toAccessorName(String name) {
		// null and "" are returned unchanged. Only the first character changes, e.g. "name" gives
		// "Name".
		if (name == null || name.length() == 0)
			return name;
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
