package com.mellano.aif.consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides support for void results.
 */
public final class VoidResults implements OperationResults{
	
	/**
	 * The argument is ignored, so any map, even null, is accepted.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void fromMap(Map m) {
		// do nothing
		
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map toMap() {
		return new HashMap();
	}

}
