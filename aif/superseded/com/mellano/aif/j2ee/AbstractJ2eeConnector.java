package com.mellano.aif.j2ee;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.util.ClassUtil;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedAction;
import java.util.Properties;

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

/**
 * An abstract class that encapsulates the invocation of J2EE APIs.
 * It is extended by container specific classes (See WebLogic specific sub class).
 */
public abstract class AbstractJ2eeConnector
{
    /**
     * The name of Logger to use for logging debug/error messages
     */
    private static final String LOGGER_NAME = "com.mellano.aif.consumer.binding.ejb";

    /** The Logger to use for logging debug/error messages */
    protected static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    /**
     * This is our standard and hence will be used instead of provider specific strings like "t3:" in weblogic
     */
    public static final String LOCAL_PROVIDER = "local-provider";

    /**
     * A class to manage the Priviliged execution of method object.
     */
    protected static class ExecuteMethod implements PrivilegedAction
    {
        /** holds the method to execute */
        Method m_meth;

        /** holds the source the method to execute */
        Object m_Src;

        /** holds the parameters for the method */
        Object [] m_Params;

        /** holds any errors that occurred during executing the method */
        Exception m_Err;

        /**
         * Constructs the <code>ExecuteMethod</code> instance to invokde basecd on the given arguemnts.
         *
         * @param ejbObj -  the ejb object to use.
         * @param meth -  the method of the ejbObj to execute.
         * @param params -  the params passed to the method.
         */
        ExecuteMethod(Object ejbObj, Method meth, Object [] params)
        {
            m_meth   = meth;
            m_Src    = ejbObj;
            m_Params = params;
            m_Err    = null;
        }

        /**
         * Called by the container when doAs(..) method is invoked.
         *
         * @return the results of executing the method if no error occured.
         */
        public Object run()
        {
            Object ob = null;
            try
            {
                // Reset at the start of each run so that an action run twice does not report the
                // previous run's error.
                m_Err = null;
                // With a null target nothing is invoked and no error is recorded, so runEjbAs
                // returns null instead of throwing.
                if (m_Src != null)
                {
                    if(LOGGER.isLoggable(LogLevel.DEBUG)) {
                        LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokingMethodReflected", m_meth, m_Src));
                    }
                    ob    = m_meth.invoke(m_Src, m_Params);
                }
            }
            catch(Exception e)
            {
                // Recorded rather than thrown because PrivilegedAction.run cannot throw checked
                // exceptions. Callers read it through getErr after the run, and the run then
                // returns null.
                m_Err = e;
            }

            return ob;
        }

        /**
         * Called after doAs(..) method has been completed to get the error.
         */
        Exception getErr()
        {
            return m_Err;
        }
    }

    /**
     * Used to do a JNDI lookup for the EJB home.
     */
    protected class GenericCreateEjbHome implements PrivilegedAction
    {
        /** the JNDI initial url */
        String m_strHostUrl;

        /** the JNDI name of EJB Home */
        String m_JndiHomeName;

        /** name of this EJBs home class */
        String m_proxyHomeClassName;

        /** holds any exception that occured */
        RuntimeException m_Err;

        /**
         * constructs this command with the specified arguments.
         *
         * @param strHostUrl -  our provider url; means Netork host specific url when accessing the EJB;
         * the standard term 'provider/host url' may contain provider specific prefixes such as 't3' if urls of weblogic are used.
         * null provider url means local EJB - not over network.
         * @param jndiHomeName - the jndi name of the EJB lookup.
         * @param proxyHomeClassName - the name of the EJBs home class. example:
         * "com.sun.ebank.ejb.account.AccountHome".
         */
        GenericCreateEjbHome(String strHostUrl,
                             String JndiHomeName, String proxyHomeClassName)
        {
            m_JndiHomeName = JndiHomeName;
            m_proxyHomeClassName = proxyHomeClassName;
            m_strHostUrl = strHostUrl;
            m_Err = null;
        }

