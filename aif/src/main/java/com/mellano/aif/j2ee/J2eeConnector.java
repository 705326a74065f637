package com.mellano.aif.j2ee;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.EJBLocalHome;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Base class for J2EE containers connectors.
 * @deprecated
 */
@Deprecated
public abstract class J2eeConnector  {

    public static final String JNDI_WLS_CONTAINER = "WebLogic";
    public static final String JNDI_WS_CONTAINER = "WebSphere";
    public static final String LOCAL_PROVIDER = "local-provider";
    
    private static final String LOGGER_NAME = "com.mellano.aif.consumer.binding.ejb";

    protected static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    /** The container type */
    protected String m_ContainerType;

    /** The InitialContextFactor class */
    protected String m_InitialContextFactoryClassName;

    /**
     * Not supported any more; always throws UnsupportedOperationException.
     * @param containerType - webshpere or weblogic
     */	
    public static J2eeConnector getJ2eeConnector(String containerType) {
        // This always throws; connectors are obtained only through subclass constructors.
        throw new UnsupportedOperationException("J2eeConnector is deprectaed");
    }

    private static boolean isWeblogic(String type){
        return type.compareToIgnoreCase(JNDI_WLS_CONTAINER) == 0;
    }

    private static boolean isWebSphere(String type){
        return type.compareToIgnoreCase(JNDI_WS_CONTAINER) == 0;
    }

    /**
     * returns if the provides url indicates that neither , webshpere or weblogic are used
     * 
     * @param type
     * @return
     */
    private static boolean isLocal(String type) {
        return type.compareToIgnoreCase(LOCAL_PROVIDER) == 0;
    }

    protected J2eeConnector(String containerType, String factoryName) {
        m_ContainerType = containerType;
        m_InitialContextFactoryClassName = factoryName;
    }

    public String getContainerType() {
        return m_ContainerType;
    }

    public String getInitialContextFactoryClassName() {
        return m_InitialContextFactoryClassName;
    }

    protected abstract Object executeAction(Subject subject, PrivilegedAction action);

    /**
     * runs any object as specific user.
     * 
     * @param subject - the subject should be a valid subject on J2EE environments or null if security was turn off
     * @param action - the action to run
     * @return object value returned from the given action run method.
     */
    public Object doAs(Subject subject, PrivilegedAction action) {
        // A null subject means security is off, so the action runs directly on the calling thread
        // without executeAction.
        if (subject == null) {
            return action.run();
        }
        return executeAction(subject, action);
    }

    /**
     * This class implements the running of the Method on the EJB as PrivilegedAction to assure the called Method
     * can be enabled during performing PrivilegedAction.run().
     * @see java.security.PrivilegedAction
     */
    protected static class ExecuteMethod implements PrivilegedAction {
        Method m_meth;
        Object m_Src;
        Object[] m_Params;
        Exception m_Err;

