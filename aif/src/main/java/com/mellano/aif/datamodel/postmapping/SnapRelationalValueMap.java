package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;
import com.mellano.aif.datamodel.ValueMap;

/**
 * <P>
 * Snap Object for the datamap RelationalValueMap object
 * </P>
 */

public class SnapRelationalValueMap extends ValueMap {

	private static final long serialVersionUID = -5687438632541198815L;

	private static final String javaNameCN = "mellano.epi.datamanager.RelationalValueMap";


	/** Return java name */
	@DoNotSave
	public String getClassName() {
		// Adds only a class name to ValueMap; all other state is inherited.
		return javaNameCN;
	}



} // end SnapRelationalValueMap class
