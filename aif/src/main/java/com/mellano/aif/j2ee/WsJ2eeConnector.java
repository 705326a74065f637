/*
 * Supplies the WebSphere specifics for the JAAS connector: the WSLogin module, the WebSphere
 * initial context factory, and running actions through WSSubject.doAs. Each login context it
 * builds owns a JNDI initial context. The context overrides doLogout, so the real logout also
 * closes that initial context.
 */
package com.mellano.aif.j2ee;

import mellano.core.logging.LogLevel;

import com.mellano.aif.LStr;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class WsJ2eeConnector extends JAASAwareJ2eeConnector {
	private static final String ASM_CUSTOM_REALM_NAME = "customRealm";
	private static final String NO_PASSWORD = "none";
	
	private static final String WAS_JAAS_LOGIN_MODULE = "WSLogin";

	protected String getJaasLoginModuleName() {
		return WAS_JAAS_LOGIN_MODULE;
	}
	
	public ContainerType getContainerType() {
		return ContainerType.WebSphere;
	}
	
	public String getInitialContextFactoryClassName() {
		return INITIAL_CONTEXT_FACTORY_CLASS_WS;
	}
	
	protected Object executeAction(Subject subject, PrivilegedAction action) {
		return WSSubject.doAs(subject, action);
	}
	
	public void close() {
	}
	
	protected LoginContext createLoginContext(String user, String password,
			String providerUrl) throws LoginException {
		final InitialContext ictx = createInitialContext(providerUrl);
		try {
			// Any failure of this lookup is rethrown unchecked as UndeclaredThrowableException, so
			// the method fails before any login context exists.
			ictx.lookup("");
		} catch (Throwable t) {
			throw new UndeclaredThrowableException(t);
		}

		// An empty password is replaced by a single blank
		if (password == null || password.length() == 0) {
			password = " ";
		}
		// This form passes no realm to the callback handler. A password made only of spaces is
		// kept as is here, whereas the five-argument form would replace it with "none".
		return new AifLoginContext(getJaasLoginModuleName(),
				new WSCallbackHandlerImpl(user, password)) {
			// doLogout is what the cache calls to end an idle context, so closing the initial
			// context here ties its life to the login context.
			public void doLogout() throws LoginException {
				super.doLogout();
				try {
					ictx.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}
	
	protected LoginContext createLoginContext(String user, String password,
			String providerUrl, String secRealmName)
			throws LoginException {
		// Forwards to the five-argument form with WSLogin as the module.
		return createLoginContext(user, password, providerUrl, secRealmName, getJaasLoginModuleName());
	}

	
	protected LoginContext createLoginContext(String user, String password,
			String providerUrl, String secRealmName, String jaasModuleName)
			throws LoginException {

		if (secRealmName == null || secRealmName.length() == 0) {
			// Fall back to the custom realm name
			secRealmName = ASM_CUSTOM_REALM_NAME;
		}

		final InitialContext ictx = createInitialContext(providerUrl);
		try {
			ictx.lookup("");
		} catch (Throwable t) {
			throw new UndeclaredThrowableException(t);
		}

		// A blank password is replaced by a placeholder value
		if (password == null || password.trim().length() == 0) {
			password = NO_PASSWORD;
		}
		if (jaasModuleName == null || jaasModuleName.trim().length() == 0) {
			jaasModuleName = getJaasLoginModuleName();
		}
		return new AifLoginContext(jaasModuleName,
				new WSCallbackHandlerImpl(user, secRealmName, password)) {
			public void doLogout() throws LoginException {
				super.doLogout();
				try {
					ictx.close();
				} catch (Throwable t) {
					// Close failures are only logged at debug level, with the factory class and
					// provider URL, after the JAAS logout has already completed.
					LOGGER.log(LogLevel.DEBUG, LStr.make("expCloseInitCtx",
							getInitialContextFactoryClassName(), providerUrl == null ? "" : providerUrl), t);
				}
			}
		};
	}
	
	protected void addProprietaryInitialContextProperties(Properties p) {
		// Request a cleared JNDI object cache
		p.put("com.ibm.websphere.naming.jndicache.cacheobject", "cleared");
	}
	


	public static final String INITIAL_CONTEXT_FACTORY_CLASS_WS = "com.ibm.websphere.naming.WsnInitialContextFactory";
}
