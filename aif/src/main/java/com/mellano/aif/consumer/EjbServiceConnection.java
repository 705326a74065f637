package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.j2ee.AbstractJ2eeConnector;
import com.mellano.aif.j2ee.ContainerType;
import com.mellano.aif.j2ee.J2eeConnectorFactory;
import com.mellano.aif.j2ee.JAASAwareJ2eeConnector;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.util.ConfigurationSource;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 *
 * EJB specific implementation of the low-level connection.
 *
 */
class EjbServiceConnection extends ConnectionBase {

    /**
     * Logger name.
     */
    private static final String LOGGER_NAME = "com.mellano.aif.consumer.binding.ejb";

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    /**
     * Current resource descriptor.
     */
    private ResourceDesc m_ResourceDesc;

    /**
     * Used to access EJB resource.
     */
    private AbstractJ2eeConnector m_EjbAdapter;

    /**
     * Current resource name.
     */
    private String m_ResourceName;

    /**
     * map to cache EJB Home reference in one client session.
     */
    private HashMap m_EjbHomeObjectMap;

    /**
     * EJB home class name.
     */
    private String m_EjbHomeClassName;

    /**
     * EJB Home JNDI Id.
     */
    private String m_EJBHomeJNDI;

    /**
     * versioning type.
     */
    private VersioningType m_VersionType;

    /**
     * Creates EJB specific implementation of the low-level connection.
     *
     * @param resName the name of connectivity resource.
     */
    EjbServiceConnection(final String resName) {
        // The constructor fails at once when no EJB resource is configured under this name, so a
        // connection never exists without a descriptor.
        m_ResourceName = resName;

        m_ResourceDesc = ConsumerUtil.getResourceDesc(m_ResourceName, BindingType.EJB);
        if (m_ResourceDesc == null) {
            throw new CoreRuntimeException(
                LStr.make("expConfigConnRequired", m_ResourceName));
        }

        // A fallback resource keeps the GENERIC connector and leaves the configured home class and
        // JNDI name null, so getEjbHomeObject always uses the names the caller passes.
        ContainerType containerType = ContainerType.GENERIC;
        if (m_ResourceDesc.isFallBackResource()) {
            m_VersionType = Enum.valueOf(VersioningType.class,
                "Default");
        } else {
            containerType =
                ContainerType.parseContainerType(m_ResourceDesc.getResourceNode()
                    .getString("ContainerType", ""));
            m_EjbHomeClassName = m_ResourceDesc.getResourceNode().getString(
                "HomeClass", "");
            m_EJBHomeJNDI = m_ResourceDesc.getResourceNode().getString(
                "JndiHome",
                "");
            String s = m_ResourceDesc.getResourceNode().getString(
                "VersioningType",
                "Default");
            // Enum.valueOf matches the configured text exactly, case included; any other value
            // throws IllegalArgumentException from this constructor.
            m_VersionType = Enum.valueOf(VersioningType.class, s);
        }

        m_EjbAdapter = J2eeConnectorFactory.getJ2eeConnector(containerType);
        // The home cache belongs to this connection instance and is keyed by the resolved JNDI
        // name only.
        m_EjbHomeObjectMap = new HashMap();
    }

    /**
     * Closes this EJB level connection.
     *
     * aif application developers should not use this method directly.
     * use com.mellano.aif.consumer.ServiceContext.ContextRef.returnConnectionToPool instead.
     */
    @Override
    public void close() {
        // nothing to do...
    }

    /**
     * Creates EJB Home object reference by JNDI name.
     *
     * aif application developers should not use this method directly.
     * use com.mellano.aif.consumer.ServiceContext.ContextRef.createHomeObject instead.
     *
     *
     * @param session the client core session.
     * @param subject the authenticated subject.
     * @param homeLookupJndiName home JNDI name.
     * @param homeClassName home class name.
     * @return the EJB Home object.
     */
    private Object createEjbHomeObject(final CoreSession session, final Subject subject,
        final String homeLookupJndiName, final String homeClassName) {
        Object oret = null;
        try {
            // Every Throwable, Errors included, is turned into the "expEjbHome" target error,
            // tagged with the JNDI name.
            oret = getEjbAdapter().createEjbHomeObject(session, subject, getProviderUrl(),
                homeLookupJndiName, homeClassName);
        } catch (final Throwable t) {
            throw ServiceContext.mapTargetError("expEjbHome",
                new String[]{homeLookupJndiName},
                t);
        }

        return oret;
    }

