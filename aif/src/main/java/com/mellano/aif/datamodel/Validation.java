/*
 * Expression attribute belonging to a data map, with a copy of its name and expression into
 * another instance, a readable form and an owner accessor.
 */
package com.mellano.aif.datamodel;

public class Validation extends AttributeExpression
	implements DataMapChild {

	/* -----  Constants  -------------------------------------------------------------- */

	private static final long serialVersionUID = -2515584728812604616L;

	public static final Validation [] VALIDATION_ARRAY0 = new Validation [0];

	/* -----  Abstract implementation  ------------------------------------------------ */

	public void discard() {
	}
	/* -----  Implementation  --------------------------------------------------------- */

	public void copyTo(Validation copy) {
		// Only the name and expression are transferred; the target's owner and any other inherited
		// state stay as they were.
		copy.setName(getName());
		copy.setExpr(getExpr());
	} // end of copyTo

	public String toString() {
		StringBuffer buf = new StringBuffer("Validation (");
		buf.append(getName()).append("): ").append(getExpr());
		return buf.toString();
	} // end of toString
	
	/**
	 * @return owner of this validation
	 */
	public @DoNotSave DataMap getOwner() {
		// Casts the inherited owner field, so an owner of another type throws ClassCastException.
		return (DataMap)owner;
	}
}