        /**
        * Called by the container when doAs(..) method is invoked.
         *
         * @return the results of executing the method if no error occured.
         */
        public Object run()
        {
            Object ob = null;

            InitialContext ctx = null;

            try
            {
                // get initial context
                LOGGER.log(LogLevel.DEBUG,
                           LStr.make("msgCreatingEJBHome",
                                     getInitialContextFactoryClassName(),
                                     m_strHostUrl==null?"":m_strHostUrl,
                                     m_JndiHomeName,
                                     m_proxyHomeClassName));

                ctx = createInitialContext(m_strHostUrl);

                // get only reference to home EJBObject
                ob = ctx.lookup(m_JndiHomeName);

                // get class of EJB
                Class homeClass = ClassUtil.safeForName(m_proxyHomeClassName);

                // narrow is used rather than a plain cast, because a remote lookup may return a
                // stub that only narrow can turn into the home interface.
                ob = PortableRemoteObject.narrow(ob, homeClass);
            }
            catch(RuntimeException e)
            {
                // Runtime exceptions pass through unchanged. Checked ones, such as a
                // NamingException from the lookup, are wrapped together with the home class, the
                // JNDI name and the host URL.
                throw e;
            }
            catch( Throwable t )
            {
                // The order must match the message arguments: home class, JNDI name, host URL.
                // Unlike in the debug message above, the URL may be null here.
                Object[] prms = new String[] {m_proxyHomeClassName,
                                              m_JndiHomeName,
                                              m_strHostUrl};

                throw new CoreRuntimeException(LStr.make("expCreateEJBHome", prms), t);
            }
            finally {
               // The context is closed on both success and failure. A close error is only logged
               // at DEBUG, so it never replaces the result or the exception already on its way
               // out.
               if( ctx != null )
                  try { ctx.close(); } catch( Throwable t){
                      LOGGER.log(LogLevel.DEBUG,
                             LStr.make("expCloseInitCtxWithName",
                                     getInitialContextFactoryClassName(),
                                     m_strHostUrl==null?"":m_strHostUrl,
                                     m_JndiHomeName), t);
                  }
               ctx = null;
            }
            return ob;
        }
        public RuntimeException getError()
        {
            return m_Err;
        }
    }



    /**
     * This class creates the EJB object, by calling the method that
     * starts with the passed <code>methodName</code> with the passed params.
     */
    protected class GenericCreateEjbObject implements PrivilegedAction
    {
        /** the home object that is used to create the remote object*/
        Object         m_EjbHome;

        /** the ejb remote class */
        String         m_ProxyClassName;

        /** method to call on the EJBHome  to create the ejb remote object */
        String         m_MethodName;

        /** the arguments of the EJB method */
        Object []      m_Params;

        /** the types of the arguments */
        Class []       m_ParamTypes;

        /** holds the exception thats occured */
        RuntimeException    m_Err;

        /**
         * constructs a command to create the ejb remote object.
         *
         * @param ejbHome - the EJBHome object or stub of weblogic.
         * @param proxyClassName - the name of the EJBObject.
         * @param methodName - the home method to call to return the ejb object.
         * @param params - the arguments to pass to the method. (params + types must match the method signature).
         * @param paramTypes - the types to pass to the method.
         */
        GenericCreateEjbObject(Object ejbHome, String proxyClassName,
                               String methodName, Object [] params,
                               Class [] paramTypes)
        {
            m_EjbHome              = ejbHome;
            m_ProxyClassName       = proxyClassName;
            m_MethodName           = methodName;
            // When paramTypes is null or empty, both fields are cleared, so the no-argument method
            // is looked up and params are ignored. For example, paramTypes {} with params {"x"}
            // calls create() with no arguments.
            if (paramTypes != null && paramTypes.length != 0)
            {
                m_Params           = params;
                m_ParamTypes       = paramTypes;
            }
            else
            {
                m_Params           = null;
                m_ParamTypes       = null;
            }

            m_Err = null;
        }


        /**
         * Called by the container when doAs(..) method is invoked.
         * It is used to create the ejb remote object with the specified params.
         *
         * @return the results of executing the method if no error occured.
         */
        public Object run()
        {
            Object   ob   = null;

            try
            {
                // A null method name means "create". getMethod finds only public methods, and the
                // types must match the declared parameter types exactly.
                Method createMethod = m_EjbHome.getClass().getMethod(m_MethodName==null?"create":m_MethodName, m_ParamTypes);
                if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG,
                               LStr.make("msgCreatingEJBObject", m_EjbHome,
                                         m_ProxyClassName==null? "":m_ProxyClassName,
                                         m_MethodName==null? "create":m_MethodName));
                }
                ob = createMethod.invoke(m_EjbHome, m_Params);

