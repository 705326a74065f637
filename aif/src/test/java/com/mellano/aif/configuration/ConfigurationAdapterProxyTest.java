package com.mellano.aif.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The configuration the tools set through ConfigurationManager: a property that none of the adapters supports
 * has the support level Unsupported, and its typed setter is refused as unsupported.
 */
public class ConfigurationAdapterProxyTest {

    @Test
    public void aPropertyThatNoAdapterSupportsIsNotSet() throws Exception {
        ConfigurationAdapterProxy proxy = new ConfigurationAdapterProxy(new ConfigurationAdapter[] {null, new DefaultConfigurationAdapter()});
        assertEquals(ConfigurationItemSupport.Unsupported, proxy.getRepositoryRootSupport());
        try {
            proxy.setRepositoryRoot("rep");
            fail("the repository root was set");
        } catch (UnsupportedOperationException e) {
            // no adapter supports it
        }
    }
}