    /**
     * Creates or reused existing EJB Home object reference.
     *
     * @param session the client core session.
     * @param subject authenticated subject.
     * @param homeJndiName the JNDI name to lookup.
     * @param homeClassName Home class name.
     * @param remoteClassName remote class name.
     * @param createNew if true - forces creation of new object instance.
     * @return the new or existing EJB Home obj.
     */
    Object getEjbHomeObject(final CoreSession session, final Subject subject,
        final String homeJndiName,
        final String homeClassName, final String remoteClassName, final boolean createNew) {
        return getEjbHomeObject(session, subject, homeJndiName, homeClassName,
            remoteClassName, createNew, null);
    }

    /**
     * Creates or reused existing EJB Home object reference.
     *
     * @param session the client core session.
     * @param subject authenticated subject.
     * @param homeJndiName the JNDI name to lookup.
     * @param homeClassName Home class name.
     * @param remoteClassName remote class name.
     * @param createNew if true - forces creation of new object instance.
     * @param oper operation definition.
     * @return the new or existing EJB Home obj.
     */
    synchronized Object getEjbHomeObject(final CoreSession session, final Subject subject,
        final String homeJndiName,
        final String homeClassName, final String remoteClassName,
        final boolean createNew, final Operation oper) {
        // Configured values take precedence over the caller's arguments; an empty configured
        // string counts as not configured.
        String resolvedJndiName = null, resolvedHomeClass = null;
        final String configHomeJndiName = getConfigEjbHomeJndiName();
        if (configHomeJndiName != null && configHomeJndiName.length() > 0) {
            resolvedJndiName = configHomeJndiName;
        } else {
            resolvedJndiName = homeJndiName;
        }

        final String configHomeClassName = getConfigEjbHomeClassName();
        if (configHomeClassName != null && configHomeClassName.length() > 0) {
            resolvedHomeClass = configHomeClassName;
        } else if (homeClassName != null && homeClassName.length() != 0) {
            resolvedHomeClass = homeClassName;
        } else {
            // With no home class from either source, the remote class name plus "Home" is used,
            // e.g. "Account" becomes "AccountHome".
            resolvedHomeClass = remoteClassName + "Home";
        }

        // if versions are used - supply version before HOME or remote class
        // search for connections based on versioned content
        if (oper != null && oper.isVersioned()) {
            // Versioned identifiers are used only with the non-generic API; the generic API keeps
            // the plain names.
            if (!useGenericApi()) {
                resolvedJndiName = VersioningHelper.getVersionedIdentifier(
                    oper, resolvedJndiName);
                resolvedHomeClass = VersioningHelper.getVersionedIdentifier(
                    oper, resolvedHomeClass);
            }
        }

        Object ejbObj = null;

        // This check runs after versioning, so the versioned names are the ones checked.
        if (resolvedJndiName == null || resolvedJndiName.length() == 0
            || resolvedHomeClass == null || resolvedHomeClass.length() == 0) {
            throw new CoreRuntimeException(
                LStr.make("expEjbEmptyValue", m_ResourceName, resolvedJndiName, resolvedHomeClass));
        }

        // createNew skips the cache for both reading and writing, so a forced lookup never
        // replaces the cached home.
        if (!createNew) {
            // Two calls with the same JNDI name but different home classes get the same cached
            // object.
            ejbObj = m_EjbHomeObjectMap.get(resolvedJndiName);
        }

        if (ejbObj == null) {
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG,
                    LStr.make("msgCreatingHomeEjbObj", m_ResourceName, resolvedHomeClass));
            }
            ejbObj = createEjbHomeObject(session, subject, resolvedJndiName, resolvedHomeClass);
            if (!createNew) {
                m_EjbHomeObjectMap.put(resolvedJndiName, ejbObj);
            }
        } else {
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG,
                    LStr.make("msgReusingHomeEjbObj", m_ResourceName, resolvedHomeClass));
            }
        }
        return ejbObj;
    }

    /**
     * Creates EJB instance.
     *
     * @param session client core session.
     * @param subject authenticated subject.
     * @param ejbHomeObj EJB Home object.
     * @param remoteClassName remote class name.
     * @param createMethodName create method name.
     * @param params create method params.
     * @param paramTypes create method param types.
     * @param bLocal creating local EJB.
     * @return EJB instance.
     */
    Object createEjbObject(final CoreSession session, final Subject subject, final Object ejbHomeObj,
        final String remoteClassName, final String createMethodName, final Object[] params,
        final Class[] paramTypes, final boolean bLocal) {
        Object oret = null;
        try {
            if (bLocal) {
                oret = getEjbAdapter().createEjbLocalObject(session, subject, ejbHomeObj,
                    remoteClassName, createMethodName, params, paramTypes);
            } else {
                oret = getEjbAdapter().createEjbObject(session, subject, ejbHomeObj,
                    remoteClassName,
                    createMethodName, params, paramTypes);
            }
        } catch (final Throwable t) {
            throw ServiceContext.mapTargetError("expEjbObject",
                new String[]{remoteClassName, t.getClass().getName()},
                t);
        }

        return oret;
    }

    /**
     * Runs EJB method.
     *
     * @param session client core session.
     * @param subject authenticated subject.
     * @param ejbObj EJB instance.
     * @param methodName method name to run.
     * @param params EJB method params.
     * @param paramTypes EJB method param types.
     * @param oper operation definition.
     * @return result returned by this method.
     * @throws Exception in case this method internally throws exception.
     */
    Object runEjbAs(final CoreSession session, final Subject subject, final Object ejbObj,
        final String methodName, Object[] params, Class[] paramTypes, final Operation oper)
        throws Exception {
        // An empty parameter array is treated the same as null, so a method with no arguments is
        // looked up and called in one form.
        Object[] runAsParams = params;
        Class[] runAsParamTypes = paramTypes;
        if (params == null || params.length == 0) {
            runAsParams = null;
            runAsParamTypes = null;
        }
        // This is counted before the method lookup, so calls whose lookup fails are counted too.
        PerfStatsData.incEjbOpCount();
        final Method meth = ConsumerUtil.findMethod(
            ejbObj.getClass(),
            methodName,
            runAsParams, runAsParamTypes, oper);

        return getEjbAdapter().runEjbAs(null, subject, ejbObj, meth, runAsParams);
    }

    /**
     * Determines whether Generic EJB invoke API should be used.
     * With the default versioning type the global configuration decides.
     *
     * @return true in case generic EJB invocation method has to be used.
     */
    boolean useGenericApi() {
        boolean res = false;
        final VersioningType vType = getVersioningType();
        // Only Default defers to the global setting; otherwise only Generic gives true.
        if (vType == VersioningType.Default) {
            res = ConfigurationSource.getInstance().isPreferGenericEjb();
        } else {
            res = (vType == VersioningType.Generic) ? true : false;
        }
        return res;
    }

    /** returns configured EJB Home Jndi name.
     *  @return EJB Home Jndi name.
     */
    private String getConfigEjbHomeJndiName() {
        return m_EJBHomeJNDI;
    }

    /** returns configured EJB Home class name.
     *  @return EJB Home class name.
     */
    private String getConfigEjbHomeClassName() {
        return m_EjbHomeClassName;
    }

    /** returns provider URl property (e.g. jnp://localhost:1099).
     *  @return provider URL property.
     */
    private String getProviderUrl() {
        return m_ResourceDesc.getProviderUrl();
    }

    /** returns EJB Adapter bound to this resource.
     *  @return EJB adapter.
     */
    private AbstractJ2eeConnector getEjbAdapter() {
        return m_EjbAdapter;
    }

    /**
     * returns the version type of the binding.
     * @return version type of the binding.
     */
    private VersioningType getVersioningType() {
        return m_VersionType;
    }

    /**
     * Returns null for fallback resources and for connectors that are not JAAS-aware; callers then
     * proceed with no subject.
     */
    protected LoginContext getLoginContext(final CoreSession session, final String userName, final String password) {
        final AbstractJ2eeConnector j2eeCnnector = getEjbAdapter();
        if (m_ResourceDesc.isFallBackResource()) {
            return null;
        }

        if (!(j2eeCnnector instanceof JAASAwareJ2eeConnector)) {
            return null;
        }

        return getLoginContext(session, m_ResourceDesc, m_ResourceName,
            (JAASAwareJ2eeConnector)j2eeCnnector, userName, password);

    }

}
