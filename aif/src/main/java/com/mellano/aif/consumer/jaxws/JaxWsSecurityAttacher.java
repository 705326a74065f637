/*
 * Base for vendor-specific helpers that attach WS-Security to a port. Subclasses implement
 * attachSecurity. attachBasicAuthentication copies HTTP basic credentials from a sender
 * configuration into the port's request context.
 */
package com.mellano.aif.consumer.jaxws;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.WebServicesSecSenderConfig;
import com.mellano.aif.consumer.WebServicesSecurityConfig;
import com.mellano.aif.consumer.WebSvcResourceHandler;
import com.mellano.aif.util.StringHelper;

import java.util.Map;

import javax.xml.ws.BindingProvider;

public abstract class JaxWsSecurityAttacher {

    public JaxWsSecurityAttacher() {
        super();
    }

    public abstract void attachSecurity(WebSvcResourceHandler resourceHandler, CoreSession coreSession, Object port,
            WebServicesSecurityConfig wssConfig) throws Exception;

    protected void attachBasicAuthentication(BindingProvider bindingProvider,
            WebServicesSecSenderConfig.UserAuthentication userAuthentication) {
        String username = userAuthentication.getUsername();
        String password = userAuthentication.getPassword();

        // The request context is written in place and not cleared, so any value already stored in
        // it remains.
        Map<String, Object> requestContext = bindingProvider.getRequestContext();

        // Each credential is stored only when present. A missing password therefore leaves any
        // password set earlier on the same port in place.
        if (!StringHelper.isStrNull(username)) {
            requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
        }

        if (!StringHelper.isStrNull(password)) {
            requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
        }
    }

}
