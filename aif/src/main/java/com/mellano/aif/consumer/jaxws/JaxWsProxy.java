/*
 * Base for typed service proxies that build one port lazily and cache it per proxy instance. The
 * first getPort call creates the Service from the WSDL location and lets the configurator, if any,
 * install its handler resolver before the port is obtained. Every call then reapplies the
 * configurator's endpoint and security settings to the cached port.
 */
package com.mellano.aif.consumer.jaxws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public abstract class JaxWsProxy<T> {

    public enum JaxWsVendor {
        WAS, WLS, GENERIC
    }

    protected URL wsdlLocation;

    private JaxWsConfigurator configurator;

    private T port;

    protected JaxWsProxy(URL wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    public abstract JaxWsVendor getVendor();

    public void setConfigurator(JaxWsConfigurator configurator) {
        this.configurator = configurator;
    }

    protected T getPort(Class<T> seiClass, QName serviceQName, QName portQName, String operationId) {

        if (port == null) {
            Service service = Service.create(wsdlLocation, serviceQName);

            // The resolver is set before getPort so that the new port picks up the handler chain.
            if (configurator != null) {
                configurator.registerHandlers(service);
            }

            port = getPort(seiClass, service, portQName);
        }

        if (configurator != null) {
            configurator.configureWebService(port);
        }

        return port;
    }

    /**
     * Subclasses can override this to create the port another way.
     */
    protected T getPort(Class<T> seiClass, Service service, QName portQName) {
        return service.getPort(portQName, seiClass);
    }
}
