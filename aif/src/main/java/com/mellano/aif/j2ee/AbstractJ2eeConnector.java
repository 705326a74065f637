/*
 * Builds JNDI initial contexts and uses them to look up EJB homes and JMS connection factories,
 * create EJB objects, open JMS connections and invoke EJB methods reflectively. The EJB work is
 * wrapped in PrivilegedAction classes: each public create or run method calls the action directly
 * when no Subject is given, otherwise hands it to the subclass's executeAction. Subclasses supply
 * the container type, the initial context factory class name and how an action runs under a
 * Subject, and may add their own context properties. Each method that looks something up opens its
 * own context and closes it in a finally block, so only the looked-up objects outlive the call.
 */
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
 * Represents an abstract J2EE connector for connectivity over J2EE RMI and JMS.
 * <p>
 * This class deals with initial context mechanism, and keeping related
 * properties (like provider URL, and user credentials) inside the Initial
 * Context.
 * 
 */

public abstract class AbstractJ2eeConnector {

	/**
	 * Static J2EE Conn logger.
	 */
	private static final String LOGGER_NAME = "com.mellano.aif.consumer.binding.ejb";
	/**
	 * Protected and static so the static ExecuteMethod action and subclasses log through the same
	 * category.
	 */
	protected static final Logger LOGGER = Logger.getLogger( LOGGER_NAME );

	// ------------------------------------------------------------------------
	
	/**
	 * Defines the local provider (in some cases).
	 */
	public static final String LOCAL_PROVIDER = "local-provider";

	/**
	 * Privileged action invoking an EJB method reflectively.
	 */
	protected static class ExecuteMethod implements PrivilegedAction {
		Method m_meth;
		Object m_Src;
		Object[] m_Params;
		Exception m_Err;

		/**
		 * Stores the target, method and arguments; run can be called more than once with the same
		 * values.
		 */
		ExecuteMethod(Object ejbObj, Method meth, Object[] params) {
			this.m_meth = meth;
			this.m_Src = ejbObj;
			this.m_Params = params;
			this.m_Err = null;
		};

		/**
		 * @see java.security.PrivilegedAction#run()
		 */
		public Object run() {
			Object ob = null;
			try {
				// Cleared on every run so getErr reports only the outcome of the latest
				// invocation.
				m_Err = null;
				// With a null target nothing is invoked and no error is recorded, so run returns
				// null and runEjbAs passes that null back as a normal result.
				if (m_Src != null) {
					if ( LOGGER.isLoggable( LogLevel.DEBUG ) )
						LOGGER.log( LogLevel.DEBUG, LStr.make(
				    			"msgInvokingMethodReflected", this.m_meth, this.m_Src ) );
				    
					// Method.invoke wraps anything the EJB method throws in
					// InvocationTargetException; it is caught below and kept in m_Err because
					// PrivilegedAction.run cannot throw checked exceptions.
					ob = this.m_meth.invoke(this.m_Src, this.m_Params);
				}
			} catch (Exception e) {
				m_Err = e;
			}
			return ob;
		}

		/**
		 * Read by runEjbAs after run has finished, so the caller can rethrow the stored exception
		 * outside the privileged block.
		 */
		Exception getErr() {
			return m_Err;
		}
	}

	/**
	 * Privileged action creating an EJB home.
	 */
	protected class GenericCreateEjbHome implements PrivilegedAction {

		String m_strHostUrl;
		String m_JndiHomeName;
		String m_proxyHomeClassName;
		RuntimeException m_Err;

		/**
		 * @param hostUrl
		 * @param JndiHomeName
		 * @param proxyHomeClassName
		 */
		GenericCreateEjbHome(String hostUrl, String JndiHomeName,
				String proxyHomeClassName) {
			// Only stores the lookup data; the context is created later, inside run, so it is
			// built under whatever Subject runs the action.
			m_JndiHomeName = JndiHomeName;
			m_proxyHomeClassName = proxyHomeClassName;
			m_strHostUrl = hostUrl;
			m_Err = null;
		};

