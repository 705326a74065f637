package com.mellano.aif.consumer.jaxws;

import com.mellano.aif.consumer.WebServicesSecSenderConfig;
import com.mellano.aif.consumer.WebServicesSecurityConfig;

import java.util.Map;

import javax.xml.ws.BindingProvider;

/**
 * Configures a client port of the WebLogic JAX-WS runtime: the sender's user name and password
 * go into the request context, where WebLogic's credential providers take them for basic
 * authentication and the <code>UsernameToken</code> of the WS-Security policy.
 */
public class WlsJaxWsConfigurator extends JaxWsConfigurator {

    /**
     * Puts the user name and password into the request context whether or not basic auth is
     * flagged. With no user, the context is left unchanged. port must be a BindingProvider, and
     * coreSession and resourceHandler must already be set.
     */
    @Override
    protected void configureWsSecurity(Object port, WebServicesSecurityConfig wssConfig) {
        if (wssConfig.hasSenderConfig()) {
            WebServicesSecSenderConfig sender = wssConfig.getSenderConfig(coreSession, resourceHandler.getResourceName());
            WebServicesSecSenderConfig.UserAuthentication user = sender.getUserAuth();
            if (user != null) {
                Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
                requestContext.put(BindingProvider.USERNAME_PROPERTY, user.getUsername());
                requestContext.put(BindingProvider.PASSWORD_PROPERTY, user.getPassword());
            }
        }
    }
}
