package com.mellano.aif.genmodel;

/**
 * Interface used for converting an instance of one object into another
 * 
 */
public interface TypeConverter<SOURCE, TARGET> {

	/**
	 * 
	 * @param obj
	 *            the object to convert from.
	 * @return the target object
	 * @throws Exception
	 */
	TARGET convertFrom(SOURCE obj) throws Exception;

}
