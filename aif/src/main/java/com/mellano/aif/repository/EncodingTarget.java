package com.mellano.aif.repository;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * EncodingTarget is an enumeration for indicating the target of encoding.
 * It can be either encoded for runtime where we should exclude all design-time only
 * attributes from the XML/ string, or encoded for design-time where we should include
 * everything
 * 
 */
public final class EncodingTarget implements Serializable
{
	public static final EncodingTarget RUN_TIME = new EncodingTarget("RUN_TIME", 0);
	public static final EncodingTarget DESIGN_TIME = new EncodingTarget("DESIGN_TIME", 1);
	
	/**
	 * These must equal the values passed to the constructors above. As compile-time constants they
	 * can be used as switch labels in valueOf(int).
	 */
	public static final int RUN_TIME_ENUM_VAL = 0;
	public static final int DESIGN_TIME_ENUM_VAL = 1;
	
	static final long serialVersionUID = 1;
	private final int m_Value;
	
	private final LocalizableString m_Name;
	private final String m_Key;

	/**
	 * Static initializers run in source order, so this must stay above the static block. That way
	 * both constants exist and the array is allocated before init() fills it. Its length must
	 * equal the number of constants.
	 */
	private static final EncodingTarget[] s_Objects = new EncodingTarget[2];
	

	static
	{
		init();
	}

	private static void init()
	{
		int i = -1;
		s_Objects[++i] = RUN_TIME;
		s_Objects[++i] = DESIGN_TIME;
	}

	private EncodingTarget(String key, int value)
	{
		m_Value = value;
		m_Key = key;
		// The display name is looked up under "enum" plus the key, e.g. "enumRUN_TIME".
		m_Name = LStr.make("enum" + m_Key);
	}

	
	public String toString()
	{
		return m_Name.toString();
	}

	public String getKey()
	{
		return m_Key;
	}

	/**
	* Get the enum as a string based on a locale.
	* Use this method if you want the enum's display string or you can support multiple locales.
	* @param l the locale that will be used.
	* @return the enum name in the specified locale.
	*/
	public String toString(Locale l 	)
	{
		return m_Name.toString(l);
	}

	
	/**
	 * Returns the enum element based on its String value.
	 * The search is done with locale set to Locale.getDefault().
	 * @throws NoSuchElementException if the string is not valid.
	 */
	public static EncodingTarget valueOf(String s)
	{
		return valueOf(s, Locale.getDefault());
	}

	/**
	 * Returns the enum element based on its String value.
	 * @param s the enum name to search.
	 * @param l the locale that will be used in the search.
	 * @throws NoSuchElementException if the string is not valid.
	 */
	public static EncodingTarget valueOf(String s, Locale l)
	{
		// This matches the localized display name, not the key, so a string may match under one
		// locale and fail under another. valueOfKey gives a locale-independent lookup.
		for (int i = 0, num = s_Objects.length; i < num; i++)
		{
			if (s_Objects[i].toString(l).equals(s))
				return s_Objects[i];
		}
		throw new NoSuchElementException("EncodingTarget.valueOf " + s);
	}	


	public  static EncodingTarget valueOf(int val)
	{
		switch (val)
		{
			case RUN_TIME_ENUM_VAL:
				return RUN_TIME;
			case DESIGN_TIME_ENUM_VAL:
				return DESIGN_TIME;
			default:
				throw new NoSuchElementException("EncodingTarget.valueOf " + val);
		}
	}
	
	
	/**
	 * Returns the enum element based on the Enum KEY.
	 * @param s the enum KEY to search.
	 * @throws NoSuchElementException if the string is not valid.
	 * @see #getKey
	 */
	public static EncodingTarget valueOfKey(String s)
	{
		for (int i = 0, num = s_Objects.length; i < num; i++)
		{
			if (s_Objects[i].m_Key.equals(s))
				return s_Objects[i];
		}
		throw new NoSuchElementException("EncodingTarget.valueOf " + s);
	}

	/**
	 * Get an array of all enumeration objects.
	 */
	public static EncodingTarget[] getObjects()
	{
		// A copy is returned so callers cannot replace entries in the shared table.
		EncodingTarget [] retVal = new EncodingTarget[s_Objects.length];
		for (int i = 0; i < s_Objects.length; i++)
			retVal[i] = s_Objects[i];
		return retVal;
	}
	
	public int getValue(){
		return m_Value;
	}

	/**
	 * Required to preserve the self-values in serialization.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// This maps a deserialized copy back to the shared instance, so == comparisons keep
		// working.
		return valueOf(m_Value);
	}

	public static void main(String[] args)
	{
		EncodingTarget[] all = EncodingTarget.getObjects();

		for (int i = 0; i < all.length; i++)
			System.out.println("enum" + all[i].m_Key + " = " + all[i].m_Key);
	}
}
