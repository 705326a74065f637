/* Stand-in for the GlassFish CORBA ORB (org.glassfish.corba:glassfish-corba-orb; not the real product): written from how AIF calls it. */
package com.sun.corba.ee.impl.javax.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

/**
 * The delegate that javax.rmi.PortableRemoteObject (glassfish-corba-omgapi) loads by this name when the system
 * property javax.rmi.CORBA.PortableRemoteObjectClass names none. There is no ORB here: the objects AIF narrows
 * live in this JVM, so narrowing is a type check, and exporting or connecting objects is not supported.
 */
public class PortableRemoteObject implements PortableRemoteObjectDelegate {

    @Override
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        if (narrowFrom == null) {
            return null;
        }
        if (narrowTo == null) {
            throw new ClassCastException("no class to narrow " + narrowFrom + " to");
        }
        if (!narrowTo.isInstance(narrowFrom)) {
            throw new ClassCastException(narrowFrom.getClass().getName() + " cannot be narrowed to " + narrowTo.getName());
        }
        return narrowFrom;
    }

    @Override
    public void exportObject(Remote obj) throws RemoteException {
        throw new RemoteException("the stand-in has no ORB to export " + obj + " to");
    }

    @Override
    public Remote toStub(Remote obj) throws NoSuchObjectException {
        throw new NoSuchObjectException("the stand-in has no ORB: " + obj);
    }

    @Override
    public void unexportObject(Remote obj) throws NoSuchObjectException {
        throw new NoSuchObjectException("the stand-in has no ORB: " + obj);
    }

    @Override
    public void connect(Remote target, Remote source) throws RemoteException {
        throw new RemoteException("the stand-in has no ORB to connect " + target + " to");
    }
}
