package com.mellano.aif.datamodel;

import java.io.Serializable;

/**
 * Stores information about a constant from a data map constants section: name,<br>
 * type, value, description, release and deprecation status.
 */
public class Constant extends ModelObject implements Serializable, Cloneable {

	/**
	 * Shared zero-length array; it cannot be modified, so one instance serves every caller.
	 */
	public static final Constant[] EMPTY_ARRAY = new Constant[0];
	private static final long serialVersionUID = 1L;

	/**
	 * constant name
	 */
	private String mName = ""; // set method uppercases always

	/**
	 * constant type
	 */
	private String mType = "";

	/**
	 * constant value
	 */
	private String mValue = "";

	private String mDescription = "";

	/**
	 * Release info
	 */
	private String mRelease = "";

	
	private String mDataType = "";

	private String mDepDesc = ""; // deprecated description
	
	/**
	 * Deprecation flag
	 */
	private boolean mDeprecated = false;
	

	public Constant() {
		super();
	}

	public void setName(String name) {
		// Names are stored uppercase using the default locale, so "max_len" and "MAX_LEN" end up
		// as the same name.
		mName = Str.safe(name).toUpperCase();
		change();
	}

	public String getName() {
		return mName;
	}

	public void setType(String type) {
		mType = Str.safe(type);
		change();
	}

	public String getType() {
		return mType;
	}

	public void setValue(String val) {
		mValue = Str.safe(val);
		change();
	}

	public String getValue() {
		return mValue;
	}

	public void setRelease(String rel) {
		mRelease = Str.safe(rel);
		change();
	}

	public String getRelease() {
		return mRelease;
	}

	public void setDescription(String desc) {
		mDescription = Str.safe(desc);
		change();
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDeprecated(boolean dep) {
		mDeprecated = dep;
		change();
	}

	public boolean isDeprecated() {
		return mDeprecated;
	}	
	
	

	/**
	 * Sets the deprecated description.
	 * 
	 * @param depDesc the deprecated description
	 */
	public void setDeprecatedDescription(String depDesc) {
		mDepDesc = Str.safe(depDesc);
	}

	/**
	 * Gets the deprecated description.
	 * 
	 * @return the deprecated description
	 */
	public String getDeprecatedDescription() {
		return mDepDesc;
	}	
	

	public String _getDataType() {
		return mDataType;
	}
	
	
	public void _setDataType( String dt )
	{
		mDataType = dt;
	}	
	
	
	/**
	 * Every field is a String or a boolean, so copying field by field leaves no mutable state
	 * shared between copies.
	 */
	public Object clone() {
		return super.clone();
	}
} // Constant
