package com.mellano.aif.consumer;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A structure used to store Application specific information which can be 
 * used during the operation call flow.
 */
public class ApplicationInfo implements Serializable
{
	private static final long serialVersionUID = 261427257809915890L;
	/**
	 * The HashMap is unsynchronized and accepts null keys and values. Stored values must be
	 * Serializable for the whole object to serialize.
	 */
	private HashMap m_Map = new HashMap();
	
	/**
     * Retrieve the object related to the keyName.
     * @param keyName the name of the key.
	 * @return the object stored under the key.
	 */
	public Object get (String keyName)
	{
		// Returns null both for an absent key and for a key stored with a null value.
		return m_Map.get(keyName);
	}

	/**
     * Stores the object under the key.
     * @param keyName the name of the key.
     * @param value the object that is stored in the ApplicationInfo class.
	 */
	public void put (String keyName, Object value)
	{
		m_Map.put(keyName, value);
	}
	
} // end of ApplicationInfo
