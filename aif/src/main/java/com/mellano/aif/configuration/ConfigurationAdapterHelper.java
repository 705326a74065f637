package com.mellano.aif.configuration;

/**
 * The ConfigurationAdapterHelper class helps to override some functionality of the ConfigurationAdapter. 
 * This helper use in cases where it is not possible to change the ConfigurationAdapter implementation directly.
 * 
 * Use this class to override specific existing functionality of a ConfigurationAdapter instance.
 */
public class ConfigurationAdapterHelper
{
	/**
	 * One hook for the whole class, shared by every adapter passed to this helper rather than tied
	 * to one instance.
	 */
	private static ConfigurationAdapterHook configAdapterHook = null;

	/**
     * Defines an hook implementation of the ConfigurationAdapter.
     * The hook interface should contain only API which the user wants to override. 
     * Any call to the super({@link ConfigurationAdapter}) implementations is not possible.
	 * 
	 * @param hook The new override implementation
	 */
	public static void setConfigurationAdapterHook( ConfigurationAdapterHook hook )
	{
		// Passing null removes the override, so later calls go straight back to the adapter.
		configAdapterHook = hook;
	}
	
	/**
	 * This method is same as {@link ConfigurationAdapter#getConfigurationResourcePath()}, but it can be overridden using the {@link ConfigurationAdapterHook} interface.
	 * 
	 * @param adapter The ConfigurationAdapter instance to which the call is delegated in case there isn't an override defined.
	 * @return String[] of paths
	 */
	public static String[] getConfigurationResourcePath( final ConfigurationAdapter adapter )
	{
		// When a hook is set, its result wholly replaces the adapter's own. The adapter is still
		// passed in so the hook can read from it.
		if( configAdapterHook != null )
		{
			return configAdapterHook.getConfigurationResourcePath( adapter );
		}
		else
		{
			return adapter.getConfigurationResourcePath();
		}
	}
	
	/**
	 * This interface defines a list of overridable methods.
	 * <p>
	 * NOTE: Any call to a 'super' implementation of the methods is not allowed and useless.
	 */
	public static interface ConfigurationAdapterHook
	{
		/**
	     * See {@link ConfigurationAdapter#getConfigurationResourcePath()}
		 * 
		 * @param adapter The ConfigurationAdapter on which this call can be made.
		 * @return String[] of paths
		 */
		String[] getConfigurationResourcePath( final ConfigurationAdapter adapter );
	}
}
