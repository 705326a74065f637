package com.mellano.aif.datamodel;

/**
 * Models a Context Object of a data map.
 */
public class ContextInfo extends OmdObject implements DataMapChild {

	private static final long serialVersionUID = -2133408822398368996L;

	/**
	 * An array of length <strong>0</strong> of type
	 * <strong>ContextInfo</strong>. Use to avoid unnecessary
	 * memory allocations.
	 */
	public static final ContextInfo[] CONTEXT_INFO_ARRAY0
	                                = new ContextInfo[ 0 ];


	public ContextInfo() {
		super();
	}

	private String ctxInfoName = null;

	public String getName() {
		return ctxInfoName;
	}

	/**
	 * Empty is normalized to null so "" and null mean the same unset value. Switching between them
	 * then does not mark the object dirty.
	 */
	public void setName(String name) {
		if (name != null && name.length() == 0) {
			name = null;
		}
		// Must run before the assignment, since it compares the old value with the new one.
		setDirtyIfDiff(ctxInfoName, name);
		ctxInfoName = name;
	}

	private String ctxInfoType = null;

	public String getType() {
		return ctxInfoType;
	}

	public void setType(String type) {
		if (type != null && type.length() == 0) {
			type = null;
		}

		setDirtyIfDiff(ctxInfoType, type);
		ctxInfoType = type;
	}

	private String ctxInfoDefault = null;

	public String getDefaultValue() {
		return ctxInfoDefault;
	}

	public void setDefaultValue(String defaultValue) {

		if (defaultValue != null && defaultValue.length() == 0) {
			defaultValue = null;
		}

		setDirtyIfDiff(ctxInfoDefault, defaultValue);
		ctxInfoDefault = defaultValue;
	}

	public void discard() {
	}

	/**
	 * Goes through the setters so the copy applies the same normalization and dirty tracking.
	 */
	public void copyTo(ContextInfo copy) {
		copy.setName(getName());
		copy.setType(getType());
		copy.setDefaultValue(getDefaultValue());
	}

	/**
	 * Unset fields print as "null".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("ContextObject (");
		buf.append(ctxInfoName)
			.append("): ")
			.append(ctxInfoType);
		return buf.toString();
	}

	/**
	 * Returns the DataMap that owns this context object.
	 *
	 * @return the DataMap that owns this context object.
	 */
	@DoNotSave
	public DataMap getOwner() {
		// Assumes the owner is a DataMap; any other owner type throws ClassCastException.
		return (DataMap) owner;
	}
}
