package com.mellano.aif.configuration;

/**
 * This class can be extended by any ConfigurationAdapter implementation, to ensure that all API is supported.
 * This class reduced the overhead of creating/implementing a new ConfigurationAdapter.
 * 
 * Use this class only to implement a new configuration adapter. 
 * Otherwise, see the documentation of {@linkplain ConfigurationAdapter} for more information about the API.
 */
public class ConfigurationAdapterAdapter extends DefaultConfigurationAdapter
{
}
