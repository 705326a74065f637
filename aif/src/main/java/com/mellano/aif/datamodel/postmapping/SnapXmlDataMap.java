/*
 * Data map subtype that reports a fixed XML data map class name and gives back itself when asked
 * for its XML form.
 */
package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;

public class SnapXmlDataMap extends SnapDataMap
{
	/**
	 * Auto generated serial UID
	 */
	private static final long serialVersionUID = -2113321988815939385L;


	private static final String javaNameCN = "mellano.epi.datamanager.xmldatastore.XmlDataMap";

	
	
	@DoNotSave
	public String getClassName()
	{
		return javaNameCN;
	}
	
	/**
	 * Returns this same instance, not a copy.
	 */
	public SnapXmlDataMap convertToXmlDataMap()	{
		return this;
	}	// convertToXmlDataMap

}
