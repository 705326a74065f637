package com.mellano.aif.repository;

/**
 * A key and its value, read from a repository element by the builders.
 */
public class Tuple {
	/** The empty array: gives <code>DataModelBuilder.traverse</code> the component type. */
	public static final Tuple[] EMPTY_ARRAY = new Tuple[0];

	/**
	 * Both are fixed at construction; neither is checked, so either may be null.
	 */
	private final String m_key;
	private final String m_value;

	public Tuple(String key, String value) {
		m_key = key;
		m_value = value;
	}

	public String getKey() {
		return m_key;
	}

	public String getValue() {
		return m_value;
	}
}
