package com.mellano.aif.datamodel.postmapping;

import mellano.epi.xml.DatTransient;
import mellano.epi.xml.DatXmlTransformer;

	/**
	* Base of the reflection tree
	* for Snap Objects
	*/
	public interface SnapReflector
	    extends DatTransient, DatXmlTransformer {
	}
