package com.mellano.aif.tools;

import com.mellano.aif.datamodel.Fault;

/**
 * This class contains the needed information about a fault.
 */

public class FaultInfo 
{
	/** Fault name. */
	private String m_strName = "";
	
	/** Exception class name. */
	private String m_strClass = "";
	
	/** Fault description. */
	private String m_strDescription = "";


	/**
	 * Constructor.
	 * @param fault   the fault description.
	 */
	public FaultInfo(Fault fault)
	{
		m_strName = fault.getName();
		// The description is not taken from the fault; it stays empty until setDescription is
		// called.
		m_strClass = fault.getExceptionClassName();
	}

	/**
	 * Set description for fault.
	 * @param description   the fault's description.
	 */
	public void setDescription(String description)
	{
		// A null or blank description keeps the previous value; other values are stored trimmed.
		if (description != null && description.trim().length() > 0)
		{
			m_strDescription = description.trim();
		}
	}
	
	/** Returns fault name. */
	public String getName()
	{
		return m_strName;
	}
	
	/** Returns fault class name. */
	public String getExpClass()
	{
		return m_strClass;
	}

	/** Returns fault description. */
	public String getDescription()
	{
		return m_strDescription;
	}
}
