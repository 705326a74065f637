package com.mellano.aif.j2ee;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * a generic implementation of J2EE container specific connector
 */
public class GenericJ2eeConnector extends AbstractJ2eeConnector
{
    /**
     * @see com.mellano.aif.j2ee.AbstractJ2eeConnector#getContainerType()
     */
    public ContainerType getContainerType()
    {
      return ContainerType.GENERIC;
    }

   /**
    * @see com.mellano.aif.j2ee.AbstractJ2eeConnector#getInitialContextFactoryClassName()
    */
    public String getInitialContextFactoryClassName() {
       // Callers must accept null, since the generic container names no provider-specific initial
       // context factory.
       return null;
    }

    /**
     * Method called by the super class when executing PrivilegedActions when the
     * Subject is set.
     */
    protected Object executeAction(Subject subject, PrivilegedAction action)
    {
       // The subject is not applied; the action runs directly under whatever security context the
       // calling thread already has.
       return action.run();
    }
}
