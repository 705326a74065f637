package com.mellano.aif.consumer.session;

import mellano.core.GenericCoreSession;

/**
 * An implementation of GenericCoreSession which contains
 *  external user credentials (user name and password)
 */
public class AifExternalUserCoreSession extends GenericCoreSession
{	
	private final String m_Username;
	private final String m_Password;
	
	/**
	 * Constructs a new AifExternalUserCoreSession 
	 * @param username the external user's name
	 * @param password the external user's password
	 */
	public AifExternalUserCoreSession(String username, String password) {
		// The user name goes to the superclass and is also kept in m_Username, which getUsername
		// returns.
		super(username);
		m_Username = username;
		m_Password = password;
	}
	
	/**
	 * return the external user's name.
	 */
	public final String getUsername() {
		return m_Username;
	}
	
	/**
	 * return the external user's password.
	 * @return the password
	 */
	public final String getPassword() {
		return m_Password;
	}
}
