package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.session.AifSecureCoreSession;
import com.mellano.aif.datamodel.BindingType;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/** Represents EJB invocation utility associated with the specific resource.
 *
 *
 */
public final class EjbUtil {
    /** Current resource name.                       */
    private String m_ResourceName;

    /** Current resource descriptor.                 */
    private ResourceDesc m_ResourceDesc;

    /** user name to logon to EJB Server.            */
    private String m_UserName;

    /** password to logon to EJB Server.             */
    private String m_Password;

    /** login context for JAAS subject to logon to EJB Server. */
    private LoginContext m_LoginContext;

    /** core session associated with this utility.   */
    private CoreSession m_Session;

    /**
     * constructor.
     *
     * @param session core session.
     * @param resourceName resource name.
     */
    public EjbUtil(final CoreSession session, final String resourceName) {
        m_ResourceName = resourceName;
        m_Session = session;

        m_ResourceDesc =
            ConsumerUtil.getResourceDesc(m_ResourceName, BindingType.EJB);
        if (m_ResourceDesc == null) {
            throw new CoreRuntimeException(
                LStr.make("expConfigConnRequired", m_ResourceName));
        }

        // This constructor takes credentials from the resource configuration; the alternate one
        // uses the explicit values.
        m_UserName = m_ResourceDesc.getUserName();
        m_Password = m_ResourceDesc.getPassword();

        PerfStatsData.printStats();
    }

    /**
     * alternate constructor.
     *
     * @param session the core session.
     * @param resourceName the resource name.
     * @param userName the user name.
     * @param password the password.
     */
    public EjbUtil(final CoreSession session, final String resourceName,
        final String userName, final String password) {
        m_ResourceName = resourceName;
        m_Session = session;

        m_ResourceDesc =
            ConsumerUtil.getResourceDesc(m_ResourceName, BindingType.EJB);
        if (m_ResourceDesc == null) {
            throw new CoreRuntimeException(
                LStr.make("expConfigConnRequired", m_ResourceName));
        }

        m_UserName = userName;
        m_Password = password;
    }

    /**
     * Creates EJB Home object.
     *
     * @param jndiHomeLookupName Home jndi name to lookup.
     * @param homeClassName Home class name.
     * @return the newly created EJB Home object.
     */
    public synchronized Object createHomeObject(
        final String jndiHomeLookupName, final String homeClassName) {
        Object retHomeObj = null;
        ConnectionError err = null;
        EjbServiceConnection ejbConn = null;
        try {
            // A pooled connection is borrowed for each call and handed back in the finally block,
            // whether the call succeeds or fails.
            ejbConn = (EjbServiceConnection) m_ResourceDesc.
                getConnectionFromPool(m_Session);
            Subject subject = null;
            // The session's own subject takes precedence; the stored login context is used only
            // when the session has none.
            if (m_Session instanceof AifSecureCoreSession) {
                subject = ((AifSecureCoreSession)
                    m_Session).getSubject();
            }
            if (subject == null) {
                // The login context is created at most once per instance and reused. A null result
                // leaves the field null, so the next call tries again.
                if (m_LoginContext == null) {
                    m_LoginContext =
                    ejbConn.getLoginContext(m_Session, m_UserName, m_Password);
                }
                if (m_LoginContext != null) {
                    subject = m_LoginContext.getSubject();
                }
            }
            // createNew is true here, so each call does a fresh lookup and the result is not
            // cached on the connection.
            retHomeObj = ejbConn.getEjbHomeObject(m_Session, subject,
                jndiHomeLookupName, homeClassName, null, true);
        } catch (final Exception e) {
            // Error reports name the explicit user when it is not empty, and the configured user
            // otherwise.
            String usr = null;
            if (m_UserName != null && m_UserName.length() > 0) {
                usr = m_UserName;
            } else {
                usr = m_ResourceDesc.getUserName();
            }
            err = ServiceContext.mapToConnectionError(m_ResourceName,
                m_ResourceDesc.getProviderUrl(), usr, e);
            throw err;
        } finally {
            // Both flags are true only when a mapped error was thrown. Errors are not caught
            // above, so they return the connection with both flags false.
            m_ResourceDesc.returnConnectionToPool(ejbConn, err != null, err != null);
        }
        return retHomeObj;
    }

    /**
     * Creates remote EJB instance.
     *
     * @param remoteClassName remote class name.
     * @param jndiHomeLookupName JNDI Home name to lookup.
     * @param homeClassName Home class name.
     * @return newly created EJB instance.
     */
    public Object createEjbObject(final String remoteClassName, final String jndiHomeLookupName,
        final String homeClassName) {
        return createEjb(null, remoteClassName, jndiHomeLookupName, homeClassName, false);
    }

    /**
     * Creates local EJB instance.
     *
     * @param localClassName local class name.
     * @param jndiHomeLookupName JNDI Home name to lookup.
     * @param homeClassName Home class name.
     * @return newly created EJB instance.
     */
    public Object createLocalEjbObject(final String localClassName, final String jndiHomeLookupName,
        final String homeClassName) {
        return createEjb(null, localClassName, jndiHomeLookupName, homeClassName, true);
    }