		/**
		 * @see java.security.PrivilegedAction#run()
		 */
		public Object run() {
			Object ob = null;
			InitialContext ctx = null;
			try {

				// This debug message has no isLoggable guard, so its arguments are built on every
				// run.
				LOGGER.log( LogLevel.DEBUG, 
						LStr.make( "msgCreatingEJBHome", getInitialContextFactoryClassName(),
						m_strHostUrl == null ? "" : m_strHostUrl,
					    m_JndiHomeName, m_proxyHomeClassName ) );

				// Get initial context.
				ctx = createInitialContext( m_strHostUrl );
				
				// Look up home of my stateless ejb.
				ob = ctx.lookup(m_JndiHomeName);

				// Convert proxy object to server specific data type.
				Class homeClass = ClassUtil.safeForName(m_proxyHomeClassName);

				// PortableRemoteObject.narrow checks the looked-up object against the home class
				// loaded by name and returns an object that can be cast to it.
				ob = PortableRemoteObject.narrow(ob, homeClass);

				

			} 
			catch( RuntimeException e ) {
				// Runtime exceptions pass through unchanged, so callers see the original type.
				throw e;
			}
			catch (Throwable t) {
				// Checked exceptions and errors, such as a failed lookup, are wrapped with the
				// proxy class, JNDI name and host URL for the message.
				throw new CoreRuntimeException(LStr.make("expCreateEJBHome",
						new String[] { this.m_proxyHomeClassName,
								this.m_JndiHomeName, this.m_strHostUrl }), t);
			} finally {
				// The context is closed whether the lookup succeeded or failed; the narrowed home
				// stays usable after the close.
				if ( ctx != null) {
					try
					{
						ctx.close();
					}
					catch( Throwable t ) {
						// A failure while closing is only logged at debug level, so it cannot
						// replace the result or the exception already in flight.
						LOGGER.log( LogLevel.DEBUG, 
							LStr.make( "expCloseInitCtxWithName",
							getInitialContextFactoryClassName(),
							m_strHostUrl == null ? "" : m_strHostUrl,
							m_JndiHomeName), t );
					}
				}
				ctx = null;
			}
			return ob;
		}

		/**
		 * Obtains the error surfaced.
		 * 
		 * @return -
		 */
		public RuntimeException getError() {
			return m_Err;
		}

	}

	/**
	 * Privileged action which creates the EJB object.
	 */
	protected class GenericCreateEjbObject implements PrivilegedAction {

		Object m_EjbHome;
		String m_ProxyClassName;
		String m_MethodName;
		Object[] m_Params;
		Class[] m_ParamTypes;
		RuntimeException m_Err;

		/**
		 * @param ejbHome
		 * @param proxyClassName
		 * @param params
		 */
		GenericCreateEjbObject(Object ejbHome, String proxyClassName, String methodName,
				Object[] params, Class[] paramTypes) {
			m_EjbHome = ejbHome;
			m_ProxyClassName = proxyClassName;
			m_MethodName = methodName;
	
			// An empty or null type list clears both arrays, so getMethod finds the no-argument
			// method and invoke passes no arguments. Example: paramTypes {} with params {x} calls
			// create() and ignores x.
			if (paramTypes == null || paramTypes.length == 0) {
				m_Params = null;
				m_ParamTypes = null;
			} else {
				m_Params = params;
				m_ParamTypes = paramTypes;
			}
		
			m_Err = null;
		};

		/**
		 * @see java.security.PrivilegedAction#run()
		 */
		public Object run() {
			Object ob = null;
			try {
                // The method name defaults to "create"; getMethod finds only public methods,
                // inherited ones included, and a miss throws NoSuchMethodException, which the
                // Throwable branch wraps.
                Method createMethod = m_EjbHome.getClass().getMethod(
						m_MethodName == null ? "create" : m_MethodName,
						(Class[]) m_ParamTypes);
                boolean isLoggable = LOGGER.isLoggable( LogLevel.DEBUG );
				if (isLoggable)
				   LOGGER.log( LogLevel.DEBUG, LStr.make(
				    			"msgCreatingEJBObject",   
				    			m_EjbHome,
				    			m_ProxyClassName == null ? "" :  m_ProxyClassName,
				    			m_MethodName == null ? "create" : m_MethodName) );
				// The create result is narrowed to the proxy class loaded by name, so a result of
				// the wrong type fails here rather than later at the caller.
				ob = PortableRemoteObject
						.narrow(createMethod.invoke(m_EjbHome,
								m_Params),
								ClassUtil.safeForName(m_ProxyClassName));
			} 
			catch (RuntimeException e) {
				// Runtime exceptions are stored as they are, not wrapped.
				m_Err = e; ob = null; 
			}
			catch (Throwable t) {
				// Checked failures, such as InvocationTargetException from the create method, are
				// wrapped with the proxy class name and the home's string form.
				m_Err = new CoreRuntimeException(LStr.make("expCreateEJBObject",
						new String[] { this.m_ProxyClassName,
								this.m_EjbHome.toString() }), t);
				ob = null;
			} finally {
				// Makes sure a null result always carries an error, for example when create itself
				// returns null, so createEjbObject never throws a null error.
				if( ob == null && m_Err == null )
					m_Err = new RuntimeException( "Failed to create EJB object" );
			}
			return ob;
		}

