/*
 * Starts a JMX connector server for a given MBean server at the service URL read from
 * JmxConfigInfo. For any server type other than JSR160, it first removes any object already bound
 * in JNDI under the name taken from that URL's path. getInitialContext builds the JNDI context for
 * that removal, adding a vendor context factory and proxy credentials only for the WebLogic and
 * WebSphere types. Naming failures during removal are ignored, while startConnectorServer wraps
 * every other failure in AifManagementException.
 */
package com.mellano.aif.management;

import com.mellano.aif.LStr;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JmxUtil {
	public static final String WEBLOGIC = "WebLogic";    // App Server Weblogic
	public static final String WEBSPHERE = "WebSphere";  // App Server Websphere
	public static final String JSR160 = "JSR160";        // MBeans Standalone
	// Constants
	private static final String WEBSPHERE_INITIAL_CONTEXT_FACTORY_CLASS = "com.ibm.websphere.naming.WsnInitialContextFactory";
	private static final String WEBLOGIC_INITIAL_CONTEXT_FACTORY_CLASS = "weblogic.jndi.WLInitialContextFactory";

	public static void startConnectorServer(MBeanServer mbServ) {

		JMXConnectorServer connServ = null;
		try {
			JMXServiceURL address = new JMXServiceURL(JmxConfigInfo.get()
					.getServiceUrl());
			Map env = new HashMap();
			connServ = JMXConnectorServerFactory.newJMXConnectorServer(address,
					env, mbServ);
			// Nothing is started if the new server already reports active; the unbind must come
			// before start so that the old binding is gone before this server starts.
			if (!connServ.isActive()) {

				// This is a case-sensitive match on JSR160; a null server type throws here and
				// reaches the catch below.
				if (!JmxConfigInfo.get().getServerType().equals(JSR160))
					unbindConnectorServer(address.getURLPath());

				connServ.start();
			}
		} catch (Exception e) {
			throw new AifManagementException(LStr.make(
					"expAifManagementError", 
					JmxUtil.class.getName()), e);
		}
	}

	/**
	 * this method return the initial-context of current application-server
	 * 
	 * @return J2EE InitialCotext
	 * @throws NamingException
	 */
	public static InitialContext getInitialContext() throws NamingException {

		Hashtable props = new Hashtable();
		String providerUrl = JmxConfigInfo.get().getProviderUrl();
		// A blank value, or local-provider in any case, leaves PROVIDER_URL unset so the context
		// uses environment defaults; otherwise the untrimmed value is stored.
		if ((providerUrl != null) && (providerUrl.trim().length() > 0)
				&& (!providerUrl.trim().equalsIgnoreCase("local-provider")))
			props.put(javax.naming.Context.PROVIDER_URL, providerUrl);

		String serverType = JmxConfigInfo.get().getServerType();
		boolean isAppServer = false;
		if (serverType != null) {
			// The server type is trimmed and matched case-insensitively, so " weblogic" selects
			// the WebLogic factory; any other type sets no factory and no credentials.
			if (serverType.trim().equalsIgnoreCase(WEBLOGIC)) {

				isAppServer = true;
				props.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,
						WEBLOGIC_INITIAL_CONTEXT_FACTORY_CLASS);
			} else if (serverType.trim().equalsIgnoreCase(WEBSPHERE)) {
				isAppServer = true;
				props.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,
						WEBSPHERE_INITIAL_CONTEXT_FACTORY_CLASS);
			}
		}

		if (isAppServer) {
			// Hashtable rejects null values, so the two app-server types need both a proxy user
			// and a proxy password configured.
			String proxyUser = JmxConfigInfo.get().getProxyUser();
			props.put(javax.naming.Context.SECURITY_PRINCIPAL, proxyUser);

			String proxyPassword = JmxConfigInfo.get().getProxyPassword();
			props.put(javax.naming.Context.SECURITY_CREDENTIALS, proxyPassword);

		}

		InitialContext ctx = new InitialContext(props);
		return ctx;
	}

	/**
	 * This method checks if the input paramete string str is null or empty
	 * 
	 * @param str
	 * @return true or false
	 */
	public static boolean isStrNull(String str) {

		if (str == null || str.trim().length() <= 0)
			return true;
		return false;
	}

	/**
	 * This method unbinds the AdapterName from the Naming-Context. It retrieves
	 * the last AdapterName after the // token from the ConectorServer-Url.
	 */
	private static void unbindConnectorServer(String lookupStr) {
		if (isStrNull(lookupStr))
			return;

		try {
			int index = lookupStr.lastIndexOf("//");
			if (index != -1) {
				lookupStr = lookupStr.substring(
						lookupStr.lastIndexOf("//") + 2);

				index = lookupStr.indexOf("/");
				if (index != -1) {
					lookupStr = lookupStr.substring(index + 1);
				}

				InitialContext ctx = getInitialContext();
				if (ctx != null) {
					// A missing name makes lookup throw a NamingException, which the catch
					// swallows, so unbind runs only for a bound name.
					Object obj = ctx.lookup(lookupStr);
					if (obj != null)
						ctx.unbind(lookupStr);
				}
			}
		} catch (NamingException e) {
			// lookup and unbind failures are ignored
		} //try-catch
	}
} //class
