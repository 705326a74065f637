package com.mellano.aif.genmodel;

import mellano.jf.workenv.repository.IElementMetaData;
import mellano.jf.workenv.repository.IUserFieldsMetaData;

/**
 * <p>
 * 
 * Manages a collection of Attribute Metadata
 * </p>
 * 
 * 
 */
public class AttributeMetadataList {
	
	private IUserFieldsMetaData m_userFieldsMetaData;
	
	public AttributeMetadataList (IUserFieldsMetaData userFieldsMetaData)
	{
		m_userFieldsMetaData = userFieldsMetaData;
	}
	
	/**
	 * Return the AttributeMetadata object by its (extended) name
	 * @param name the attribute's (extended) name
	 * @return the AttributeMetadata object
	 */
	public AttributeMetadata getAttributeMetadata (String name)
	{
		// Each call creates a new wrapper, so repeated lookups return distinct objects. Unknown
		// names give null.
		IElementMetaData elementMetaData = m_userFieldsMetaData.getField (name);
		if (elementMetaData != null)
			return new AttributeMetadataJF (elementMetaData);
		else
			return null;
	}
	
	/**
	 * @return this collection's attribute metadata, as an array of AttributeMetadata objects
	 */
	public AttributeMetadata[] getAttributesMetadata ()
	{
		// A null field array gives null, not an empty array. Wrappers keep the order of the
		// underlying fields.
		IElementMetaData[] elementsMetaData = m_userFieldsMetaData.getFields ();
		if (elementsMetaData != null)
		{
			AttributeMetadata [] attributesMetadata = new AttributeMetadata[elementsMetaData.length];
			for (int i=0; i < elementsMetaData.length; i++)
				attributesMetadata [i] = new AttributeMetadataJF (elementsMetaData [i]);
			return attributesMetadata;
		}
		else
			return null;
	}

	
	/**
	 * Is there an AttributeMetadata object with the given extended name
	 * @param name the attribute's extended name
	 * @return true if such a field exists
	 */
	public boolean hasField (String name) {
	    return m_userFieldsMetaData.hasField (name);
	}
}
