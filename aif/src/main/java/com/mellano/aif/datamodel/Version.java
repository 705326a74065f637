package com.mellano.aif.datamodel;

import com.mellano.aif.LStr;

/**
 * Singleton model object representing versioning.
 */
public class Version extends ModelObject {

	private static final long serialVersionUID = 1L; 

	/**
	 * The private constructor keeps this the only instance; INSTANCE_ARRAY wraps this same object.
	 */
	public static final Version INSTANCE = new Version();

	/** An array with one INSTANCE */
	public static final Version [] INSTANCE_ARRAY = new Version [] { INSTANCE };

	private Version() {
		
	}

	public String getName() {
		// Resolved from the key "enumVersioning" on every call rather than stored.
		return LStr.make("enumVersioning").toString();
	}

} // end of Version
