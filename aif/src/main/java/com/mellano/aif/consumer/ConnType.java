/*
 * Fixed set of six connection types, each pairing a name with an integer, used as a serializable
 * enumeration. Lookups go by case-insensitive name or by integer, and deserialization maps back to
 * the shared instances, so identity comparison works.
 */
package com.mellano.aif.consumer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Operation invocation connection type. holds outbound property which
 * identifies which credentialSet is used for the operation execution.
 *
 */
public final class ConnType implements Serializable
{
    
    public static final ConnType PROXY_USER = new ConnType("ProxyUser", 0);
    public static final ConnType ASM_TICKET = new ConnType("AsmTicket", 1);
    public static final ConnType CREDENTIAL_REPOSITORY = new ConnType("CredentialRepository", 2);
    public static final ConnType PRIVATE = new ConnType("Private", 3);
    public static final ConnType ANONYMOUS = new ConnType("Anonymous", 4);
    public static final ConnType EXTERNAL_USER = new ConnType("ExternalUser", 5);
    
    /**
     * Compile-time copies of the constructor values so they can serve as switch labels in
     * valueOf(int); each must match its instance above.
     */
    public static final int PROXY_USER_ENUM_VAL = 0;
    public static final int ASM_TICKET_ENUM_VAL = 1;
    public static final int CREDENTIAL_REPOSITORY_ENUM_VAL = 2;
    public static final int PRIVATE_ENUM_VAL = 3;
    public static final int ANONYMOUS_ENUM_VAL = 4;
    public static final int EXTERNAL_USER_ENUM_VAL = 5;
    
    private static final long serialVersionUID = 2170997309879726240L;
	private final int m_Value;

	private final String m_Name;

	private static final ConnType[] s_Objects = new ConnType[6];
	/**
	 * Runs after the instance fields above are set, since static initializers run in source order;
	 * each type's index in the table equals its value.
	 */
	static
	{
		init();
	}
    
	private static void init()
	{
		int i = -1;
		s_Objects[++i] = PROXY_USER;
		s_Objects[++i] = ASM_TICKET;
		s_Objects[++i] = CREDENTIAL_REPOSITORY;
		s_Objects[++i] = PRIVATE;
        s_Objects[++i] = ANONYMOUS;
        s_Objects[++i] = EXTERNAL_USER;
	}

	private ConnType(String key, int value)
	{
		m_Value = value;
		m_Name = key;
	}

	@Override
	public String toString()
	{
		return m_Name;
	}

	public static ConnType valueOf(String name)
	{
		int num = s_Objects.length;
		for (int i = 0; i < num; i++)
		{
			// For example, "anonymous" returns ANONYMOUS; equalsIgnoreCase is false for a null
			// name, so null reaches the exception just like an unknown name.
			if (s_Objects[i].m_Name.equalsIgnoreCase(name))
			{
				return s_Objects[i];
			}
		}
		throw new NoSuchElementException("ConnType.valueOf " + name);

	}

	public static ConnType valueOf(int val)
	{
		switch (val)
		{
		case PROXY_USER_ENUM_VAL : 
            return PROXY_USER; 
		case ASM_TICKET_ENUM_VAL : 
            return ASM_TICKET; 
		case CREDENTIAL_REPOSITORY_ENUM_VAL : 
            return CREDENTIAL_REPOSITORY; 
		case PRIVATE_ENUM_VAL : 
            return PRIVATE; 
        case ANONYMOUS_ENUM_VAL : 
            return ANONYMOUS; 
        case EXTERNAL_USER_ENUM_VAL : 
            return EXTERNAL_USER; 
		}
		throw new NoSuchElementException("ConnType.valueOf " + val);

	}


	public static final ConnType[] getObjects()
	{
		// A fresh array is returned so callers cannot overwrite the lookup table.
		ConnType[] retVal = new ConnType[s_Objects.length];
		for (int i = 0; i < s_Objects.length; i++)
		{
			retVal[i] = s_Objects[i];
		}
		return retVal;
	}

	public int getValue()
	{
		return m_Value;
	}

	/**
	 * Swaps the deserialized copy for the shared instance with the same value, keeping one object
	 * per type.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return valueOf(m_Value);
	}

	/**
	 * Prints one line per type, pairing a property-style key built from the name with the name
	 * itself.
	 */
	public static void main(String[] args)
	{
		ConnType[] all = ConnType.getObjects();
		for (int i = 0; i < all.length; ++i)
		{
			System.out.println
                    ( "com.mellano.aif.datamodel.JmsAction_" + all [i].m_Name
                    + " = " + all [i].m_Name);
		}
	}

}