		/**
		 * Obtains the error surfaced.
		 * 
		 * @return -
		 */
		public RuntimeException getError() {
			return m_Err;
		}
	}
	
	/**
	 * Privileged action which creates the EJB local object.
	 */
	protected class GenericCreateEjbLocalObject implements PrivilegedAction {

		Object m_EjbHome;
		String m_ProxyClassName;
		String m_MethodName;
		Object[] m_Params;
		Class[] m_ParamTypes;
		RuntimeException m_Err;

		/**
		 * @param ejbHome
		 * @param proxyClassName
		 * @param params
		 */
		GenericCreateEjbLocalObject(Object ejbHome, String proxyClassName, String methodName,
				Object[] params, Class[] paramTypes) {
			m_EjbHome = ejbHome;
			m_ProxyClassName = proxyClassName;
			m_MethodName = methodName;
			
			// Same rule as the remote variant: no parameter types means a no-argument call and any
			// params are dropped.
			if (paramTypes == null || paramTypes.length == 0) {
				m_Params = null;
				m_ParamTypes = null;
			} else {
				m_Params = params;
				m_ParamTypes = paramTypes;
			}
			
			m_Err = null;
		};

		/**
		 * @see java.security.PrivilegedAction#run()
		 */
		public Object run() {
			Object ob = null;
			try {
				// Resolved on the home's runtime class, so the create method must be public on
				// that class or one of its supertypes.
				Method createMethod = m_EjbHome.getClass().getMethod(
						m_MethodName == null ? "create" : m_MethodName,
						m_ParamTypes);
				
                // narrow to the local home
                EJBLocalHome ejbLocalHome = (EJBLocalHome)PortableRemoteObject.narrow(m_EjbHome, m_EjbHome.getClass());
                
                boolean isLoggable = LOGGER.isLoggable( LogLevel.DEBUG );
				if (isLoggable)
				   LOGGER.log( LogLevel.DEBUG, LStr.make(
				    			"msgCreatingEJBObject",   
				    			ejbLocalHome == null ?  "Local Home is null" : ejbLocalHome ,
				    			m_ProxyClassName == null ? "" :  m_ProxyClassName,
				    			m_MethodName == null ? "create" : m_MethodName) );
				
				// Invokes on the narrowed local home, which is the same object as m_EjbHome
				// narrowed to its own class.
				ob = PortableRemoteObject
						.narrow(createMethod.invoke(ejbLocalHome, m_Params   ),
								ClassUtil.safeForName(m_ProxyClassName));

			} catch (RuntimeException e) {
				// Unlike the remote variant, runtime exceptions are wrapped too, so a
				// ClassCastException from the EJBLocalHome cast arrives as a CoreRuntimeException.
				m_Err = new CoreRuntimeException(LStr.make("expCreateEJBLocalObject",
						new String[] { this.m_ProxyClassName,
								this.m_EjbHome.toString() }), e);
				ob = null; 
			} catch (Throwable t) {
				m_Err = new CoreRuntimeException(LStr.make("expCreateEJBLocalObject",
						new String[] { this.m_ProxyClassName,
								this.m_EjbHome.toString() }), t);
				ob = null;
			} finally{
				// Same guarantee as the remote variant: a null result always leaves a non-null
				// error for createEjbLocalObject to throw.
				if( ob == null && m_Err == null )
					m_Err = new RuntimeException(  "Failed to create EJB object" );
			}
			return ob;
		}

