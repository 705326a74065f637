package com.mellano.aif.consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides support for void inputs.
 */
public final class VoidInputs implements OperationInputs {

	@Override
	@SuppressWarnings("unchecked")
	public void fromMap(Map m) {
		// do nothing
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map toMap() {
		// A fresh empty map on each call, so callers may modify it.
		return new HashMap();
	}

}
