package com.mellano.aif.datamodel.postmapping;

/**
 * Snap Object for the SubQueryMethod
 * </P>
 */

public class SnapSubQueryMethod extends SnapQueryMethod {

	private static final long serialVersionUID = 8909190245900731898L;
	/**
	 * All four are null until set and are stored as given; nothing here checks them against each
	 * other or against superClass.
	 */
	private String superClass;
	private String superRelAtr;
	private String superJoinAtr;
	private String subJoinAtr;



	/** Get Super Class */
	public String getSuperClass() {
		return superClass;
	}


	/** Set Super Class */
	public void setSuperClass(String value) {
		superClass = value;
	}

	/** Get Super Class Relationship Atr */
	public String getSuperRelAtr() {
		return superRelAtr;
	}


	/** Set Super Class Relationship Atr */
	public void setSuperRelAtr(String value) {
		superRelAtr = value;
	}

	/** Get Super Class Join Atr */
	public String getSuperJoinAtr() {
		return superJoinAtr;
	}


	/** Set Super Class Join Atr */
	public void setSuperJoinAtr(String value) {
		superJoinAtr = value;
	}

	/** Get Sub Class Join Atr */
	public String getSubJoinAtr() {
		return subJoinAtr;
	}


	/** Set Sub Class Join Atr */
	public void setSubJoinAtr(String value) {
		subJoinAtr = value;
	}

} // end SnapSubQueryMethod class
