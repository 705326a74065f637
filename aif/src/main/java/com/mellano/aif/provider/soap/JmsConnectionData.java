/*
 * Mutable holder for the JMS lookup settings a dialect can take from a port element: JNDI provider
 * URL, connection factory name, queue name, context path and service name.
 */
package com.mellano.aif.provider.soap;

public class JmsConnectionData {

    public JmsConnectionData() {
    }

    public String getJndiProviderURL() {
        return jndiProviderURL;
    }

    public void setJndiProviderURL(String jndiProviderURL) {
        this.jndiProviderURL = jndiProviderURL;
    }

    public String getConnectionFactoryJNDI() {
        return connectionFactoryJNDI;
    }

    public void setConnectionFactoryJNDI(String connectionFactoryJNDI) {
        this.connectionFactoryJNDI = connectionFactoryJNDI;
    }

    public String getQJNDI() {
        return QJNDI;
    }

    public void setQJNDI(String QJNDI) {
        this.QJNDI = QJNDI;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * The context path is not required, so the other four values being set is enough.
     */
    public boolean isComplete() {
        return getConnectionFactoryJNDI() != null &&
               getJndiProviderURL() != null &&
               getQJNDI() != null &&
               getServiceName() != null;
    }
    
    /**
     * The context path is ignored here as well, so an object holding only a context path counts as
     * empty; a partly filled object is neither empty nor complete.
     */
    public boolean isEmpty() {
        return getConnectionFactoryJNDI() == null &&
               getJndiProviderURL() == null &&
               getQJNDI() == null &&
               getServiceName() == null;
    }

    protected String jndiProviderURL = null;
    protected String connectionFactoryJNDI = null;
    protected String QJNDI = null;
    protected String contextPath = null;
    protected String serviceName = null;
}
