package com.mellano.aif.util;

import javax.lang.model.SourceVersion;

/**
 * Java language helpers.
 */
public class JavaHelper {

	/**
	 * @return <code>true</code> if the name can be used as a Java identifier: not empty, made of
	 *         identifier characters and not a keyword or literal.
	 */
	public static boolean isValidJavaIdentifier(String name) {
		// isIdentifier accepts keywords, so they are rejected separately; isKeyword also covers
		// true, false and null.
		return name != null && SourceVersion.isIdentifier(name) && !SourceVersion.isKeyword(name);
	}
}
