/*
 * Configurator whose WS-Security step delegates to the shared WasSecurityConfigurationHelper. It
 * passes along the resource handler, session and security config that were set on it.
 */
package com.mellano.aif.consumer.jaxws;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.WebServicesSecurityConfig;

public class WasJaxWsConfigurator extends JaxWsConfigurator {

    @Override
    protected void configureWsSecurity(Object port, WebServicesSecurityConfig wssConfig) {
        WasSecurityConfigurationHelper helper = WasSecurityConfigurationHelper.getInstance();

        try {
            helper.attachSecurity(resourceHandler, coreSession, port, wssConfig);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // A checked exception is wrapped, with a message naming the service location and
            // resource.
            throw new CoreRuntimeException(LStr.make("expConsumerWSSConfig", serviceLocation,
                    resourceHandler.getResourceName()), e);
        }
    }
}