		/**
		 * Obtains the error surfaced.
		 * 
		 * @return -
		 */
		public RuntimeException getError() {
			return m_Err;
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Gets the container type.
	 * 
	 * @return container type.
	 */
	public abstract ContainerType getContainerType();
	
	/**
	 * Gets initial context factory class name.
	 * 
	 * @return initial context class name.
	 */
	public abstract String getInitialContextFactoryClassName();
	
	/**
	 * Executes privilege action.
	 * 
	 * 
	 * @param subject
	 * @param action
	 * @return privilege action result.
	 */
	protected abstract Object executeAction(Subject subject, PrivilegedAction action );

	/**
	 * Creates an EJB object.
	 *
	 * 
	 * @param session
	 * @param subject
	 * @param ejbHomeObject
	 * @param remoteClassName
	 * @param params
	 * @return EJB object.
	 */
	public Object createEjbObject(CoreSession session, Subject subject,
		Object ejbHomeObject, String remoteClassName,
		String createMethodName, Object[] params, Class[] paramTypes ) {

		// A new action is built per call, so its error field is never shared between threads or
		// calls.
		GenericCreateEjbObject action = new GenericCreateEjbObject(ejbHomeObject,
				remoteClassName, createMethodName, params, paramTypes);
		Object ob = null;

		// Without a Subject the action runs in the caller's own security context; with one, the
		// subclass decides how it is run.
		if ( subject == null ) {
			ob = action.run();
		} 
		else {
			ob = executeAction(subject, action);
		}

		// A null result means the action failed, and its recorded error is thrown; an action that
		// returned an object left m_Err unused.
		if ( ob == null ) {
			throw action.getError();
		}
		
		return ob;
	}

	/**
	 * Creates an EJB home object.
	 *
	 * @param session
	 * @param subject
	 * @param strHostURL
	 * @param jndiHomeName
	 * @param homeClassName
	 * @return EJB home object.
	 */
	public Object createEjbHomeObject(CoreSession session, Subject subject,
			String strHostURL, String jndiHomeName, String homeClassName) {

		// The home lookup, context creation included, happens inside the action so it runs under
		// the given Subject when there is one.
		GenericCreateEjbHome action = new GenericCreateEjbHome(strHostURL,
				jndiHomeName, homeClassName);

		Object ob = null;

		// Exceptions thrown by run propagate straight out of this method on the no-Subject path.
		if ( subject == null ) {
			ob = action.run();
		} 
		else {
			ob = executeAction(subject, action);
		}

		if ( ob == null ) {
			throw action.getError();
		}
		
		return ob;
	}
	
	/**
	 * Creates an EJB local object.
	 *
	 * 
	 * @param session
	 * @param subject
	 * @param ejbHomeObject
	 * @param remoteClassName
	 * @param params
	 * @return EJB local object.
	 */
	public Object createEjbLocalObject(CoreSession session, Subject subject,
		Object ejbHomeObject, String remoteClassName,
		String createMethodName, Object[] params, Class[] paramTypes ) {

		// Takes the same arguments as createEjbObject, but the home must be an EJBLocalHome.
		GenericCreateEjbLocalObject action = new GenericCreateEjbLocalObject(ejbHomeObject,
				remoteClassName, createMethodName, params, paramTypes);
		Object ob = null;

		if ( subject == null ) {
			ob = action.run();
		} 
		else {
			ob = executeAction(subject, action);
		}

		// As in createEjbObject, a null result is turned into the error the action recorded.
		if ( ob == null ) {
			throw action.getError();
		}
		
		return ob;
	}
	
	/**
	 * Invokes an EJB method, as the given subject if one is given. 
	 * 
	 * @throws Exception for invoking an exception
	 *		    like  IllegalArgumentException |IllegalAccessException |InvocationTargetException. 
	 * @return the method result.
	 */
	public Object runEjbAs(CoreSession session, Subject subject, Object ejbObj,
			Method meth, Object[] params) throws Exception {

		Exception Err = null;
		Object obj = null;

		// The EJB method's own exceptions reach the caller through the action's stored error
		// rather than by propagating out of run.
		ExecuteMethod action = new ExecuteMethod(ejbObj, meth, params);
		// Catches exceptions thrown by executeAction itself, which the action could not have
		// recorded.
		try {
			if (subject == null) {
				obj = action.run();
			} else {
				obj = executeAction(subject, action);
			}
		} catch (Exception t) {
			Err = t;
		}

		// An exception from executeAction takes precedence; only when there was none is the
		// action's stored error used.
		if (Err == null) {
			Err = action.getErr();
		}

		if (Err != null) {
			// Rethrown unchanged, so a failing EJB method surfaces as InvocationTargetException
			// with the EJB's exception as its cause.
			throw Err;
		}

		return obj;
	}

	/**
	 * Executes privilege action.
	 * 
	 * 
	 * @param subject
	 * @param action
	 * @return -.
	 */
	public Object doAs(Subject subject, PrivilegedAction action) {
		// Same dispatch as the create methods, for any caller-supplied action, but returns
		// whatever the action returns with no null check.
		if (subject == null) {
			return action.run();
		}
		
		return executeAction(subject, action);
	}

	

	/**
	 * Creates initial context.
	 * 
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @return InitialContext
	 */
	protected InitialContext createInitialContext( String providerUrl, String userName, String password ) {
		
		// The debug message shows the provider URL and user name but leaves out the password.
		if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
			LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + ".createInitialContext(providerUrl=[" +
					providerUrl + "], userName=[" + userName + "]) - creating InitialContext..." );
		}
		
