/*
 * Holds the core session, web-services security configuration and resource handler that the
 * generic JAX-WS code stores per thread.
 */
package com.mellano.aif.consumer.jaxws.generic;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.ResourceHandler;
import com.mellano.aif.consumer.WebServicesSecurityConfig;

class SecurityContext {
	private CoreSession coreSession; 
	private WebServicesSecurityConfig wssConfig;
	private ResourceHandler resourceHandler;
	
	/**
	 * All three values are fixed here, since the class has no setters; any of them may be null,
	 * because nothing is checked.
	 */
	public SecurityContext(CoreSession coreSession,
			WebServicesSecurityConfig wssConfig, ResourceHandler resourceHandler) {
		this.coreSession = coreSession;
		this.wssConfig = wssConfig;
		this.resourceHandler = resourceHandler;
	}
	
	public CoreSession getCoreSession() {
		return coreSession;
	}
	public WebServicesSecurityConfig getWssConfig() {
		return wssConfig;
	}
	public ResourceHandler getResourceHandler() {
		return resourceHandler;
	}	
}
