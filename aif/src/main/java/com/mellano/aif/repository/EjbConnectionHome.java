package com.mellano.aif.repository;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * 
 * EjbConnectionHome
 * 
 * EjbConnectionHome defines the methods available for retrieving
 * (or creating) an instance of the bean.
 * 
 */
public interface EjbConnectionHome extends EJBHome 
{
	/**
	 * This is routed to the bean's ejbCreate(), so both must keep the same empty parameter list.
	 */
	public EjbConnection create() throws RemoteException, CreateException;
}
