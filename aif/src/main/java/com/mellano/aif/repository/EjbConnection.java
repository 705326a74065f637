package com.mellano.aif.repository;

import com.mellano.aif.datamodel.Operation;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import javax.ejb.EJBObject;

/**
 * 
 * EjbConnection
 * 
 * Interface class for the remote interface (extends EJBObject)
 * Remote interface for Enterprise JavaBean: EjbConnection
 * 
 */
public interface EjbConnection extends EJBObject
{

	/**
	 * Every remote method must declare RemoteException. Arguments and returned Operation arrays
	 * are passed by value across the remote call.
	 */
	public Operation[] getOperations(
		String key1,
		String key2,
		String query)
		throws RemoteException;

	public Operation[] getOperationByProperties(Properties prop)
		throws RemoteException;

	public ArrayList getOpIdsByInterface(String intfIdExpr)
		throws RemoteException;

}