    /**
     * creates an new instance of EJB class.
     * @param conn connection object.
     * @param ejbClassName EJB class Name.
     * @param jndiHomeLookupName JNDI Name.
     * @param homeClassName home class name.
     * @param local boolean param.
     * @return newly created EJB instance.
     */
    public synchronized Object createEjb(final ConnectionBase conn, final String ejbClassName,
        final String jndiHomeLookupName, final String homeClassName, final boolean local) {
        Object retEjbObj = null;
        ConnectionError err = null;
        boolean closeConn = false;
        EjbServiceConnection ejbConn = null;

        try {
            // Only a connection borrowed here is returned to the pool; a connection the caller
            // passes in stays the caller's to return.
            if (conn == null) {
                closeConn = true;
                ejbConn = (EjbServiceConnection)
                    m_ResourceDesc.getConnectionFromPool(m_Session);
            } else if (conn instanceof EjbServiceConnection) {
                ejbConn = (EjbServiceConnection)conn;
            } else {
                throw new ConnectionError("expEJBConn",
                    new String[]{jndiHomeLookupName, conn.getClass().getName(),
                        EjbServiceConnection.class.getName()});
            }
            Subject subject = null;
            if (m_Session instanceof AifSecureCoreSession) {
                subject = ((AifSecureCoreSession)
                    m_Session).getSubject();
            }
            if (subject == null) {
                if (m_LoginContext == null) {
                    m_LoginContext =
                        ejbConn.getLoginContext(m_Session, m_UserName, m_Password);
                }
                if (m_LoginContext != null) {
                    subject = m_LoginContext.getSubject();
                }
            }

            // createNew is false here, so the home is cached on the connection under its resolved
            // JNDI name and reused.
            final Object ejbHomeObj = ejbConn.getEjbHomeObject(m_Session, subject,
                jndiHomeLookupName, homeClassName, ejbClassName, false);

            retEjbObj = ejbConn.createEjbObject(m_Session, subject, ejbHomeObj, ejbClassName,
                    null, null, null, local);
        } catch (final Exception e) {
            String usr = null;
            if (m_UserName != null && m_UserName.length() > 0) {
                usr = m_UserName;
            } else {
                usr = m_ResourceDesc.getUserName();
            }
            err = ServiceContext.mapToConnectionError(m_ResourceName,
                m_ResourceDesc.getProviderUrl(), usr, e);
            throw err;
        } finally {
            if (closeConn)  {
                m_ResourceDesc.returnConnectionToPool(ejbConn, err != null, err != null);
            }
        }

        return retEjbObj;
    }

    /**
     * Invokes EJB instance method.
     * @param ejbObject instance pointer.
     * @param methodName method name to invoke.
     * @param params invocation params.
     * @param paramTypes invocation param types.
     * @return the result value of the method.
     * @throws Throwable in case method throws exception.
     */
    public synchronized Object runAs(final Object ejbObject, final String methodName,
        final Object[] params, final Class[] paramTypes) throws Throwable {
        Object oRet = null;

        // Checked before borrowing, so a null instance never takes a connection from the pool.
        if (ejbObject == null) {
            throw new CoreRuntimeException(LStr.make("expNullEjbObject"));
        }

        EjbServiceConnection ejbConn = null;
        Throwable err = null;

        try {
            ejbConn = (EjbServiceConnection) m_ResourceDesc.getConnectionFromPool(m_Session);
            Subject subject = null;
            if (m_Session instanceof AifSecureCoreSession) {
                subject = ((AifSecureCoreSession)
                    m_Session).getSubject();
            }
            if (subject == null) {
                if (m_LoginContext == null) {
                    m_LoginContext =
                    ejbConn.getLoginContext(m_Session, m_UserName, m_Password);
                }
                if (m_LoginContext != null) {
                    subject = m_LoginContext.getSubject();
                }
            }
            oRet = ejbConn.runEjbAs(m_Session, subject, ejbObject, methodName, params, paramTypes, null);
        } catch (final Throwable t) {
            // Every Throwable from the call is mapped. The second pool flag is true only when the
            // mapped error is a ConnectionError.
            err = ServiceContext.mapInnerException(m_ResourceName, t);
            throw err;
        } finally {
            m_ResourceDesc.returnConnectionToPool(ejbConn, err != null,
                err == null ? false : err instanceof ConnectionError);
        }

        return oRet;
    }

    /** disposer. */
    public synchronized void close() {
        // clear out the subject's Principal/Credential sets
        if (m_LoginContext != null) {
            try {
                // The field is cleared only after a successful logout; if logout throws, the old
                // context is kept and reused.
                m_LoginContext.logout();
                m_LoginContext = null;
            } catch (final Exception e) {
                // logout failures are ignored
            }
        }
    }

    /** finalizer. */
    @Override
    protected void finalize() {
        // A login context that was never closed is logged out when the object is collected;
        // calling close again after a successful logout does nothing.
        close();
    }
}
