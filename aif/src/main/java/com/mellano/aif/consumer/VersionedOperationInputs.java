package com.mellano.aif.consumer;

import java.util.Map;

/**
 * Adapts versioned inputs containing complex types. 
 */
public interface VersionedOperationInputs
{

	/**
	 * Builds a Map of inputs from this instance of inputs.
	 * @return Map of <String>parameter_name,<Object>parameter_value
	 */
	Map<String, Object> toGenericMap();
	
	/**
	 * Build inputs from a Map of keys and values. 
	 * @param m Map of <String>parameter_name,<Object>parameter_value
	 */
	void fromGenericMap(Map<String, Object> m);
	
	
	
	/**
	 * Fills that list of values for invocation
	 * 
	 * @param actualParams input list
	 * @param formalClasses	the parameter classes
	 */
	void fillParams0(Object[] actualParams, Class<?>[] formalClasses);
	
}
