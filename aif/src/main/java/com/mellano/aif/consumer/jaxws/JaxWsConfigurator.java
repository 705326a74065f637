package com.mellano.aif.consumer.jaxws;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.WebServicesSecurityConfig;
import com.mellano.aif.consumer.WebSvcResourceHandler;

import java.net.URL;
import java.util.List;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

/**
 * Configures aspects of a web-service for a JAX WS runtime.
 */
public class JaxWsConfigurator {

	// ----------------------------------------------------------------------------
	// Constants

	/**
	 * Possible names of properties for connection and request timeouts.
	 */
	private static final String[] TIMEOUT_PROPS = new String[] {"com.sun.xml.internal.ws.connect.timeout",
	  		"com.sun.xml.internal.ws.request.timeout", "com.sun.xml.ws.connect.timeout",
	  		"com.sun.xml.ws.request.timeout"};

	// ----------------------------------------------------------------------------
	// Class variables

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(JaxWsConfigurator.class.getName());

	// ----------------------------------------------------------------------------
	// Instance variables

	private AifHandlerResolver aifHandlerResolver = new AifHandlerResolver();

	/**
	 * Resource handler of the web-service client.
	 */
	protected WebSvcResourceHandler resourceHandler;

	/**
	 * Core session.
	 */
	protected CoreSession coreSession;

	/**
	 * The service location as used for connecting to an external web-service.
	 */
	protected URL serviceLocation;

	/**
	 * WS-* configuration data (like in the context of WSIT), may be null.
	 */
	protected WebServicesSecurityConfig wssConfig;

	/**
	 * Timeout for the web-service client (if set to 0, the default will be used).
	 */
	protected int timeout;

	// ----------------------------------------------------------

	public void registerHandlers(Service service) {
		// This is the same resolver that addHandler fills, so handlers passed to setJaxwsHandlers
		// reach this service.
		service.setHandlerResolver( aifHandlerResolver );
	}

	protected void addHandler(Handler handler) {
		aifHandlerResolver.addHandler(handler);
	}

	/**
	 * Sets the endpoint address and timeouts on the port, then applies security. The service
	 * location must be set first, otherwise this throws a NullPointerException. The port must
	 * implement BindingProvider.
	 */
	public void configureWebService(Object port) {
		// The endpoint address is set on the port at runtime.
		String serviceLocationName = this.serviceLocation.toExternalForm();

		BindingProvider bp = (BindingProvider) port;
		bp.getRequestContext().put(
				BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceLocationName);

		// set timeout if it is specified
	    if ( this.timeout > 0 ) {
	    	// Each timeout is written under both the JDK-internal and the standalone JAX-WS
	    	// property names, since either runtime may be in use. The same value serves as connect
	    	// and request timeout. A zero or negative timeout sets nothing, so the runtime
	    	// defaults apply.
	    	for ( String timeoutProp : TIMEOUT_PROPS ) {
	    		bp.getRequestContext().put( timeoutProp, this.timeout );
	    	}
	    }

		if ( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
			// Any exception while building the debug message, such as one from an unset resource
			// handler, is caught here so logging never stops configuration.
			try {
				LOGGER.log( LogLevel.DEBUG,
					LStr.make( "msgConfigureJaxwsConsumer" ).toString(),
					new Object[] { serviceLocationName,
							this.resourceHandler.getResourceName(),
							port.getClass().getName() } );
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}

		// Security runs last, after the address and timeouts are set. It is skipped when there is
		// no config, or when the config has neither a sender nor a receiver part.
		if ( this.wssConfig != null ) {
			if ( this.wssConfig.hasSenderConfig() || this.wssConfig.hasReceiverConfig() ) {
				configureWsSecurity(port, this.wssConfig);
			}
		}
    }

	/**
	 * Configure web services security (WSS) data on the given client stub.
	 * The default does nothing. Subclasses may for instance set the WSIT props
	 * of the client port.
	 */
	protected void configureWsSecurity(Object port, WebServicesSecurityConfig wssConfig) {
	}

	// ----------------------------------------------------------

	public void setServiceLocation(URL serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	public void setWssConfig(WebServicesSecurityConfig wssConfig) {
		this.wssConfig = wssConfig;
	}

	public void setCoreSession(CoreSession coreSession) {
		this.coreSession = coreSession;
	}

	public void setResourceHandler(WebSvcResourceHandler resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	// ----------------------------------------------------------

	public URL getServiceLocation() {
		return this.serviceLocation;
	}

	public WebServicesSecurityConfig getWssConfig() {
		return this.wssConfig;
	}

	public CoreSession getCoreSession() {
		return this.coreSession;
	}

	public WebSvcResourceHandler getResourceHandler() {
		return this.resourceHandler;
	}

	// ----------------------------------------------------------------------------
	// Injection of JAX WS handlers

	/**
	 * Adds the given JAX WS handlers to the handler resolver.
	 * The list may be null which is equivalent to empty list.
	 */
	public void setJaxwsHandlers( List<Handler<? extends MessageContext>> jaxWsHandlers ) {
		if ( jaxWsHandlers != null ) {
			for ( Handler<? extends MessageContext> handler : jaxWsHandlers ) {
				addHandler(handler);
			}
		}
	}

	// ----------------------------------------------------------------------------
	// Timeout

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	// ----------------------------------------------------------------------------
}