                ob = PortableRemoteObject.narrow(ob, ClassUtil.safeForName(m_ProxyClassName));

            }
            catch (RuntimeException e)
            {
                // Runtime exceptions are kept unwrapped here. The local variant wraps them, so
                // callers of the two create methods see different exception types for the same
                // failure.
                m_Err = e;
                ob = null;
            }
            catch(Throwable t)
            {
                m_Err = new CoreRuntimeException(LStr.make("expCreateEJBObject", new String [] {m_ProxyClassName, m_EjbHome.toString()}), t);
                ob = null;
            }

            // A create method that returns null without throwing still counts as a failure. This
            // way a null result from run always comes with an error, which createEjbObject then
            // throws.
            if (ob == null && m_Err == null)
                m_Err = new RuntimeException("Failed to create EJB object");

            return ob;
        }

        public RuntimeException getError()
        {
            return m_Err;
        }
    }


    /**
     * This class creates the EJB local object, by calling the method that
     * starts with the passed <code>methodName</code> with the passed params.
     */
    protected class GenericCreateEjbLocalObject implements PrivilegedAction
    {
        /** the home object that is used to create the remote object*/
        Object         m_EjbHome;

        /** the ejb remote class */
        String         m_ProxyClassName;

        /** method to call on the EJBHome  to create the ejb remote object */
        String         m_MethodName;

        /** the arguments of the EJB method */
        Object []      m_Params;

        /** the types of the arguments */
        Class []       m_ParamTypes;

        /** holds the exception thats occured */
        RuntimeException    m_Err;

        /**
         * constructs a command to create the ejb remote object.
         *
         * @param ejbHome - the EJBHome object or stub of weblogic.
         * @param proxyClassName - the name of the EJBObject.
         * @param methodName - the home method to call to return the ejb object.
         * @param params - the arguments to pass to the method. (params + types must match the method signature).
         * @param paramTypes - the types to pass to the method.
         */
        GenericCreateEjbLocalObject(Object ejbHome, String proxyClassName,
                                    String methodName, Object [] params,
                                    Class [] paramTypes)
        {
            m_EjbHome              = ejbHome;
            m_ProxyClassName       = proxyClassName;
            m_MethodName           = methodName;
            if (paramTypes != null && paramTypes.length != 0)
            {
                m_Params           = params;
                m_ParamTypes       = paramTypes;
            }
            else
            {
                m_Params           = null;
                m_ParamTypes       = null;
            }

            m_Err = null;
        }


        /**
         * Called by the container when doAs(..) method is invoked.
         * It is used to create the ejb remote object with the specified params.
         *
         * @return the results of executing the method if no error occured.
         */
        public Object run()
        {
            Object   ob   = null;

            try
            {
                Method createMethod = m_EjbHome.getClass().getMethod(m_MethodName==null?"create":m_MethodName, m_ParamTypes);

                // Casting to EJBLocalHome fails with ClassCastException when the home is not a
                // local home. That failure is caught below and wrapped like any other.
                EJBLocalHome ejbLocalHome = (EJBLocalHome) PortableRemoteObject.narrow( m_EjbHome, m_EjbHome.getClass() );

                if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG,
                               LStr.make("msgCreatingEJBObject",
                                      ejbLocalHome==null?
                                      "Local Home is null": ejbLocalHome,
                                      m_ProxyClassName==null? "":m_ProxyClassName,
                                      m_MethodName==null? "create":m_MethodName));
                }

                ob = createMethod.invoke( ejbLocalHome, m_Params );

                ob = PortableRemoteObject.narrow( ob, ClassUtil.safeForName(m_ProxyClassName) );
            }
            catch (RuntimeException e)
            {
                // Unlike the remote variant, runtime exceptions are wrapped too, so every failure
                // carries the proxy class name and the home in its message.
                m_Err = new CoreRuntimeException(LStr.make("expCreateEJBLocalObject", new String [] {m_ProxyClassName, m_EjbHome.toString()}), e);
                ob = null;
            }
            catch(Throwable t)
            {
                m_Err = new CoreRuntimeException(LStr.make("expCreateEJBLocalObject", new String [] {m_ProxyClassName, m_EjbHome.toString()}), t);
                ob = null;
            }

            if (ob == null && m_Err == null)
                m_Err = new RuntimeException("Failed to create EJB object");

            return ob;
        }

        public RuntimeException getError()
        {
            return m_Err;
        }
    }

    /** Default constructor */
    public AbstractJ2eeConnector()
    {
    }

    /**
     * Abstract method for getting our <code>ContainerType</code> for instantiating the correct EJB Connector.
     */
    public abstract ContainerType getContainerType();

    /**
     * Abstract method for fethcing the JNDI initial context factory
     *
     * @return the name of the class to be used by the context initializer
     */
    public abstract String getInitialContextFactoryClassName();

    /**
     * Method to be implemented by subclasses to do the actual execution.
     */
    protected abstract Object executeAction(Subject subject, PrivilegedAction action);

    /**
     * Creates EJB object from ejbHome.
     *
     * @param    session       not used
     * @param    subject       the user subject the method should run as.
     * @param    ejbHome       the EJBHome object
     * @param    remoteClassName the name of the EJBObject.
     *                          example:  "com.sun.ebank.ejb.account.Account".
     * @param    createMethodName the home method to call to return the EJBObject.
     *                            example:  "create". If null is specified, uses "create".
     * @param    params        the arguments to pass to the method.
     * @param    paramTypes    the class types of the arguments.
     *
     * @return EJBObject
     **/
    public Object createEjbObject(CoreSession session, Subject subject, Object ejbHome,
                                  String remoteClassName,
                                  String createMethodName,
                                  Object [] params,
                                  Class [] paramTypes)
    {
        GenericCreateEjbObject action = new GenericCreateEjbObject(ejbHome,
                                                                   remoteClassName,
                                                                   createMethodName,
                                                                   params,
                                                                   paramTypes);
        Object ob = null;

        // if we don't have a subject we just do run
        if (subject == null)
        {
            // Without a subject the action runs directly in the caller's own security context, and
            // executeAction is not called.
            ob = action.run();
        }
        else
        {
            // we have a subject so we want to doas.
            ob = executeAction(subject, action);
        }

        // In either path the error is read from the action afterwards, because run records
        // failures instead of throwing them.
        if (ob == null)
            throw action.getError();
        else
            return ob;
    }

    /**
     * Creates EJB Home Stub .
     *
     * @param    session       not used
     * @param    subject       the user subject the lookup should run as; may be null to run locally.
     * @param    strHostUrl    our provider url; means Netork host specific url when accessing the EJB;
     * the standard term 'provider/host url' may contain provider specific prefixes such as 't3' if urls of weblogic are used.
     * null provider url means local EJB - not over network.
     * @param    jndiHomeName  the jndi name of the EJB lookup
     * @param    homeClassName the name of the EJBHome class. example: "com.sun.ebank.ejb.account.AccountHome"
     *
     * @return EJBHome Stub
     */
    public Object createEjbHomeObject(CoreSession session, Subject subject,
                                      String strHostUrl, String jndiHomeName,
                                      String homeClassName)
    {
        GenericCreateEjbHome action = new GenericCreateEjbHome( strHostUrl,
                                                                jndiHomeName,
                                                                homeClassName);

        Object ob = null;

        // if we don't have a subject we just do run
        if (subject == null)
        {
            ob = action.run();
        }
        else
        {
            // we have a subject so we want to doas.
            ob = executeAction(subject, action);
        }

        if (ob == null)
            throw action.getError();
        else
            return ob;
    }

    /**
     * Creates EJB Local object from ejbHome.
     *
     * @param    session       not used
     * @param    subject       the user subject the method should run as.
     * @param    ejbHome       the EJBLocalHome object
     * @param    remoteClassName the name of the EJBLocalObject.
     *                          example:  "com.sun.ebank.ejb.account.AccountLocalObject".
     * @param    createMethodName the home method to call to return the EJBObject.
     *                            example:  "create". If null is specified, uses "create".
     * @param    params        the arguments to pass to the method.
     * @param    paramTypes    the class types of the arguments.
     *
     * @return EJBLocalObject
     **/
    public Object createEjbLocalObject(CoreSession session, Subject subject, Object ejbHome,
                                  String remoteClassName,
                                  String createMethodName,
                                  Object [] params,
                                  Class [] paramTypes)
    {
        GenericCreateEjbLocalObject action = new GenericCreateEjbLocalObject(ejbHome,
                                                                   remoteClassName,
                                                                   createMethodName,
                                                                   params,
                                                                   paramTypes);
        Object ob = null;

        // if we don't have a subject we just do run
        if (subject == null)
        {
            ob = action.run();
        }
        else
        {
            // we have a subject so we want to doas.
            ob = executeAction(subject, action);
        }

        if (ob == null)
            throw action.getError();
        else
            return ob;
    }

    /**
     * This method is used to execute remote method as the specified <code>Subject</code>.
     *
     * @param session - the core session to use for logging (not used)
     * @param subject - may be null to run locally
     * @param ejbObj - the ejb object to run as.
     * @param meth - the method to run.
     * @param params - the parameters to pass ot the method.
     *
     * @return the results of the method
     */
    public Object runEjbAs(CoreSession session, Subject subject, Object ejbObj, Method meth, Object[] params)
        throws Exception
    {
        Exception Err = null;
        Object obj = null;

        ExecuteMethod action = new ExecuteMethod(ejbObj, meth, params);

        // An exception thrown by executeAction itself takes precedence over one recorded inside
        // the action. The recorded one comes from Method.invoke, so an exception from the bean
        // method arrives wrapped in InvocationTargetException.
        try
        {
            if (subject == null)
            {
                obj = action.run();
            }
            else
            {
                obj = executeAction(subject, action);
            }
        }
        catch( Exception t )
        {
            Err = t;
        }

        if(Err == null)
        {
            Err = action.getErr();
        }

        if (Err != null)
        {
            throw Err;
        }
        else
        {
            return obj;
        }

    }

    /**
     * Performs the specified <code>PrivilegedAction</code> as a <code>Subject</code>.
     *
     * @param subject - may be null to run locally
     *
     * @param action - the action to execute.
     *
     * @return the results of executing the action
     */
    public Object doAs(Subject subject, PrivilegedAction action)
    {
        // A null subject bypasses executeAction, so subclasses see only calls that actually carry
        // a subject.
        if (subject == null)
        {
            return action.run();
        }
        else
        {
            return executeAction(subject, action);
        }
    }

    /**
     * Creates a new initial context, represented by an <code>InitialContext</code> object.
     * Subclasses can add proorietary initialization if they wish.
     */
    protected InitialContext createInitialContext(String providerUrl)
    {
        InitialContext ctx = null;

        try {
            // get initial context
            Properties props = new Properties();

            // add jndi initial ctx factory - if provided
            String initialCtxFacName = getInitialContextFactoryClassName();
            // The factory is set only when the name is not blank. Otherwise InitialContext falls
            // back to the JNDI defaults from system properties and resource files.
            if(initialCtxFacName != null && initialCtxFacName.trim().length()>0) {
                props.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactoryClassName());
            }

            // add provider url if provided and is not defined as local-provider
            if( providerUrl != null &&
                providerUrl.trim().length()>0 &&
                !providerUrl.trim().equalsIgnoreCase(LOCAL_PROVIDER) ) {
                // The URL is left out when it is blank or equals LOCAL_PROVIDER, ignoring case and
                // surrounding spaces, so " Local-Provider " also means local. When it is set, it
                // is put untrimmed.
                props.put(Context.PROVIDER_URL, providerUrl);
            }

            // let our sub classes add other necessary container specific params
            addProprietaryInitialContextProperties(props);

            // this is the local copy of the properties
            ctx = new InitialContext(props);
        }
        catch( Throwable t ) {
            // Every failure, including checked NamingException, is rethrown as
            // UndeclaredThrowableException with the original as its cause. That is why the method
            // declares no exceptions.
            throw new UndeclaredThrowableException(t);
        }

        return ctx;
    }

    /**
     * For subclasses to override if they need proprietary init context options.
     */
    protected void addProprietaryInitialContextProperties(Properties p) {
        // The default adds nothing. The hook is called after the factory and URL are set, so an
        // override can replace them.
        ;
    }

    /**
     * Creates a  <code>Connection</code> object, which represents a Java Messaging Service (JMS) connection.
     * This connection is made then the standard method <code>javax.jms.ConnectionFactory.createConnection(userName, password)</code>
     * is called.
     * The return type is <code>Connection</code>.
     * This will be used to create a topic/queue Connection.
     *
     * @param    providerUrl       our provider url; means Netork host specific url when accessing the EJB;
     * the standard term 'provider/host url' may contain provider specific prefixes such as 't3' if urls of weblogic are used.
     * If providerUrl == LOCAL_PROVIDER then it wont be set.
     * @param    userName          If provided, the user name the connection should use.
     * @param    password          If provided, the password the connection should use.
     * @param    jndiConFactoryName the jndi name of the JMS ConnectionFactory lookup
     *
     * @return   A JMS Connection is returned.
     */
    public Connection createJmsConnection(String providerUrl,
                                          String userName,
                                          String password,
                                          String jndiConFactoryName)
    {
        // Only the context is closed here. The returned connection outlives it and must be closed
        // by the caller.
        Context ctx = null;

        Connection connection = null;

        try {
            // create context
            ctx = createInitialContext(providerUrl);

            // lookup factory
            ConnectionFactory connectionFactory = (ConnectionFactory) ctx.lookup(jndiConFactoryName);

            // get the topic or queue connection
            connection = connectionFactory.createConnection(userName, password);
        }
        catch( Throwable t ) {
            // Lookup failures, a factory of the wrong type and connection failures all surface as
            // UndeclaredThrowableException.
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if( ctx != null )
                try { ctx.close(); } catch( Throwable t){
                    LOGGER.log(LogLevel.DEBUG,
                       LStr.make("expCloseInitCtxWithName",
                               getInitialContextFactoryClassName()==null? "":getInitialContextFactoryClassName(),
                               providerUrl==null? "":providerUrl,
                               jndiConFactoryName), t);
                }
        }

        return connection;
    }

    /**
     * Creates a  <code>QueueConnection</code> object, which represents a Java Messaging Service (JMS) queue connection.
     * This connection is made then the standard method <code>javax.jms.QueueConnectionFactory.createQueueConnection(userName, password)</code>
     * is called.
     * This will be used to create a Queue Connection.
     *
     * @param    providerUrl       our provider url; means Netork host specific url when accessing the EJB;
     * the standard term 'provider/host url' may contain provider specific prefixes such as 't3' if urls of weblogic are used.
     * If providerUrl == LOCAL_PROVIDER then it wont be set.
     * @param    userName          If provided, the user name the connection should use.
     * @param    password          If provided, the password the connection should use.
     * @param    jndiConFactoryName the jndi name of the JMS ConnectionFactory lookup
     *
     * @return   A JMS QueueConnection is returned.
     */
    public QueueConnection createJmsQueueConnection(String providerUrl,
                                                    String userName,
                                                    String password,
                                                    String jndiConFactoryName)
    {
        Context ctx = null;

        QueueConnection connection = null;

        try {
            // create context
            ctx = createInitialContext(providerUrl);

            // get factory
            QueueConnectionFactory connectionFactory = (QueueConnectionFactory)
                ctx.lookup(jndiConFactoryName);

            // get the topic or queue connection
            connection = connectionFactory.createQueueConnection(userName, password);
        }
        catch( Throwable t ) {
            // Unlike createJmsConnection, a close failure here is dropped without logging.
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if( ctx != null )
                try { ctx.close(); } catch( Throwable t){;}
        }

        return connection;
    }

    /**
     * Creates a  <code>TopicConnection</code> object, which represents a Java Messaging Service (JMS) topic connection.
     * This connection is made then the standard method <code>javax.jms.TopicConnectionFactory.createTopicConnection(userName, password)</code>
     * is called.
     * This will be used to create a Topic Connection.
     *
     * @param    providerUrl       our provider url; means Netork host specific url when accessing the EJB;
     * the standard term 'provider/host url' may contain provider specific prefixes such as 't3' if urls of weblogic are used.
     * If providerUrl == LOCAL_PROVIDER then it wont be set.
     * @param    userName          If provided, the user name the connection should use.
     * @param    password          If provided, the password the connection should use.
     * @param    jndiConFactoryName the jndi name of the JMS ConnectionFactory lookup
     *
     * @return   A JMS TopicConnection is returned.
     */
    public TopicConnection createJmsTopicConnection(String providerUrl,
                                                    String userName,
                                                    String password,
                                                    String jndiConFactoryName)
    {
        Context ctx = null;

        TopicConnection connection = null;

        try {
            // create context
            ctx = createInitialContext(providerUrl);

            // get factory
            TopicConnectionFactory connectionFactory = (TopicConnectionFactory)
                ctx.lookup(jndiConFactoryName);

            // get the topic or queue connection
            connection = connectionFactory.createTopicConnection(userName, password);
        }
        catch( Throwable t ) {
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if( ctx != null )
                try { ctx.close(); } catch( Throwable t){;}
        }

        return connection;
    }

    /*
     * main method to connect to a queue / topic based on the given parameters.
     */
    private void connectToDestination(String providerUrl,
                                      String userName, String password,
                                      String conFactoryJndiName,
                                      String destinationJndiName,
                                      Object [] retVals,
                                      boolean queue)
    {
        // retVals must have at least three elements. They are written only after every lookup has
        // succeeded, so after a failure the caller's array keeps its earlier contents.
        Context ctx = null;

        try {
            // create context
            ctx = createInitialContext(providerUrl);

            // get factory
            ConnectionFactory connectionFactory = (ConnectionFactory) ctx.lookup(conFactoryJndiName);

            Connection jmsConnection = null;

            // The factory found in JNDI must match the flag. A topic factory with queue=true fails
            // with ClassCastException, which is wrapped below.
            if( queue )
                jmsConnection = ((QueueConnectionFactory)connectionFactory).
                    createQueueConnection(userName, password);
            else
                jmsConnection = ((TopicConnectionFactory)connectionFactory).
                    createTopicConnection(userName, password);

            Destination destination = null;

            // A blank or null destination name skips the lookup, and the connection is still
            // returned, with a null destination.
            if( destinationJndiName != null && destinationJndiName.trim().length()>0 )
                try { destination = (Destination) ctx.lookup(destinationJndiName); }
                catch( Throwable t ) {
                    // The connection opened above is closed before the lookup error is rethrown,
                    // so it is not left open. Errors from that close are ignored so the lookup
                    // error is the one reported.
                    try { jmsConnection.close(); } catch( Throwable t2 ){;}
                    throw t;
                }

            // assign new value
            retVals[0] = jmsConnection; // connection
            retVals[1] = destination;   // destination
            retVals[2] = connectionFactory;
        }
        catch( Throwable t ) {
            throw new UndeclaredThrowableException(t);
        }
        finally {
            if( ctx != null )
                try { ctx.close(); } catch( Throwable t){;}
        }
    }

    /**
     * Connects to a destination queue.
     *
     * The return params should be an array of 3 <Object> with the following order:
     *  0 - TopicConnection / QueueConnection
     *  1 - Topic / Queue object
     *  2 - ConnectionFactory
     *
     * these types are also supposed to be JMS API types, not WLS proprietary.
     *
     * In some cases the implementation will not really be able to get these
     * three params (i.e. no JMS Api support). The connector must guarantee
     * to return these three objects (or nulls if they can't be determined).
     */
    public void connectToQueue(String providerUrl,
                               String userName, String password,
                               String domain,
                               String jndiConFactoryName,
                               String jmsJndiQueueName,
                               Object [] retVals)
    {
        connectToDestination(providerUrl, userName, password, jndiConFactoryName,
                             jmsJndiQueueName, retVals, true);
    }

    /**
     * Connect to a destination topic. For params & retunr values see the
     * {@link #connectToQueue} method.
     */
    public void connectToTopic(String providerUrl,
                               String userName, String password,
                               String domain,
                               String jndiConFactoryName,
                               String jmsJndiTopicName,
                               Object [] retVals)
    {
        connectToDestination(providerUrl, userName, password, jndiConFactoryName,
                             jmsJndiTopicName, retVals, false);
    }

    /**
     * Returns true if the passed destination is a queue or false if
     * it is a topic.
     */
    public boolean isQueue(Destination destination)
    {
        // A null destination is not a Queue, so it is reported as a topic.
        return (destination instanceof Queue);
    }

    /**
     * Does nothing.
     */
    public void close()
    {
    }
}
