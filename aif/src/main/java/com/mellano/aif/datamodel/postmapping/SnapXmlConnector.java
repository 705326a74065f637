/*
 * Connector subtype whose only added behavior is that getClassName reports a fixed XML connector
 * class name.
 */
package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;

public class SnapXmlConnector extends SnapConnector
{
	/**
	 * Auto generated serial UID
	 */
	private static final long serialVersionUID = 3756335153516105955L;

	
	private static final String javaNameCN = "mellano.epi.datamanager.xmldatastore.XmlConnector";
	
	
	@DoNotSave
	public String getClassName()
	{
		return javaNameCN;
	}

}
