package com.mellano.aif.repository;

import com.mellano.aif.datamodel.Operation;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * 
 * EjbConnectionBean
 * 
 * Implementation class for the Enterprise Java bean
 * EjbConnection
 * 
 */

public class EjbConnectionBean implements SessionBean
{

	/**
	 * This is assigned only in ejbCreate, so it stays null until the container calls ejbCreate.
	 * Every business method below depends on that call having happened.
	 */
	private OperationStore m_operStore = null;
	private static final long serialVersionUID = 1L;

	public EjbConnectionBean()
	{
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(
	 *    javax.ejb.SessionContext)
	 * 
	 */

	public void setSessionContext(SessionContext ctx) 
	throws EJBException, RemoteException
	  {}

	/**
	 * 
	 * EJB Method: getOperations
	 * 
	 * retrieves Operations fromthe DB through the OperationStore
	 * given criteria
	 * 
	 * @param key1
	 * @param key2
	 * @param query
	 * 
	 * @return Operation[]
	 * 
	 */
	public Operation[] getOperations(
		String key1,
		String key2,
		String query)
	{
		return m_operStore.fetchOpsFromDb(key1, key2, query);
	}

	/**
	 * 
	 * EJB Method: getOperationByProperties
	 * 
	 * retrieves Operations from the DB through the OperationStore
	 * given criteria as a Properties object
	 * 
	 * @param prop
	 * 
	 * @return Operation[]
	 * 
	 */
	public Operation[] getOperationByProperties(Properties prop)
	{
		return m_operStore.queryOperationByProperties(prop);
	}

	/**
	 * 
	 * EJB Method: getOpIdsByInterface
	 * 
	 * retrieves Operation IDs fromthe DB through the OperationStore
	 * given criteria
	 * 
	 * @param intfIdExpr
	 * 
	 * @return ArrayList
	 * 
	 */
	public ArrayList getOpIdsByInterface(String intfIdExpr)
	{
		// The remote interface promises an ArrayList, so the store's result must be an ArrayList
		// at runtime or this cast throws ClassCastException.
		return (ArrayList) m_operStore.queryOpIdsByInterface(intfIdExpr);
	}

	/**
	 * 
	 * ejbCreate
	 * 
	 * Implementation of the create method
	 * 
	 */
	public void ejbCreate()
	{
		// This pairs with EjbConnectionHome.create(). The store is obtained once per bean
		// instance, not once per call.
		m_operStore = OperationStore.get();

	}

	/**
	 * 
	 * ejbRemove
	 * 
	 * Implementation of the ejbRemove method
	 * 
	 */
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * 
	 * ejbActivate
	 * 
	 * Implementation of the ejbActivate method
	 * 
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	/**
	 * 
	 * ejbPassivate
	 * 
	 * Implementation of the ejbPassivate method
	 * 
	 */
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}
}
