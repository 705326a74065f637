/*
 * Gives JAX-WS ports a per-thread security context and an authentication handler.
 * configureWsSecurity bundles the inherited core session, the security configuration and the
 * resource handler into a SecurityContext and stores it in the SecurityProvider for the calling
 * thread, while setJaxwsHandlers adds the AuthHandler.
 */
package com.mellano.aif.consumer.jaxws.generic;

import com.mellano.aif.consumer.WebServicesSecurityConfig;
import com.mellano.aif.consumer.jaxws.JaxWsConfigurator;

import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

public class GenericJaxWsConfigurator extends JaxWsConfigurator {

	private AuthHandler authHandler = new AuthHandler();
	
	@Override
	protected void configureWsSecurity(Object port, WebServicesSecurityConfig wssConfig) {
		SecurityContext securityContext = new SecurityContext(coreSession, wssConfig, resourceHandler);
		SecurityProvider.getInstance().setSecurityContext(securityContext);
	}

	@Override
	public void setJaxwsHandlers(List<Handler<? extends MessageContext>> jaxWsHandlers) {
		super.setJaxwsHandlers(jaxWsHandlers);
		// The handler is added after the superclass has taken the new list, so each reset of the
		// handlers still ends with this one shared AuthHandler instance included.
		addHandler(authHandler);
	}
}
