/*
 * Supplies the WebLogic specifics for the JAAS connector: the WLLogin module, the initial context
 * factory, and running actions as a subject through Security.runAs. It also builds login contexts
 * whose callback handler carries the user, the password and, optionally, the provider URL.
 */
package com.mellano.aif.j2ee;

import com.mellano.aif.util.ClassUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.PrivilegedAction;

import javax.jms.Destination;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.extensions.WLDestination;
import weblogic.security.Security;
import weblogic.security.auth.callback.URLCallback;

public final class WlsJ2eeConnector extends JAASAwareJ2eeConnector {
	private final static String INITIAL_CONTEXT_FACTORY_CLASS = "weblogic.jndi.WLInitialContextFactory";
	private final static String WLS_JAAS_LOGIN_MODULE = "WLLogin";

	protected String getJaasLoginModuleName() {
		return WLS_JAAS_LOGIN_MODULE;
	}

	public ContainerType getContainerType() {
		return ContainerType.WebLogic;
	}

	public String getInitialContextFactoryClassName() {
		return INITIAL_CONTEXT_FACTORY_CLASS;
	}

	/**
	 * Runs the action with the given subject as the current identity through the WebLogic security
	 * API.
	 */
	protected Object executeAction(Subject subject, PrivilegedAction action) {
		return Security.runAs(subject, action);
	}

	public void close() {
	}
	
	protected LoginContext createLoginContext(String user, String password,
	String providerUrl) throws LoginException {
		// Both shorter overloads forward to the five-argument form with WLLogin as the module.
		return createLoginContext(user, password, providerUrl, null, getJaasLoginModuleName());
	}
	
	protected LoginContext createLoginContext(String user, String password,
	String providerUrl, String secRealmName)
	throws LoginException {
		return createLoginContext(user, password, providerUrl, secRealmName, getJaasLoginModuleName());
	}

	
	protected LoginContext createLoginContext(String user, String password,
	String providerUrl, String secRealmName, String jaasModuleName)
			throws LoginException {
		// A null or blank module name falls back to WLLogin.
		if (jaasModuleName == null || jaasModuleName.trim().length() == 0) {
			jaasModuleName = getJaasLoginModuleName();
		}
		// A missing or blank provider URL, or "local-provider" in any letter case with any
		// surrounding spaces, yields a handler built without a URL.
		if (providerUrl == null || providerUrl.trim().length() <= 0
				|| providerUrl.trim().equalsIgnoreCase("local-provider")) {
			return new AifLoginContext(jaasModuleName,	new SimpleCallbackHandler(user,
					password));
		} else {
			return new AifLoginContext(jaasModuleName, new SimpleCallbackHandler(user,
					password, providerUrl));
		}
	}	

	public boolean isQueue(Destination destination) {
		if (destination instanceof WLDestination) {
			return ((WLDestination) destination).isQueue();
		} else if (destination instanceof weblogic.jms.common.Destination) {
			return ((DestinationImpl) destination).isQueue();
		}
		return super.isQueue(destination);
	}

	/**
	 * Prefers WebLogic's URLCallbackHandler, built by reflection. When that class or constructor
	 * is unavailable, or construction fails, handler stays null and handle fills Name, URL and
	 * Password callbacks itself.
	 */
	private static class SimpleCallbackHandler implements CallbackHandler {
		private final CallbackHandler handler;
		private final String username;
		private final String password;
		private final String url;

		public SimpleCallbackHandler(String pUsername, String pPassword) {
			this.username = pUsername;
			this.password = pPassword;
			this.url = null;
			// The password is turned into bytes in the platform default charset, matching the
			// byte-array parameter of the reflected constructor.
			byte[] passwordBytes = pPassword == null ? null : pPassword.getBytes();
			handler = getCallbackHandler(new Object[]{pUsername,passwordBytes});
		}

		public SimpleCallbackHandler(String pUsername, String pPassword, String pUrl) {
			this.username = pUsername;
			this.password = pPassword;
			this.url = pUrl;
			byte[] passwordBytes = pPassword == null ? null : pPassword.getBytes();
			handler = getCallbackHandler(new Object[]{pUsername,passwordBytes,pUrl});
		}


		public void handle(Callback[] callbacks) throws IOException,
				UnsupportedCallbackException
		{
			if (handler != null) {
				handler.handle(callbacks);
				return;
			}
			// Fallback path: any callback type other than these three aborts with
			// UnsupportedCallbackException.
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof NameCallback) {
					NameCallback nc = (NameCallback) callbacks[i];
					nc.setName(username);
				} else if (callbacks[i] instanceof URLCallback) {
					URLCallback uc = (URLCallback) callbacks[i];
					uc.setURL(url);
				} else if (callbacks[i] instanceof PasswordCallback) {
					PasswordCallback pc = (PasswordCallback) callbacks[i];
					pc.setPassword(password == null ? null : password.toCharArray());
				} else {
					throw new UnsupportedCallbackException(callbacks[i],
							"Unrecognized Callback");
				}
			}
		}


		/**
		 * Both constructors are resolved once, at class initialisation. Each is null when the
		 * class, or a constructor with that exact signature, cannot be found.
		 */
		private static final Constructor constructor2 = getCallbackConstructor(new Class[]{String.class,new byte[0].getClass()});
		private static final Constructor constructor3 = getCallbackConstructor(new Class[]{String.class,new byte[0].getClass(),String.class});

		private static Constructor getCallbackConstructor(Class[] paramTypes) {
			try {
				Class handlerCls = ClassUtil.safeForName("weblogic.security.URLCallbackHandler");
				Constructor cons = handlerCls.getConstructor(paramTypes);
				return cons;
			}
			catch(Exception ignored) {
				return null;
			}
		}

		private static CallbackHandler getCallbackHandler(Object[] params) {
			try {
				// Three parameters select the constructor that also takes the URL. A null
				// constructor or any construction failure returns null, which switches handle to
				// the fallback.
				Constructor cons = params.length > 2 ? constructor3 : constructor2;
				if (cons == null) {
					return null;
				}
				return (CallbackHandler)cons.newInstance(params);
			}
			catch(Exception ignored)
			{
				return null;
			}
		}
	}
}
