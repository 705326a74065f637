package com.acme.calc.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** The home of the calculator's EJB 2.x stateless session bean. */
public interface CalculatorHome extends EJBHome {
    /**
     * The home of a stateless session bean takes no create arguments.
     */
    CalculatorRemote create() throws CreateException, RemoteException;
}
