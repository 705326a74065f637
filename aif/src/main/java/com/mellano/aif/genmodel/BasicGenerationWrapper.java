package com.mellano.aif.genmodel;

import java.util.Map;

/**
 * Holds the attribute map given at construction, stored by reference. Dependencies stay null until
 * setDependencies is called.
 */
public abstract class BasicGenerationWrapper {
	private Map<String, Object> m_attributes;
	private Map<String, Map<String,BasicGenerationWrapper[]>>	m_dependencies;
	
	public BasicGenerationWrapper (Map<String, Object> attributes)
	{
		m_attributes = attributes;
	}
	
	/**
	 * @return the attributes
	 */
	public Map<String, Object> getAttributes() {
		return m_attributes;
	}

	/**
	 * @return the dependencies
	 */
	public Map<String, Map<String,BasicGenerationWrapper[]>> getDependencies() {
		return m_dependencies;
	}
	
	/**
	 * Sets the dependencies for the wrapper.
	 * @param dependencies the dependencies
	 */
	public void setDependencies (Map<String, Map<String,BasicGenerationWrapper[]>> dependencies) {
		m_dependencies = dependencies;
	}

}
