package com.mellano.aif.consumer.jaxws;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.WebServicesSecSenderConfig;
import com.mellano.aif.consumer.WebServicesSecurityConfig;
import com.mellano.aif.consumer.WebSvcResourceHandler;

import javax.xml.ws.BindingProvider;

/**
 * Attaches the security of a web service resource to a client port of the WebSphere JAX-WS
 * runtime. On WebSphere the message-level WS-Security is applied by the policy set bound to
 * the service client; what the code attaches is the sender's HTTP basic authentication.
 */
public class WasSecurityConfigurationHelper extends JaxWsSecurityAttacher {

    /**
     * Holds no state, so one shared instance serves all ports.
     */
    private static final WasSecurityConfigurationHelper instance = new WasSecurityConfigurationHelper();

    public static WasSecurityConfigurationHelper getInstance() {
        return instance;
    }

    /**
     * Attaches only HTTP basic authentication. It does so only when there is a sender config,
     * basic auth is flagged and a user is set. port must be a BindingProvider.
     */
    @Override
    public void attachSecurity(WebSvcResourceHandler resourceHandler, CoreSession coreSession, Object port,
            WebServicesSecurityConfig wssConfig) throws Exception {
        if (wssConfig.hasSenderConfig()) {
            WebServicesSecSenderConfig sender = wssConfig.getSenderConfig(coreSession, resourceHandler.getResourceName());
            if (sender.isBasicAuth() && sender.getUserAuth() != null) {
                attachBasicAuthentication((BindingProvider) port, sender.getUserAuth());
            }
        }
    }
}
