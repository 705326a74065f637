package com.mellano.aif.genmodel;

import mellano.jf.workenv.repository.BasicType;
import mellano.jf.workenv.repository.ISimpleType;

/**
 * <p>
 * The metadata of an attribute that the attributes definition does not register: only its
 * name is known, and its value is kept as a string, as it is.
 * </p>
 */
public class UnregisteredAttributeMetadata implements AttributeMetadata
{
	/**
	 * One shared type for every unregistered attribute: a plain string whose valid values are
	 * null, so any value is accepted as it is.
	 */
	private static final ISimpleType STRING_TYPE = new ISimpleType()
	{
		public BasicType getBasicType()
		{
			return BasicType.STRING;
		}

		public Object[] getValidValues()
		{
			return null;
		}
	};

	private final String m_name;

	public UnregisteredAttributeMetadata(String name)
	{
		m_name = name;
	}

	public Object getFixedValue()
	{
		return null;
	}

	public Object getDefaultValue()
	{
		return null;
	}

	public String getDescription()
	{
		return null;
	}

	public String getDisplayName()
	{
		return m_name;
	}

	/**
	 * An unregistered attribute is optional and single-valued: it occurs at most once and is never
	 * required.
	 */
	public int getMaxOccurs()
	{
		return 1;
	}

	public int getMinOccurs()
	{
		return 0;
	}

	public String getName()
	{
		return m_name;
	}

	public ISimpleType getType()
	{
		return STRING_TYPE;
	}

	public boolean isArray()
	{
		return false;
	}

	public boolean isMandatory()
	{
		return false;
	}

	public String getAnnotation(String annotationKey)
	{
		return null;
	}

	public Object[] getValidValues()
	{
		return null;
	}
}
