package com.mellano.aif.genmodel;

import mellano.jf.workenv.repository.ISimpleType;

/**
 * Describes the type of an attribute: occurrence bounds, fixed and default values, annotations and
 * allowed values. getValidValues may return null when not applicable.
 */
public interface AttributeMetadata
{
	/**
	 * The 'fixed' value of the element.
	 * @return the fixed value
	 */
	Object getFixedValue();
	
	/**
     * The default value of the element
	 * @return the default value
	 */
	Object getDefaultValue();
	
	/**
     * The element description
	 * @return the element's description
	 */
	String getDescription();
	
	/**
	 * The element display name
	 * @return the element's display name
	 */
	String getDisplayName();
	
	/**
     * The max occurs value of the element
	 * @return the maxOccurs value
	 */
	int getMaxOccurs();
	
	/**
     * The min occurs value of the element
	 * @return the minOccurs value
	 */
	int getMinOccurs();
	
	/**
     * The element name
	 * @return the element name
	 */
	String getName();
	
	/**
     * Returns the simple type of the element
     * @return the primitive type of the element
	 */
	ISimpleType getType();
	
	/**
     * @return true if this element represents an array
	 */
	boolean isArray();
	
	/**
     * @return true if this element is mandatory
	 */
	boolean isMandatory();
	
	/**
	 * 
	 * @param annotationKey - the annotation key
	 * @return the value of the annotation (for the given annotation key)
	 */
	String getAnnotation(String annotationKey);
	
	
	/**
	 * The valid values of the element, or null if not applicable
	 * @return the valid values of the element
	 */
	Object[] getValidValues();

}
