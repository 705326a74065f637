/*
 * A checked exception carrying two strings, the version that was encountered and the version that
 * is supported. Both are fixed at construction and read through getters.
 */
package com.mellano.aif.repository;

import mellano.core.CoreException;

public class UnsupportedVersionException extends CoreException
{
	private String m_EncounteredVersion = "";
	private String m_SupportedVersion = "";
	private static final long serialVersionUID = 1L;

	public String getEncounteredVersion()
	{
		return m_EncounteredVersion;
	}

	public String getSupportedVersion()
	{
		return m_SupportedVersion;
	}
	
	/**
	 * No message is passed to the superclass; callers read the two version strings through the
	 * getters instead.
	 */
	public UnsupportedVersionException(String encounteredVersion, String supportedVersion){
		m_EncounteredVersion = encounteredVersion;
		m_SupportedVersion = supportedVersion;
	}
}
