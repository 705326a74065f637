/*
 * Base configurator that holds per-service settings (location, session, resource handler and
 * security config) and applies them to a JAX-WS port. registerHandlers installs this instance's
 * own handler resolver on a Service, and addHandler and setJaxwsHandlers extend that resolver's
 * chain. configureWebService sets the endpoint address from serviceLocation and logs at DEBUG. It
 * then calls the configureWsSecurity hook only when a sender or receiver security config exists;
 * the base hook does nothing, and subclasses supply the vendor work. The setters must run before
 * configureWebService.
 */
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

public class JaxWsConfigurator {
    /**
     * Each configurator owns its resolver, and the logging handler stays first in its chain, ahead
     * of every handler added here.
     */
    private AifHandlerResolver aifHandlerResolver = new AifHandlerResolver();
    private Logger LOGGER = Logger.getLogger(JaxWsConfigurator.class.getName());
    protected WebSvcResourceHandler resourceHandler;
    protected CoreSession coreSession;
    protected URL serviceLocation;
    protected WebServicesSecurityConfig wssConfig;

    public JaxWsConfigurator() {

    }

    public void registerHandlers(Service service) {
        service.setHandlerResolver(aifHandlerResolver);
    }

    protected void addHandler(Handler handler) {
        aifHandlerResolver.addHandler(handler);
    }

    public void configureWebService(Object port) {
        // serviceLocation must be set first; a null location throws NullPointerException here.
        String serviceLocationName = serviceLocation.toExternalForm();
        // Ports obtained from a JAX-WS Service implement BindingProvider, which this cast
        // requires.
        BindingProvider bp = (BindingProvider) port;
        // Setting the address on every call points the cached port at the current serviceLocation,
        // overriding the WSDL address.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceLocationName);

        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            // Failures while building the log message, such as a null resourceHandler, are printed
            // and ignored so configuration goes on.
            try {
                LOGGER.log(LogLevel.DEBUG,
                        LStr.make("msgConfigureJaxwsConsumer").toString(), new Object[] {serviceLocationName,
                                resourceHandler.getResourceName(), port.getClass().getName()});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // configure WSS after URL configuration
        if ((wssConfig != null) && (wssConfig.hasSenderConfig() || wssConfig.hasReceiverConfig())) {
            configureWsSecurity(port, wssConfig);
        }
    }

    /**
     * Configures the JAX-WS endpoint in order to add WS Security to the specific appserver's implementation. The method
     * is sublcassed by vendor-implemented classes.
     */
    protected void configureWsSecurity(Object port, WebServicesSecurityConfig wssConfig) {

    }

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

    public URL getServiceLocation() {
        return serviceLocation;
    }

    public WebServicesSecurityConfig getWssConfig() {
        return wssConfig;
    }

    public CoreSession getCoreSession() {
        return coreSession;
    }

    public WebSvcResourceHandler getResourceHandler() {
        return resourceHandler;
    }

    @SuppressWarnings("unchecked")
    public void setJaxwsHandlers(List<Handler<? extends MessageContext>> handlers) {
        // A null list is ignored; handlers are appended in list order after those already present.
        if (handlers != null) {
            for (Handler handler : handlers) {
                addHandler(handler);
            }
        }
    }
}
