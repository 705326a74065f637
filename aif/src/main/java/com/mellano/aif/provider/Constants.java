package com.mellano.aif.provider;

/**
 * Defines important constants used at various places
 * 
 */
public interface Constants {
	/**
	 * Names of the configuration nodes AifMdbConfiguration reads under the Aif root.
	 */
	public static final String PROVIDER_NODE = "Provider";
	public static final String JMS_RESOURCE_REF = "JMSResourceName";
	public static final String JMS_RESOURCE_NAME = "Name";

	/**
	 * Setting the regular logger to DEBUG also turns on JMS message logging.
	 */
	public static final String REGULAR_LOGGER_NAME = "com.mellano.aif.provider";
	public static final String EXCEPTION_LOGGER_NAME = "com.mellano.aif.exceptions";
	
	// property name to turn on/off JMS message logging
	public static final String JMD_DEBUG_PN = "aif.jms.debug";
   
}
