/*
 * Singleton that maps a proxy's vendor to a new configurator on each call. WAS and WLS map
 * directly. GENERIC reads the system property com.mellano.aif.jaxws.consumer.vendor. If that
 * property names an enum constant, the configurator for that vendor is returned; otherwise the
 * generic configurator is returned.
 */
package com.mellano.aif.consumer.jaxws;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.generic.GenericJaxWsConfigurator;
import com.mellano.aif.tools.ArgUtil;

public class JaxWsConfiguratorFactory {

    private Logger LOGGER = Logger.getLogger(JaxWsConfiguratorFactory.class.getName());

    private static final String PROP_VENDOR_OVERRIDE = "com.mellano.aif.jaxws.consumer.vendor";

    private static final JaxWsConfiguratorFactory instance = new JaxWsConfiguratorFactory();

    public static JaxWsConfiguratorFactory getInstance() {
        return instance;
    }

    private JaxWsConfiguratorFactory() {
    }

    public JaxWsConfigurator getJaxWsConfigurator(JaxWsProxy.JaxWsVendor vendor) {
        JaxWsConfigurator configurator = null;
        // A null vendor makes the switch throw NullPointerException.
        switch (vendor) {
            case WAS:
                configurator = new WasJaxWsConfigurator();
                break;

            case WLS:
                configurator = new WlsJaxWsConfigurator();
                break;

            case GENERIC:
                // The property is read on every call, so a change affects later calls.
                String vendorProperty = System.getProperty(PROP_VENDOR_OVERRIDE);
                if (!ArgUtil.isEmptyStr(vendorProperty)) {
                    // vendor override found, attempt to parse it
                    JaxWsProxy.JaxWsVendor vendorOverride = JaxWsProxy.JaxWsVendor.GENERIC;
                    try {
                        // valueOf needs the exact constant name: "WLS" gives a
                        // WlsJaxWsConfigurator, while "wls" or " WLS" throws and ends in the
                        // generic fallback.
                        vendorOverride = JaxWsProxy.JaxWsVendor.valueOf(vendorProperty);
                        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                            LOGGER.log(LogLevel.DEBUG,
                                    LStr.make("msgConfigureJaxwsConsumerVendor", vendorProperty).toString());
                        }
                        switch (vendorOverride) {
                            case WAS:
                                configurator = new WasJaxWsConfigurator();
                                break;

                            case WLS:
                                configurator = new WlsJaxWsConfigurator();
                                break;

                            case GENERIC:
                                configurator = new GenericJaxWsConfigurator();

                        }
                        // This break exits the outer switch, so a parsed override skips the
                        // generic assignment below.
                        break;

                    } catch (Throwable t) {
                        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                            LOGGER.log(LogLevel.DEBUG,
                                    LStr.make("msgCantConfigureJaxwsConsumerVendor", vendorProperty).toString(), t);
                        }
                    }
                }
                // vendor not overriden, switch to generic
                configurator = new GenericJaxWsConfigurator();

        }
        return configurator;
    }
}
