/*
 * Adds nothing to Validation except its own serialization version identifier for this subtype.
 */
package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.Validation;

public class SnapValidation extends Validation
{
	/**
	 * Auto generated serial UID
	 */
	private static final long serialVersionUID = -6942956459200168715L;

}
