package com.mellano.aif.configuration;

/**
 * The ConfigurationItemSupport enum specifies the levels, at which the aspect of the configuration input item is supported by the <ACT> AIF Configuration Adapter.
 *
 */
public enum ConfigurationItemSupport
{
	/**
	 *  Unsupported - this aspect of the configuration item is not supported: value retrieval
	 *  calls supporting this aspect should not be made to the underlying adapter.
	 */
	Unsupported,
	/**
	 * Read-only aspect - this aspect of the configuration item is supported and it's value can be read via the adapter. Calls to change the
	 * current configuration item value should be avoided.
	 */
	ReadOnly,
	/** Read-write aspect - this aspect of the configuration item is supported: it's value can be read and altered.
	 */
	ReadWrite;

}
