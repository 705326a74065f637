package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;

/**
 * Abstract class ResourceHandler - provide basic implementation of BindingHandler
 * interface, and introduce <code>initialize(ResourceDesc)</code> method for
 * further initialization.
 */
public abstract class ResourceHandler implements BindingHandler
{
	protected boolean m_bOpen = false;
	protected String  m_strResName = null;

	protected void initialize(ResourceDesc rd) { }

	// Sealed method; throws if the resource is already open.
	final public void open(String strName)
	{
		if(m_bOpen == true)
			throw new CoreRuntimeException(LStr.make(strName + " is already open."));
		m_strResName = strName;
		onOpen();
		m_bOpen = true;
	}
	
	public boolean isOpen() { return m_bOpen; }

   public void onOpen() { }

   /** Framework clients are expected to implement this method.
    * Add more connection parameters (as required) for making the underlying
    *connection.
    * @param session
    * @param hostId Contains fully qualified hostname/IP address
    * @param userName user name
    * @param password password
    * @param domain Domain name to which the username belongs
    */
   public ConnectionBase createServiceConnection(CoreSession session,
											                                                   String hostId,
											                                                   String userName,
												                                                String password,
												                                                String domain)
	{
		// Subclasses that supply connections must override this; the base always throws.
		throw new UnsupportedOperationException("createServiceConnection has no base class implementation.");
	}
		
	public void onClose() { }

   // Sealed method; errors raised by onClose are ignored.
	final public void close()
	{
		// Closing a handler that is not open does nothing.
		if(m_bOpen == false) return;    

		try 
		{ 
			onClose();
		} 
		catch (Throwable th) 
		{ 
		}

		// Reached even when onClose throws, so the handler always ends up closed.
		m_bOpen = false;
	}
	
	final public String getResourceName() { return m_strResName; }
}
