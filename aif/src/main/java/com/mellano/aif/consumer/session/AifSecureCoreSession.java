package com.mellano.aif.consumer.session;

import mellano.core.CoreSession;

import javax.security.auth.Subject;

/**
 * A CoreSession which contains
 * authenticated subject attribute  
 * 
 * @see Subject
 */
public interface AifSecureCoreSession extends CoreSession
{
	/**
	 * Retrieve the {@link Subject} that represnts the authenticated user and her privileges.
	 * Implemented by all sub-classes.
	 */
	public Subject getSubject();
	
}