		InitialContext ctx = null;
        
		try
		{
			// Get initial context
			Properties h = new Properties();
			
			String initialCtxFacName = getInitialContextFactoryClassName();
			// A null or blank factory name leaves the property unset, so InitialContext falls back
			// to the factory found in system properties or jndi.properties.
			if ( initialCtxFacName != null && initialCtxFacName.trim().length() > 0 ) {
				h.put( Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactoryClassName() );
			}
				
            // The provider URL is skipped when blank or when it equals "local-provider" ignoring
            // case and surrounding spaces. Example: " Local-Provider " adds no URL; a real URL is
            // stored untrimmed.
            if ( providerUrl != null && providerUrl.trim().length() > 0
            		&& ! providerUrl.trim().equalsIgnoreCase( LOCAL_PROVIDER ) ) {
                h.put( Context.PROVIDER_URL, providerUrl );
            }
            
            // Credentials are added only when non-blank, so an anonymous context gets neither
            // principal nor credentials.
            if ( userName != null && userName.trim().length() > 0 ) {
            	h.put( Context.SECURITY_PRINCIPAL, userName );
            }
            
            if ( password != null && password.trim().length() > 0 ) {
                h.put( Context.SECURITY_CREDENTIALS, password );    
            }
            
            // give chance to descendants to add their own properties
            addProprietaryInitialContextProperties( h );
            
            // Subclass properties are added just before construction and can replace any of the
            // values set above.
            ctx = new  InitialContext( h );
            
            return ctx;
            
        }
        catch( Throwable t )
        {
        	// Any failure, NamingException included, is wrapped unchecked so the method needs no
        	// throws clause.
        	throw new UndeclaredThrowableException( t );
        }
	}
	
	/**
	 * Create initial context without credentials
	 * 
	 * @param providerUrl
	 * @return InitialContext
	 */
	protected InitialContext createInitialContext( String providerUrl ) {
		// Passes null user and password, so the context carries no security properties.
		return(createInitialContext( providerUrl, null, null ) );
	}
	
	/*
	 * For some special cases the proprietary stuff for initial context
	 * can be added for some servers by overriding this method
	 */
	protected void addProprietaryInitialContextProperties( Properties p ) { 
	}


	// ---------------------------------------------------------------------------
	
