/*
 * Data store subtype that reports a fixed XML data store class name and gives back itself as its
 * XML form.
 */
package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;

public class SnapXmlDataStore extends SnapDataStore
{
	/**
	 * Auto generated serial UID
	 */
	private static final long serialVersionUID = 3696335692189185520L;

	
	private static final String javaNameCN = "mellano.epi.datamanager.xmldatastore.XmlDataStore";
	
	
	@DoNotSave
	public String getClassName()	{
		return javaNameCN;
	}	// getClassName
	
	/**
	 * No copy is made, so changes made through the result affect this object.
	 */
	public SnapXmlDataStore convertToXmlDataStore()	{
		return this;	
	}	// convertToXmlDataStore
	
	
}
