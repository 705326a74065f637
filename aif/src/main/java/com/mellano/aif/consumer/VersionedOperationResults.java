package com.mellano.aif.consumer;

import java.util.Map;

/**
 * The instances of this interface provide support for converting results
 * from and to a generic map.
 */
public interface VersionedOperationResults {
	
	/**
	 * Builds a Map of OperationResults params from this instance of Results.
	 * 
	 * @return Map of <String>parameter_name,<Object>parameter_value
	 */
	Map<String,Object> toGenericMap();
	
	/**
	 * Build this Results from a Map of keys and values.
	 * 
	 * @param m Map of <String>parameter_name,<Object>parameter_value
	 */
	void fromGenericMap(Map<String,Object> m);

	/**
	 * Returns the generic form of the given return value.
	 */
	public Object getGenericReturn0(Object retVal);


}
