package com.mellano.aif.reflect;

/**
 * An attachment of a class: a named value stored with the class (see
 * <code>JavaLangClass.getAttachments()</code>).
 */
public class Attachment {
	private final String m_key;
	private final String m_value;

	/**
	 * Stores the key and value exactly as given; neither is checked for null.
	 */
	public Attachment(String key, String value) {
		m_key = key;
		m_value = value;
	}
}
