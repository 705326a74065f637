/*
 * XML value map that keeps all value map behavior, reports a fixed XML class name, and adds two
 * user filter flags, one for each mapping direction, both false until set. convertToXmlValueMap
 * returns this instance itself.
 */
package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;

public class SnapXmlValueMap extends SnapValueMap
{
	/**
	 * Auto generated serial UID
	 */
	private static final long serialVersionUID = -7543027374168603862L;

	
	private static final String javaNameCN
		= "mellano.epi.datamanager.xmldatastore.XmlValueMap";

	
	/**
	 * Each flag is read and written only through its own getter and setter; neither flag depends
	 * on the other or on the direction.
	 */
	private boolean isUserFilterToInt = false;
	private boolean isUserFilterToDmn = false;
	

	@DoNotSave
	public String getClassName() {
		return javaNameCN;
	}

	
	public boolean getIsUserFilterToDmn() {
		return isUserFilterToDmn;
	}	// getIsUserFilterToDmn

	
	public void setIsUserFilterToDmn(boolean isUserFilterToDmn) {
		this.isUserFilterToDmn = isUserFilterToDmn;
	}	// setIsUserFilterToDmn


	public boolean getIsUserFilterToInt() {
		return isUserFilterToInt;
	}	// getIsUserFilterToInt

	
	public void setIsUserFilterToInt(boolean isUserFilterToInt) {
		this.isUserFilterToInt = isUserFilterToInt;
	}	// setIsUserFilterToInt
	
	
	public SnapXmlValueMap convertToXmlValueMap()	{
		return this;
	}	// convertToXmlValueMap
	

}
