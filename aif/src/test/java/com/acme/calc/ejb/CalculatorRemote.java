package com.acme.calc.ejb;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

/** The remote interface of the calculator's EJB 2.x stateless session bean. */
public interface CalculatorRemote extends EJBObject {
    /**
     * Every remote method declares RemoteException, as an EJB 2.x remote interface must.
     */
    int add(int a, int b) throws RemoteException;

    /** The quotient and the remainder, by name. */
    Map<String, Integer> divide(int dividend, int divisor) throws RemoteException;
}