	/**
	 * Create initial connection of Java Message Service
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @param jndiConFactoryName
	 * @return Connection
	 */
	public Connection createJmsConnection( String providerUrl, String userName, String password, String jndiConFactoryName ) {
		Context ctx = null;
        Connection connection = null;
        
        try {
        	if (LOGGER.isLoggable(LogLevel.DEBUG)) {
        		LOGGER.log(LogLevel.DEBUG, getClass().getCanonicalName() + ".createJmsConnection(providerUrl=[" +
        				providerUrl + "], userName=[" + userName + "], jndiConFactoryName=[" + jndiConFactoryName + "]) - creating InitialContext...");
        	}

           	// The same user name and password serve both the JNDI lookup and the JMS connection.
           	ctx = createInitialContext( providerUrl, userName, password );
           	// The looked-up object must be a ConnectionFactory; otherwise the ClassCastException
           	// is wrapped like any other failure.
           	ConnectionFactory connectionFactory = ( ConnectionFactory )ctx.lookup( jndiConFactoryName );
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {        	
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".createJmsConnection(providerUrl=[" + providerUrl + "], userName=[" + 
		            userName + "], jndiConFactoryName=[" + jndiConFactoryName + "]) - JMS ConnectionFactory is created: " + connectionFactory );
        	}

           	// Credentials are passed even when null; how the factory treats null credentials is up
           	// to the JMS provider.
           	connection = connectionFactory.createConnection( userName, password );
           	// The connection is returned open and unstarted, and the caller must close it; only
           	// the context is closed below.
           	return connection;
        }
        catch( Throwable t )
        {
        	throw new UndeclaredThrowableException( t );
        }
        finally
        {
        	// Closing the context does not affect the factory or connection already obtained from
        	// it.
        	if ( ctx != null ) {
        		try {
					ctx.close();
				} catch (Throwable t) {
					// Close failures are only logged at debug level so they cannot hide the
					// connection or the original exception.
					LOGGER.log( LogLevel.DEBUG, 
							LStr.make( "expCloseInitCtxWithName",
							getInitialContextFactoryClassName() == null ? "" : getInitialContextFactoryClassName(),
							providerUrl == null ? "" : providerUrl,
							jndiConFactoryName), t );
				}
        	} 

        }
	}
	
	/**
	 * Create initial connection queue of Java Message Service
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @param jndiConFactoryName
	 * @return QueueConnection
	 */
	public QueueConnection createJmsQueueConnection( String providerUrl, String userName, String password, 
		String jndiConFactoryName ) {
		Context ctx = null;
		QueueConnection connection = null;
        
        try {
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".createJmsQueueConnection(providerUrl=[" + providerUrl + "], userName=[" + 
        			userName + "], jndiConFactoryName=[" + jndiConFactoryName + "]) - creating InitialContext..." );
        	}

           	ctx = createInitialContext( providerUrl, userName, password );
           	// The factory bound under the name must implement QueueConnectionFactory, or the cast
           	// failure is wrapped and thrown.
           	QueueConnectionFactory connectionFactory = ( QueueConnectionFactory )ctx.lookup( jndiConFactoryName );
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".createJmsQueueConnection(providerUrl=[" + providerUrl + "], userName=[" + 
		            userName + "], jndiConFactoryName=[" + jndiConFactoryName + "]) - JMS ConnectionFactory is created: " + connectionFactory);
        	}

           	connection = connectionFactory.createQueueConnection( userName, password );
           	return connection;
        }
        catch( Throwable t )
        {
        	throw new UndeclaredThrowableException( t );
        }
        finally
        {
        	if ( ctx != null ) {
        		try {
					// Close failures on this path are ignored without logging.
					ctx.close();
				} catch (Throwable t) {}
        	} 

        }
	}
	
	/**
	 * Create initial connection topic of Java Message Service
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @param jndiConFactoryName
	 * @return TopicConnection
	 */
	public TopicConnection createJmsTopicConnection( String providerUrl, String userName, String password, 
		String jndiConFactoryName ) {
		Context ctx = null;
		TopicConnection connection = null;
        
        try {
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".createJmsTopicConnection(providerUrl=[" + providerUrl + "], userName=[" + 
        			userName + "], jndiConFactoryName=[" + jndiConFactoryName + "]) - creating InitialContext..." );
        	}

           	ctx = createInitialContext( providerUrl, userName, password );
           	// Topic variant of the queue method: the factory must implement
           	// TopicConnectionFactory.
           	TopicConnectionFactory connectionFactory = ( TopicConnectionFactory )ctx.lookup( jndiConFactoryName );
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".createJmsTopicConnection(providerUrl=[" + providerUrl + "], userName=[" + 
		            userName + "], jndiConFactoryName=[" + jndiConFactoryName + "]) - JMS ConnectionFactory is created: " + connectionFactory);
        	}

           	connection = connectionFactory.createTopicConnection( userName, password );
        }
        catch( Throwable t )
        {
        	throw new UndeclaredThrowableException( t );
        }
        finally
        {
        	if ( ctx != null ) {
        		try {
					ctx.close();
				} catch (Throwable t) {}
        	} 

        }
        
		// Returned after the finally block; a failure never reaches this line because the catch
		// always throws.
		return connection;
	}
	
	// ---------------------------------------------------------------------------	
	
	/**
	 * Connect to JMS Destination
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @param conFactoryJndiName
	 * @param destinationJndiName
	 * @param retVals
	 * @param queue
	 */
	private void connectToDestination( String providerUrl, String userName, String password, String conFactoryJndiName, 
			String destinationJndiName, Object [] retVals, boolean queue ) {

        Context ctx = null;
        Connection connection = null;
        Destination destination = null;
        
        try {
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".connectToDestination(providerUrl=[" + providerUrl + "], userName=[" + 
        			userName + "], conFactoryJndiName=[" + conFactoryJndiName + "]) - creating InitialContext..." );
        	}
     	
    		// Opens one context for both the factory and the destination lookup, then closes it in
    		// the finally block.
    		ctx = createInitialContext( providerUrl, userName, password );
            ConnectionFactory connectionFactory = ( ConnectionFactory )ctx.lookup( conFactoryJndiName );
        	if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
        		LOGGER.log( LogLevel.DEBUG, getClass().getCanonicalName() + 
        			".connectToDestination(providerUrl=[" + providerUrl + "], userName=[" + 
		            userName + "], jndiConFactoryName=[" + connectionFactory + "]) - JMS ConnectionFactory is created: " + connectionFactory );
        	}
		
            // The flag chooses the cast, so the factory must implement the queue or topic
            // interface; a mismatch is a ClassCastException that the catch wraps.
            if ( queue ) {
           		connection = ((QueueConnectionFactory)connectionFactory).createQueueConnection( userName, password );
           	}
            else {
            	connection = ((TopicConnectionFactory)connectionFactory).createTopicConnection( userName, password );
          	}
            	
           	// The destination is looked up only for a non-blank name; otherwise retVals[1] is set
           	// to null.
           	if ( destinationJndiName != null && destinationJndiName.trim().length() > 0 ) {
               	destination = ( Destination )ctx.lookup( destinationJndiName );
           	}
				         
           	// retVals must have at least three slots and is written only when every step succeeds:
           	// connection, destination, factory. The caller owns the open connection.
           	retVals[ 0 ] = connection;
           	retVals[ 1 ] = destination;
           	retVals[ 2 ] = connectionFactory;
        }
        catch( Throwable t )
        {
        	// A connection opened before a later failure, such as a failed destination lookup, is
        	// closed so it is not left open; close errors are ignored.
        	if ( connection != null ) {
        		try {
					connection.close();
				} catch (Throwable ce) {}
        	}
        	throw new UndeclaredThrowableException( t );
        }
        finally
        {
        	if ( ctx != null ) {
        		try {
					ctx.close();
				} catch (Throwable t) {}
        	} 
        }
	}
	
	// ---------------------------------------------------------------------------
	
	/**
	 * Connects to JMS queue.
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @param domain
	 * @param conFactoryJndiName
	 * @param destinationJndiName
	 * @param retVals
	 */
	public void connectToQueue( String providerUrl, String userName, String password, 
		String domain, String conFactoryJndiName, String destinationJndiName, 
		Object [] retVals ) {

		// The domain argument is not passed on; the queue flag alone selects the connection type.
		connectToDestination( providerUrl, userName, password, 
				conFactoryJndiName, destinationJndiName, retVals, true );
	}
	
	/**
	 * Connects to JMS topic
	 * 
	 * @param providerUrl
	 * @param userName
	 * @param password
	 * @param domain
	 * @param conFactoryJndiName
	 * @param destinationJndiName
	 * @param retVals
	 */
	public void connectToTopic( String providerUrl, String userName, 
		String password, String domain, String conFactoryJndiName, 
		String destinationJndiName, Object [] retVals ) {

		// Same as connectToQueue but with the topic flag, so the factory must be a
		// TopicConnectionFactory.
		connectToDestination( providerUrl, userName, password, 
				conFactoryJndiName, destinationJndiName, retVals, false );
	}
	
	// ---------------------------------------------------------------------------
	
	/**
	 * Checks whether destination is queue.
	 * 
	 * @param destination
	 * @return result
	 */
	public boolean isQueue( Destination destination ) {
		// instanceof is false for null and true for any subtype of Queue, temporary queues
		// included.
		return ( destination instanceof Queue );	
	}
	
	/**
	 * Does nothing; every context is already closed by the method that opened it, and connections
	 * belong to the caller.
	 */
	public void close() {
	}
}
