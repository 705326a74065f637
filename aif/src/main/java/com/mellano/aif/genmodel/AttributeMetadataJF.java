package com.mellano.aif.genmodel;

import mellano.jf.workenv.repository.IElementMetaData;
import mellano.jf.workenv.repository.ISimpleType;
import mellano.jf.workenv.repository.impl.ElementDefinitionImpl;

/**
 * <p>
 * Wraps over JF's IElementMetaData instance, for implementing the AttributeMetadata interface.
 * </p>
 */
public class AttributeMetadataJF implements AttributeMetadata
{
	/**
	 * Every accessor delegates to this instance. The wrapper keeps no state of its own.
	 */
	private IElementMetaData m_elementMetaData;
		
	/**
	 * The constructor
	 * @param elementMetaData the JF IElementMetaData
	 */
	public AttributeMetadataJF (IElementMetaData elementMetaData)
	{
		m_elementMetaData = elementMetaData;
	}
	
	/**
	 * @return the wrapped IElementMetaData instance
	 */
	public IElementMetaData getElementMetaData ()
	{
		return m_elementMetaData;
	}
	
	public Object getFixedValue()
	{
		return m_elementMetaData.getFixedValue();
	}

	public Object getDefaultValue()
	{
		return m_elementMetaData.getDefaultValue();
	}
	
	public String getDescription()
	{
		return m_elementMetaData.getDescription();
	}
	
	public String getDisplayName()
	{
		return m_elementMetaData.getDisplayName();
	}
	
	public int getMaxOccurs()
	{
		return m_elementMetaData.getMaxOccurs();
	}
	
	public int getMinOccurs()
	{
		return m_elementMetaData.getMinOccurs();
	}
	
	public String getName()
	{
		return m_elementMetaData.getName();
	}
	
	public ISimpleType getType()
	{
		return m_elementMetaData.getSimpleType();
	}
	
	public boolean isArray()
	{
		return m_elementMetaData.isArray();
	}
	
	public boolean isMandatory()
	{
		return m_elementMetaData.isMandatory();
	}
	
	public String getAnnotation(String annotationKey)
	{
        // Annotations are only reachable through ElementDefinitionImpl. Other metadata yields null
        // for every key, so the "validValues" and "customizationPolicy" annotations have no effect
        // for them.
        if (m_elementMetaData instanceof ElementDefinitionImpl) {
            ElementDefinitionImpl edi = (ElementDefinitionImpl) m_elementMetaData;
    		return edi.getAnnotation(annotationKey);
        }
        return null;
	}
	

	public Object[] getValidValues()
	{
		// Without a simple type there are no valid values, so null is returned rather than an
		// empty array.
		ISimpleType stype = m_elementMetaData.getSimpleType();
		
		if (stype != null)
			return stype.getValidValues ();
		else
			return null;
	}
	
	/**
	 * Returns whether this field must override its corresponding customizable profile field
	 * @return whether this field must override its corresponding customizable profile field
	 */
	public boolean hasMustOverrideCustomizationPolicy ()
	{
		// Only the exact, case-sensitive text "ALWAYS_OVERRIDE" counts. A missing annotation means
		// no override.
		String custPolicyAnnotation = getAnnotation ("customizationPolicy");
		if (custPolicyAnnotation != null  &&
			custPolicyAnnotation.equals ("ALWAYS_OVERRIDE"))
			return true;
		else
			return false;
	}
}
