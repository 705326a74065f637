package com.mellano.aif.datamodel;

/**
 * Interface to mark objects, that belongs to a data map
 * and therefore have a parent answering to the question
 * {@link #getOwner()}
 */
public interface DataMapChild {

	/**
	 * Returns the owner of this object or null if none.
	 * 
	 * @return the owner of this object or null if none.
	 */
	@DoNotSave
	public DataMap getOwner();

}