        /**
         * The class constructor.
         * @param ejbObj The EJB on which this Method should be called.
         * @param meth The created EJB method to run.
         * @param params The list of parameters of the called Method.
         */
        ExecuteMethod(Object ejbObj, Method meth, Object[] params) {
            m_meth = meth;
            m_Src = ejbObj;
            m_Params = params;
            m_Err = null;
        }
        /**
         * From the interface PrivilegedAction.
         * Executes the called EJB Method.
         */
        public Object run() {
            Object ob = null;
            try {
                // The error is reset on each run, so getErr reflects only the latest call.
                // Exceptions thrown by the EJB method reach here wrapped in
                // InvocationTargetException.
                m_Err = null;
                // With no target object, run returns null and stores no error.
                if (m_Src != null) {
                    if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                        LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokingMethodReflected", m_meth, m_Src));
                    }
                    ob = m_meth.invoke(m_Src, m_Params);
                }
            }
            catch (Exception e) {
                m_Err = e;
            }
            return ob;
        }
        /**
         * Returns the Exception that was thrown in case of any error in the EJB Method run process.
         * @return An Exception that was thrown in case of error.
         */
        Exception getErr() {
            return m_Err;
        }
    }

    /**
     * This class implements the creating of the EJB home object as PrivilegedAction to assure the EJB home can be
     * created during performing PrivilegedAction.run(). 
     * The looked up home object is narrowed to the given home class.
     * @see java.security.PrivilegedAction
     */
    protected class GenericCreateEjbHome implements PrivilegedAction {
        String m_strHostUrl, m_JndiHomeName, m_proxyHomeClassName;
        RuntimeException m_Err;

        /**
         * The class constructor.
         * @param hostUrl The URL for login to the EJB environment.
         * @param JndiHomeName The JNDI name of the EJB home.
         * @param proxyHomeClassName The exact type of the EJB home to convert to.
         */
        GenericCreateEjbHome(String hostUrl, String JndiHomeName, String proxyHomeClassName) {
            m_JndiHomeName = JndiHomeName;
            m_proxyHomeClassName = proxyHomeClassName;
            m_strHostUrl = hostUrl;
            m_Err = null;
        }

        /**
         * Implementation of the PrivilegedAction interface.
         * Looks up the EJB home and narrows it to the home class.
         * In case of any error, a runtime exception is thrown.
         */
        public Object run() {
            Object ob = null;
            InitialContext ctx = null;
            try {
                LOGGER.log(LogLevel.DEBUG, 
                		LStr.make("msgCreatingEJBHome", m_InitialContextFactoryClassName, m_strHostUrl == null ? "" : m_strHostUrl, m_JndiHomeName, m_proxyHomeClassName));
                ctx = createInitialContext(m_strHostUrl);
                
                ob = ctx.lookup(m_JndiHomeName);
                Class homeClass = ClassUtil.safeForName(m_proxyHomeClassName);
                // The looked-up stub is narrowed to the home class loaded by name before the
                // caller gets it.
                ob = PortableRemoteObject.narrow(ob, homeClass);
            }
            catch (RuntimeException e) {
                // Unlike the object-creating actions, this action throws its failures instead of
                // storing them. Other throwables are wrapped in CoreRuntimeException.
                throw e;
            }catch (Throwable t) {
                throw new CoreRuntimeException(LStr.make("expCreateEJBHome", new String[]{m_proxyHomeClassName, m_JndiHomeName, m_strHostUrl}), t);    
            }
            finally {
                // The JNDI context is closed on both success and failure. A close failure is only
                // logged at debug, so it never hides the lookup result.
                if (ctx != null) {
                    try {
                        ctx.close();
                    }catch (Throwable t) {
                        LOGGER.log(LogLevel.DEBUG, LStr.make("expCloseInitCtxWithName", m_InitialContextFactoryClassName, m_strHostUrl == null ? "" : m_strHostUrl, m_JndiHomeName), t);
                    }
                }
                ctx = null;                
            }
            return ob;
        }

        /**
         * Returns the error that was thrown during the EJB creation.
         * @return The EJB creation error.
         */
        public RuntimeException getError() {
            return m_Err;
        }

    }

    /**
     * This class implements the creating of the EJB object as PrivilegedAction to assure the EJB object can be
     * created during performing PrivilegedAction.run(). 
     * @see java.security.PrivilegedAction
     */
    protected class GenericCreateEjbObject implements PrivilegedAction {
        Object m_EjbHome;
        String m_ProxyClassName;
        String m_MethodName;
        Object[] m_Params;
        Class[] m_ParamTypes;
        RuntimeException m_Err;

        /**
         * The class constructor.
         * @param ejbHome The EJB home of the EJB we like to create an object for.
         * @param proxyClassName The name of the class to convert the created object to.
         * @param methodName The EJB Method to call for creating the object. Create() will be used if 
         * methodName is <code>null</code>.
         * @param params The parameters of the EJB create method.
         * @param paramTypes The type of the parmeters of the EJB create method.
         */
        GenericCreateEjbObject(Object ejbHome, String proxyClassName, String methodName, Object[] params, Class[] paramTypes) {
            m_EjbHome = ejbHome;
            m_ProxyClassName = proxyClassName;
            m_MethodName = methodName;

            // The parameter types decide which create method is used. With no types, the given
            // params are dropped too, and getMethod with null types finds the no-argument method.
            if (paramTypes == null || paramTypes.length == 0) {
                // no parameter types: the no-argument create method is used
                m_Params = null;
                m_ParamTypes = null;
            }
            else {
                m_Params = params;
                m_ParamTypes = paramTypes;
            }
            m_Err = null;
        }

        /**
         * A PrivilegedAction implementation. The EJB object creation will be done using reflection.
         * The Exception that was thrown in case of any error will be stored in the member m_Err.
         */
        public Object run() {
            Object ob = null;
            try {
            	Method createMethod = m_EjbHome.getClass().getMethod((m_MethodName == null) ? "create" : m_MethodName, m_ParamTypes);
            	if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingEJBObject", m_EjbHome, (m_ProxyClassName == null) ? "" : m_ProxyClassName, (m_MethodName == null) ? "create" : m_MethodName));
                }
                ob = createMethod.invoke(m_EjbHome, m_Params);
                ob = PortableRemoteObject.narrow(ob, ClassUtil.safeForName(m_ProxyClassName));	
            }
            catch (RuntimeException e) {
            	m_Err = e;
                ob = null;
            }
            catch (Throwable t) {
            	m_Err = new CoreRuntimeException(LStr.make("expCreateEJBObject", new String[]{m_ProxyClassName, m_EjbHome.toString()}), t);
                ob = null;
            }
            
            // This guarantees that getError is non-null whenever run returns null. createEjbObject
            // relies on that when it throws the error.
            if (ob == null && m_Err == null) {
                // if the operation succeded but still error was not filled then an error should be thrown.
                m_Err = new RuntimeException("Failed to create EJB object");
            }
        	
            return ob;
        }

        /**
         * Returns the error that was thrown during the EJB creation.
         * @return The EJB creation error.
         */
        public RuntimeException getError() {
            return m_Err;
        }
    }
    
    protected class GenericCreateEjbLocalObject implements PrivilegedAction {
    	Object m_EjbHome;
    	String m_ProxyClassName;
    	String m_MethodName;
        Object[] m_Params;
        Class[] m_ParamTypes;
        RuntimeException m_Err;

        GenericCreateEjbLocalObject(Object ejbHome, String proxyClassName, String methodName, Object[] params, Class[] paramTypes) {
        	m_EjbHome = ejbHome;
        	m_ProxyClassName = proxyClassName;
        	m_MethodName = methodName;
        	
        	if (paramTypes == null || paramTypes.length == 0) {
        		// no parameter types: the no-argument create method is used
        		m_Params = null;
        		m_ParamTypes = null;
        	}
        	else {
        		m_Params = params;
        		m_ParamTypes = paramTypes;
        	}
        	m_Err = null;
        }

        public Object run() {
            Object ob = null;
            try {
            	Method createMethod = m_EjbHome.getClass().getMethod((m_MethodName == null) ? "create" : m_MethodName, m_ParamTypes);
            	// The home is narrowed to its own runtime class and then cast to EJBLocalHome. A
            	// home that is not a local home fails with ClassCastException, which is stored as
            	// the error.
            	EJBLocalHome ejbLocalHome = (EJBLocalHome) PortableRemoteObject.narrow (m_EjbHome, m_EjbHome.getClass());
            	if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingEJBObject", (ejbLocalHome == null) ? "Local Home is null" : ejbLocalHome, (m_ProxyClassName == null) ? "" : m_ProxyClassName, (m_MethodName == null) ? "create" : m_MethodName));
                }
                ob = createMethod.invoke(ejbLocalHome, m_Params);
                ob = PortableRemoteObject.narrow(ob, ClassUtil.safeForName(m_ProxyClassName));	
            }
            catch (RuntimeException e) {
            	// Unlike GenericCreateEjbObject, runtime failures are wrapped here too, so the
            	// error message always names the proxy class and home.
            	m_Err = new CoreRuntimeException(LStr.make("expCreateEJBLocalObject", new String[]{m_ProxyClassName, m_EjbHome.toString()}), e);
                ob = null;
            }
            catch (Throwable t) {
            	m_Err = new CoreRuntimeException(LStr.make("expCreateEJBLocalObject", new String[]{m_ProxyClassName, m_EjbHome.toString()}), t);
                ob = null;
            }
            
            if (ob == null && m_Err == null) {
                // if the operation succeded but still error was not filled then an error should be thrown.
                m_Err = new RuntimeException("Failed to create EJB object");
            }
        	
            return ob;
        }
        
        public RuntimeException getError() {
        	return m_Err;
        }
    }

    /**
     * Creates an EJB object by calling the creation method in the specific home.
     * @param session The current session.
     * @param subject The subject that the EJB will run 'as'.
     * @param ejbHomeObject The EJB home object to create the object in.
     * @param remoteClassName The class name the created object is narrowed to.
     * @param createMethodName The method that will return the new object from the home.
     * @param params The parameters for the createMethodName method.
     * @param paramTypes The types of the parameters of the createMethodName method.
     * @return an object reference to the ejb instance.
     */
    public Object createEjbObject(CoreSession session, Subject subject, Object ejbHomeObject, 
    		String remoteClassName, String createMethodName, Object[] params, Class[] paramTypes) {
    	GenericCreateEjbObject action = new GenericCreateEjbObject(ejbHomeObject, remoteClassName, createMethodName, params, paramTypes);
        Object ob = null;
        
        if (subject == null) {
        	ob = action.run();            
        }
        else {
        	ob = executeAction(subject, action);
        }
        
        // A null result always comes with an error stored by the action, including the generic one
        // set when creation returned null.
        if (ob == null) {
        	throw action.getError();
        }
        
        return ob;
    }

    /**
     * Creates an EJB home object.
     * @param session The current session.
     * @param subject The subject that the EJB home will be created 'as'.
     * @param strHostUrl The URL for login to the EJB environment - eventually used by the InitialContext.
     * @param jndiHomeName The JNDI name of the required EJB home.
     * @param homeClassName The class name of the required home to return.
     * @return The EJB home object.
     */
    public Object createEjbHomeObject(CoreSession session, Subject subject, String strHostUrl, String jndiHomeName, String homeClassName) {
        GenericCreateEjbHome action = new GenericCreateEjbHome(strHostUrl, jndiHomeName, homeClassName);
        Object ob = null;
        
        if (subject == null) {
        	ob = action.run();
        }
        else {
        	ob = executeAction(subject, action);
        }
        
        if (ob == null) {
        	throw action.getError();
        }
        
        return ob;
    }
    
    public Object createEjbLocalObject(CoreSession session, Subject subject, Object ejbHomeObject,
    		String remoteClassName, String createMethodName, Object[] params, Class[] paramTypes) {
    	GenericCreateEjbLocalObject action = new GenericCreateEjbLocalObject(ejbHomeObject, remoteClassName, createMethodName, params, paramTypes);
        Object ob = null;
        
        if (subject == null) {
        	ob = action.run();
        }
        else {
        	ob = executeAction(subject, action);
        }
        
        if (ob == null) {
        	throw action.getError();
        }
        
        return ob;
    }
    
    /**
     * runs the an ejb object method (using the reflection Method object) as a specific user.
     * @param session
     * @param subject - the 'as' user
     * @param ejbObj
     * @param meth - the relevant ejb method to run
     * @param params - the parameters to pass to the method
     * @return 
     */
    public Object runEjbAs(CoreSession session, Subject subject, Object ejbObj, Method meth, Object[] params) throws Exception {
        Exception Err = null;
        Object obj = null;
        ExecuteMethod action = new ExecuteMethod(ejbObj, meth, params);
        try {
            if (subject == null) {
                obj = action.run();
            } else {
                obj = executeAction(subject, action);
            }
        }
        catch (Exception t) {
            Err = t;
        }        
        // An exception from executeAction takes precedence. The action's stored error is used only
        // when the call itself returned normally.
        if (Err == null) {
        	// the action stores its exceptions instead of throwing them,
        	// so take the error from the action.
            Err = action.getErr();
        }        
        if (Err != null) {
            throw Err;
        }        
        return obj;
    }

    /**
     * Creates the initial context for completing all operations in the underlying application server.
     * The type of context eventually used depends on the JNDI provider (i.e. the application server) and 
     * on the supplied properties. Subclasses can add properties through addProprietaryInitialContextProperties.
     * @param providerUrl The URL to login with if applicable. 
     * @return The initial context to the application server of which method was called.
     */
    protected InitialContext createInitialContext(String providerUrl) {
	InitialContext ctx = null;
        try {
            Properties h = new Properties();

            String initialCtxFacName = getInitialContextFactoryClassName();
            // A blank factory name leaves the factory choice to the JNDI environment.
            if (initialCtxFacName != null && initialCtxFacName.trim().length() > 0) {
                h.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactoryClassName());
            }            
            // A blank URL, or LOCAL_PROVIDER in any case and with surrounding spaces, sets no
            // PROVIDER_URL. The InitialContext then takes the provider from its environment
            // defaults.
            if (providerUrl != null && providerUrl.trim().length() > 0 && !providerUrl.trim().equalsIgnoreCase(LOCAL_PROVIDER)) {
                h.put(Context.PROVIDER_URL, providerUrl);
            }
            
            // Subclass properties are added last, so they can replace the factory and URL set
            // above.
            addProprietaryInitialContextProperties(h);

            ctx = new InitialContext(h);
        }
        catch(Throwable t) {
        	// Naming and other checked failures are turned into an unchecked exception for
        	// callers.
        	throw new UndeclaredThrowableException(t);
        }
        
    	return ctx;
    }

    protected void addProprietaryInitialContextProperties(Properties p) {
        // open for extension. 
        // by default nothing here.
        return;
    }
    
    /**
     * gets a JMS connection for the given configuration
     * 
     * @param providerUrl - the url for the initial context
     * @param userName - the username for security purposes
     * @param password - the password for the security purposes
     * @param jndiConFactoryName - the connection factory jndi name
     * @return javax.jms.Connection 
     * @throws UndeclaredThrowableException - wrapping any error that occurs
     */
    public Connection createJmsConnection(String providerUrl, String userName, String password, String jndiConFactoryName) {
        Context ctx = null;
        Connection connection = null;
        try {
            // The JNDI context is closed in every case, but the returned connection stays open and
            // belongs to the caller.
            ctx = createInitialContext(providerUrl);
       	    ConnectionFactory connectionFactory = (ConnectionFactory) ctx.lookup(jndiConFactoryName);
            connection = connectionFactory.createConnection(userName, password);
        }catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if (ctx != null) {
                try {
                    ctx.close();
                }catch (Throwable t) {
                    LOGGER.log(LogLevel.DEBUG, LStr.make("expCloseInitCtxWithName", m_InitialContextFactoryClassName, providerUrl == null ? "" : providerUrl, jndiConFactoryName), t);
                }
            }
        }
        return connection;
    }

    /**
     * gets a JMS QueueConnection for the given configuration
     * 
     * NOTE: the difference from the createJmsConnection is that this method assumes the connecton factory
     * created is for a queue connection.
     * 
     * @param providerUrl the url for the initial context
     * @param userName the username for security purposes
     * @param password the password for the security purposes
     * @param jndiConFactoryName the connection factory jndi name
     * 
     * @return queue connection
     * @throws UndeclaredThrowableException - wrapping any error that occurs
     */
    public QueueConnection createJmsQueueConnection(String providerUrl, String userName, String password, String jndiConFactoryName) {
        Context ctx = null;
        QueueConnection connection = null;
        try {
            ctx = createInitialContext(providerUrl);
       	    QueueConnectionFactory connectionFactory = (QueueConnectionFactory) ctx.lookup(jndiConFactoryName);
            connection = connectionFactory.createQueueConnection(userName, password);
        } catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if (ctx != null) {
                try {
                    ctx.close();
                }catch (Throwable t) {
                }
            }
        }
        return connection;
    }

    /**
     * gets a JMS TopicConnection for the given configuration
     * 
     * NOTE: the difference from the createJmsConnection is that this method assumes the connecton factory
     * created is for a topic connection.
     * 
     * @param providerUrl the url for the initial context
     * @param userName the username for security purposes
     * @param password the password for the security purposes
     * @param jndiConFactoryName the connection factory jndi name
     *  
     * @return topic connection
     * @throws UndeclaredThrowableException - wrapping any error that occurs
     */
    
    public TopicConnection createJmsTopicConnection(String providerUrl, String userName, String password, String jndiConFactoryName) {
        Context ctx = null;
        TopicConnection connection = null;
        try {
            ctx = createInitialContext(providerUrl);
       	    TopicConnectionFactory connectionFactory = (TopicConnectionFactory) ctx.lookup(jndiConFactoryName);
            connection = connectionFactory.createTopicConnection(userName, password);
        } catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if (ctx != null) {
                try {
                    ctx.close();
                }catch (Throwable t1) {
                }
            }
        }
        return connection;
    }
    
    private void connectToDestination(String providerUrl, String userName, String password, String conFactoryJndiName, String destinationJndiName
                                    ,Object[] retVals, boolean queue) {
    	Context ctx = null;
        Connection connection = null;
        try {
            ctx = createInitialContext(providerUrl);
            
        	// The queue flag must match the factory type. A mismatch fails in the cast, and the
        	// failure is wrapped like any other.
        	ConnectionFactory connectionFactory = (ConnectionFactory) ctx.lookup(conFactoryJndiName);

            if (queue) {
              	connection = ((QueueConnectionFactory)connectionFactory).createQueueConnection(userName, password);
            }
            else {
                connection = ((TopicConnectionFactory)connectionFactory).createTopicConnection(userName, password);
            }
            
            Destination destination = null;
            // A blank destination name is not an error; slot 1 is then null.
            if (destinationJndiName != null && destinationJndiName.trim().length() > 0) {
                destination = (Destination) ctx.lookup(destinationJndiName);
            }
            
            // retVals needs at least three slots: 0 is the connection, 1 is the destination or
            // null, 2 is the factory. They are written only after both lookups succeed.
            retVals[0] = connection;
        	retVals[1] = destination;
        	retVals[2] = connectionFactory;
        }catch (Throwable t) {
            // On failure, a connection that was already opened is closed, so the caller never
            // receives half-built results.
            if (connection != null) {
                try {
                    connection.close();
                }catch (Throwable t1) {
                }
            }
            throw new UndeclaredThrowableException(t);
        }
            finally {
                if (ctx != null) {
                    try {
                        ctx.close();
                    }catch (Throwable t1) {
                    }
                }
            }
    }
    
    public void connectToQueue(String providerUrl, String userName, String password, String domain, String jndiConFactoryName, String jmsJndiQueueName
                             , Object[] retVals) {
    	connectToDestination(providerUrl, userName, password, jndiConFactoryName, jmsJndiQueueName, retVals, true);
    }
    
    public void connectToTopic(String providerUrl, String userName, String password, String domain, String jndiConFactoryName, String jmsJndiTopicName
    						 , Object[] retVals) {
    	connectToDestination(providerUrl, userName, password, jndiConFactoryName, jmsJndiTopicName, retVals, false);
    }
    
    /**
     * closes any open cached connections, ..
     */
    public void close(){
    }

    /**
     * get the JAAS login context for the given properties.
     * 
     * @param user - the ejb user
     * @param password - the ejb password
     * @param providerUrl - the url of the j2ee container
     * @throws LoginException 
     */
    public LoginContext getLoginContext(String user, String password, String providerUrl) throws LoginException {
        LoginContext loginContext = null;
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingLoginContext", user, providerUrl));
        }
        LoginContextInfo lci = new LoginContextInfo(user, password, providerUrl, null, null);
        // A cached context was already logged in when it was created, so it is returned without
        // calling login again.
        loginContext = getCachedLoginContext(lci);
        if (loginContext == null) {
            loginContext = createLoginContext(user, password, providerUrl);
            // If login throws, the LoginException propagates and nothing is tied to the cache.
            // Only AifLoginContext instances record their info; other LoginContext types log out
            // normally.
            loginContext.login();
            //set the login context info before returning the login context so that the 
            //login context could return to the cache when the logout method is called.
            setLoginContextInfo(loginContext, lci);
        }
        return loginContext;
    }    
    
    /**
     * get the JAAS login context for the given properties.
     * 
     * @param user - the ejb user
     * @param password - the ejb password
     * @param providerUrl - the url of the j2ee container
     * @param secRealmName - the name of the security realm
     * @throws LoginException 
     */
    public LoginContext getLoginContext(String user, String password, String providerUrl, String secRealmName) throws LoginException {
    	LoginContext loginContext = null;
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingLoginContext", user, providerUrl));
        }
        LoginContextInfo lci = new LoginContextInfo(user, password, providerUrl, secRealmName, null);
        loginContext = getCachedLoginContext(lci);
        if (loginContext == null) {
            loginContext = createLoginContext(user, password, providerUrl, secRealmName);
            loginContext.login();
            //set the login context info before returning the login context so that the 
            //login context could return to the cache when the logout method is called.
            setLoginContextInfo(loginContext, lci);
        }
        return loginContext;
    }
    
    /**
     * get the JAAS login context for the given properties.
     * 
     * @param user - the ejb user
     * @param password - the ejb password
     * @param providerUrl - the url of the j2ee container
     * @param secRealmName - the name of the security realm
     * @param jaasModuleName - the name of the jaas login module name
     * @throws LoginException 
     */
    public LoginContext getLoginContext(String user, String password, String providerUrl, String secRealmName, String jaasModuleName) throws LoginException {
        LoginContext loginContext = null;
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingLoginContextExt", user, providerUrl, secRealmName, jaasModuleName));
        }
        LoginContextInfo lci = new LoginContextInfo(user, password, providerUrl, secRealmName, jaasModuleName);
        loginContext = getCachedLoginContext(lci);
        if (loginContext == null) {
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreateNewLoginContext", lci));
            }
            loginContext = createLoginContext(user, password, providerUrl, secRealmName, jaasModuleName);
            loginContext.login();
            //set the login context info before returning the login context so that the 
            //login context could return to the cache when the logout method is called.
            setLoginContextInfo(loginContext, lci);
        }
        else {
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgGotLoginContextFromCache", lci));
            }
        }
        return loginContext;
    }
    
   /**
     * create a JAAS login context for the given properties.
     * 
     * @param user - the ejb user
     * @param password - the ejb password
     * @param providerUrl - the url of the j2ee container
     * @throws LoginException 
     */
    protected abstract LoginContext createLoginContext(String user, String password, String providerUrl) throws LoginException;
    
    /**
     * create a JAAS login context for the given properties.
     * 
     * @param user - the ejb user
     * @param password - the ejb password
     * @param providerUrl - the url of the j2ee container
     * @param secRealmName - the name of the security realm
     * @throws LoginException 
     */
    protected abstract LoginContext createLoginContext(String user, String password, String providerUrl, String secRealmName) throws LoginException;
    
    /**
     * create a JAAS login context for the given properties.
     * 
     * @param user - the ejb user
     * @param password - the ejb password
     * @param providerUrl - the url of the j2ee container
     * @param secRealmName - the name of the security realm
     * @param jaasModuleName - the name of the jaas login module name
     * @throws LoginException 
     */
    protected abstract LoginContext createLoginContext(String user, String password, String providerUrl, String secRealmName, String jaasModuleName) throws LoginException;
    
    public boolean isQueue(Destination destination) {
        return (destination instanceof Queue);
    }

    /**
     * Recording the info lets logout return the context to the matching cache entry instead of
     * ending the session.
     */
    private static void setLoginContextInfo(LoginContext ctx, LoginContextInfo lci) {
        if (ctx instanceof J2eeConnector.AifLoginContext) {
            ((AifLoginContext) ctx).setLoginContextInfo(lci);
        }
    }

    private LoginContext getCachedLoginContext(LoginContextInfo lci) {
        LifeCycleManager<LoginContextCache> lifeCycleManager = LifeCycleManager.getLifeCycleManager();
        LoginContextCache cache = lifeCycleManager.getInstance(LoginContextCache.class);
        LoginContextCacheEntry cacheEntry = cache.fetchEntry(lci);
        // This never creates an entry. The result is null when no entry exists or when no pooled
        // context is still valid.
        LoginContext ctx = cacheEntry == null ? null : cacheEntry.getLoginContext();
        return ctx;
    }

    /**
     * a simple extension to the LoginContext API that provides API for caching the LoginContext object.
     * 
     * this extension supports setting the LoginContextInfo onto the LoginContext 
     * so that this login context can later be returned to the cache upon logout.
     * 
     */
    protected static class AifLoginContext extends LoginContext {
        
        private LoginContextInfo info = null;
        
        /**
         * This time drives expiry of the pooled context. The key's own creation time only drives
         * purging of the cache entry.
         */
        private final long creationTime = System.currentTimeMillis();
        
        public AifLoginContext(String name, CallbackHandler callbackHandler) throws LoginException {
            super(name, callbackHandler);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void logout() throws LoginException {
            // A context that carries its LoginContextInfo is pooled in the cache instead of being
            // logged out of the server. The real logout happens later through doLogout, when the
            // entry is purged or the context expires. Without info, logout goes straight to the
            // server.
            if (info == null) {
                doLogout();
            }
            else {
                LifeCycleManager<LoginContextCache> lifeCycleManager = LifeCycleManager.getLifeCycleManager();
                LoginContextCache cache = lifeCycleManager.getInstance(LoginContextCache.class);
                // The entry may have been purged since the context was handed out. getCreateEntry
                // creates a fresh one, and it never returns null for non-null info.
                LoginContextCacheEntry cacheEntry = cache.getCreateEntry(info);
                cacheEntry.putLoginContext(this);
            }
        }
        
        /**
         * this method is used internally by the LoginContextCache in order to logout from the j2ee server 
         */
        public void doLogout() throws LoginException {
            super.logout();
        }
        
        public void setLoginContextInfo(LoginContextInfo lci) {
            info = lci;
        }
        
        public LoginContextInfo getLoginContextInfo() {
            return info;
        }
        
        public long getCreationTime() {
            return creationTime;
        }
    }
        
    protected static class LoginContextInfo {
        private final String user; 
        private final String password; 
        private final String providerUrl; 
        private final String secRealmName; 
        private final String jaasModuleName;
        private final long creationTime;
        
        LoginContextInfo(String user, String password, String providerUrl, String secRealmName, String jaasModuleName) {
            this.user = user;
            this.password = password;
            this.providerUrl = providerUrl;
            this.secRealmName = secRealmName;
            this.jaasModuleName = jaasModuleName;
            creationTime = System.currentTimeMillis();
        }
        
        public long getCreationTime() {
            return creationTime;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LoginContextInfo) {
                LoginContextInfo lci = (LoginContextInfo)obj;
                // Fields are compared null-safely, and two nulls count as equal. The password is
                // part of the key, so changed credentials never reuse a cached context.
                // creationTime is left out, so the key built for a new lookup matches the stored
                // key with the same five values.
                return (user == lci.user || (user != null && user.equals(lci.user))) &&
                    (password == lci.password || (password != null && password.equals(lci.password))) && 
                    (providerUrl == lci.providerUrl || (providerUrl != null && providerUrl.equals(lci.providerUrl))) && 
                    (secRealmName == lci.secRealmName || (secRealmName != null && secRealmName.equals(lci.secRealmName))) && 
                    (jaasModuleName == lci.jaasModuleName || (jaasModuleName != null && jaasModuleName.equals(lci.jaasModuleName)));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // This is the sum of the field hashes, with null fields adding 0. It is consistent
            // with equals because it uses the same five fields and ignores creationTime.
            int hashCode = providerUrl == null ? 0 : providerUrl.hashCode();
            if (user != null) {
                hashCode += user.hashCode();
            }
            if (password != null) {
                hashCode += password.hashCode();
            }
            if (secRealmName != null) {
                hashCode += secRealmName.hashCode();
            }
            if (jaasModuleName != null) {
                hashCode += jaasModuleName.hashCode();
            }
            return hashCode;
        }
        
        @Override
        public String toString() {
            // the password is masked since this text is written to the log
            return "LoginContextInfo(user=" + user + 
                ",password=" + (password == null ? null : "****") + 
                ",providerUrl=" + providerUrl + 
                ",secRealmName=" + secRealmName + 
                ",jaasModuleName=" + jaasModuleName + ")";
        }
    }
    
    /**
     * handles the caching of a login context.
     * 
     * multiple login contexts are cached for the same login context info. this is
     * because there could be multiple sessions that acccess the same backend ejb 
     * under the same security context (i.e. same credentials) and we must take care
     * that these will not block each other.
     */
    protected static class LoginContextCacheEntry {
        private long ttl;
        private ConcurrentLinkedQueue<AifLoginContext> contexts = new ConcurrentLinkedQueue<AifLoginContext>();
        
        public long getTtl() {
            return ttl;
        }
        
        public void setTtl(long ttl) {
            this.ttl = ttl;
        }
        
        public AifLoginContext getLoginContext() {
            AifLoginContext ctx = null;
            // Every context that is taken is removed from the queue, so two callers never get the
            // same context until logout offers it back. Expired contexts met on the way are logged
            // out and dropped. The result is null when the queue holds no context younger than
            // ttl.
            for (ctx = contexts.poll(); ctx != null && !verify(ctx); ctx = contexts.poll()) {
                close(ctx);
            }
            return ctx;
        }
        
        public void putLoginContext(AifLoginContext alc) {
            // A context older than ttl is not queued again.
            if (!verify(alc)) {
              return;
            }
            contexts.offer(alc);
            if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgReturnLoginContextToCache", alc.getLoginContextInfo()));
            }
        }
        
        protected boolean verify(AifLoginContext ctx) {
            long ttlCutOff = System.currentTimeMillis() - ttl;
            // This uses the creation time of the login context itself, not of its LoginContextInfo
            // key. ttl is set by storeEntry; while it is 0, no context passes, because a creation
            // time cannot be later than now.
            boolean res = (ctx.getCreationTime() > ttlCutOff);
            return res;
        }
        
        protected void close(AifLoginContext ctx) {
            if (ctx == null) {
                return;
            }
            try {
                // Logout failures are ignored, so one failing context does not stop a purge or a
                // cleanup.
                ctx.doLogout();
            }
            catch(Throwable th) {
            }
            if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgPurgeLoginContextFromCache", ctx.getLoginContextInfo()));
            }            
        }
        
        protected void clean() {
            // Every queued context is logged out, and then the queue is emptied.
            Iterator<AifLoginContext> it = contexts.iterator();
            while (it.hasNext()) {
                AifLoginContext alc = it.next();
                close(alc);
            }
            contexts.clear();
        }
    }
    
    /**
     * the cache of the login contexts.
     * 
     * while the cache is a process (jvm) scoped, an entry could contain multiple login contexts.
     * this provides the functionality of entries that are unique per k identifiers (session or other), 
     * the unique identifiers must be eventually converted to the form of LoginContextInfo object.
     * each entry in the cache is a LoginContextCacheEntry object.
     */
    protected static class LoginContextCache implements Refreshable {
        public static final String LOGIN_CONTEXT_TTL_PROPERTY = "mellano.aif.login.cache.TTL";
        /**
         * 5 * 60 * 1000 = 300000 ms.
         */
        private static final int DEFAULT_LOGIN_CONTEXT_TTL = 5 * 60 * 1000; //5 minutes

        private Map<LoginContextInfo, LoginContextCacheEntry> loginContextCacheMap;
        private ConcurrentLinkedQueue<LoginContextInfo> keysQ;  
        private Lock cleaningLock; 
        private long cacheMapLastPurgeTime;
        private int TTL;
        
        public LoginContextCache() {
            loginContextCacheMap = new ConcurrentHashMap<LoginContextInfo, LoginContextCacheEntry>();
            keysQ = new ConcurrentLinkedQueue<LoginContextInfo>();
            cleaningLock = new ReentrantLock();
            cacheMapLastPurgeTime = System.currentTimeMillis();
            TTL = determineLoginContextTTL();
        }
        
        protected int determineLoginContextTTL() {
            int ttl = DEFAULT_LOGIN_CONTEXT_TTL;
            String ttlStr = System.getProperty(LOGIN_CONTEXT_TTL_PROPERTY);
            if (ttlStr != null) {
                try {
                    // The value is in milliseconds, because it is compared with
                    // System.currentTimeMillis. It is read once when the cache is built. A value
                    // that does not parse keeps the default.
                    ttl = Integer.parseInt(ttlStr);
                }
                catch(Exception ignored) {
                    // do nothing and use the default.
                }
            }
            return ttl;
        }
        
        /**
         * A null key yields null and creates nothing.
         */
        protected LoginContextCacheEntry getCreateEntry(LoginContextInfo key) {
            if (key == null) {
                return null;
            }
            // Each lookup first runs the throttled purge of expired keys.
            purgeExpired();
            LoginContextCacheEntry entry = loginContextCacheMap.get(key);
            if (entry == null) {
                entry = new LoginContextCacheEntry();
                storeEntry(key, entry);
            }
            return entry;
        }
        
        protected LoginContextCacheEntry fetchEntry(LoginContextInfo key) {
            purgeExpired();
            // A null key finds nothing.
            LoginContextCacheEntry entry = key != null ? loginContextCacheMap.get(key) : null;  
            return entry;
        }
        
        protected void storeEntry(LoginContextInfo key, LoginContextCacheEntry entry) {
            purgeExpired();
            if (key != null) {
                // The key is queued each time it is stored, so purge order follows store order.
                keysQ.offer(key);
                loginContextCacheMap.put(key, entry);
                if (entry != null) {
                    // Every stored entry gets the cache TTL. Without it, the entry's ttl stays 0
                    // and verify rejects every context.
                    entry.setTtl(TTL);
                }
            }
        }
                
        // setting a new configuration purges all cached login contexts
        public void read(CNode aifConfiguration) {
            // Any configuration refresh drops all keys and logs out all pooled contexts, unless a
            // purge is already running on another thread.
            purgeAll();
        }
        
        protected void purgeAll() {
            purge(false);
        }
        
        protected void purgeExpired() {
            purge(true);
        }
        
        @SuppressWarnings("unchecked")
        protected void purge(boolean onlyExpired) {
            long ttlCutOff = System.currentTimeMillis() - TTL; 
            // Expired entries are looked for at most once per TTL. With the default 300000 ms,
            // after a purge at time t every purgeExpired call returns here until t + 300000. A key
            // created just after a purge can therefore survive almost twice the TTL. The
            // constructor sets the last purge time, so nothing is purged during the first TTL.
            if (onlyExpired && cacheMapLastPurgeTime > ttlCutOff) {
                // if we are purging only expired elements 
                // and all were already purged by an immediate call
                // no need to continue
                return; 
            }
            // The lock is tried, not waited for. A thread that finds another one purging returns
            // with nothing removed. This holds for purgeAll as well, so a full purge can return
            // early. unlock is reached only when the lock was acquired.
            boolean isBeingCleaned = cleaningLock.tryLock();
            if (!isBeingCleaned) {
                // if the purging is called by mulitple threads 
                // quit immediately
                return;
            }
            try {
                // Keys leave the queue strictly from the head, so the loop stops at the first key
                // that has not yet expired; an older key queued behind it stays until that head
                // key expires too. Only purge removes from keysQ, and it runs under the cleaning
                // lock, so the poll returns the key just peeked. With onlyExpired false, every
                // queued key is removed.
                for (LoginContextInfo lci = keysQ.peek(); lci != null && (!onlyExpired || lci.getCreationTime() < ttlCutOff); lci = keysQ.peek()) {
                    lci = keysQ.poll();
                    // Removing the entry logs out every context still pooled in it. Contexts that
                    // are lent out at that moment are offered back later through getCreateEntry,
                    // which builds a new entry for them.
                    LoginContextCacheEntry entry = loginContextCacheMap.remove(lci);
                    if (entry != null) {
                        entry.clean();
                    }
                    if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
                        LOGGER.log(LogLevel.DEBUG, LStr.make("msgPurgeLoginContextFromCache", lci));
                    }
                }
            }
            finally {
                cleaningLock.unlock();
            }
            // This is written only by the thread that ran the purge, after the lock is released. A
            // full purge also resets the throttle for purgeExpired.
            cacheMapLastPurgeTime = System.currentTimeMillis();
        }
    }
}
