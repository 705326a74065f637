/*
 * Maps a ContainerType to a new connector on each call; WebLogic and WebSphere get their own
 * subclasses, while GENERIC gets a connector whose executeAction runs the action directly.
 */
package com.mellano.aif.j2ee;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

/**
 * @see com.mellano.aif.j2ee.ContainerType
 */
public class J2eeConnectorFactory
{
    /**
     * Returns the J2ee Connector initialized via the given ContainerType.
     */
    public static AbstractJ2eeConnector getJ2eeConnector(ContainerType containerType)
    {
        // A null containerType throws NullPointerException here, before reaching default.
        switch (containerType)
        {
             case WebLogic:
                return new WlsJ2eeConnector();
             case WebSphere:
                return new WsJ2eeConnector();
             case GENERIC:
                return new GenericJ2eeConnector();
             // Reached only by a ContainerType constant with no case above.
             default:
                throw new CoreRuntimeException(LStr.make("expInvalidContainerType", containerType));
        }
    }
}
