package com.mellano.aif.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration manager is a central place that is responsible to manage and aggregate various sources of configuration information
 * and make them available to clients in form of ConfigurationAdapter.
 * Essentially, the hierarchy of managed Configuration Adapters looks like:
 * 1. Custom adapter - top level: if set on the AIF extension.
 * 2. AIF adapter - the lowest level adapter.
 *
 */
public abstract class ConfigurationManager
{
	/////////////////////////////////// Factory methods ////////////////////////////////////
	
	
	/** The Current project. */
	protected static ThreadLocal<Object> currentProject = new ThreadLocal<Object>();
	/// {project -> configuration manager}
	protected static Map<Object,ConfigurationManager> managers = new ConcurrentHashMap<Object,ConfigurationManager> ();
	/// The manager returned by the last lookup
	protected static ConfigurationManager lastUsed = null;

	/** Set the project to be used for working with AIF Extensions */
	public static void setProject (Object proj)
	{
		currentProject.set (proj);
	}

	public static ConfigurationManager getAifConfigurationManager() 
	{
		ConfigurationManager manager = null;
		// With no project set on this thread, the manager from the last lookup on any thread is
		// reused. A manager created without a project is never put in the map.
		Object proj = currentProject.get();
		if (proj != null)
			manager = managers.get (proj);
		else
			manager = lastUsed;
		if (manager == null)
			manager = createConfigurationManager ();
		// Registers the manager under the project, so later lookups with the same project, from
		// any thread, get the same instance.
		if (proj != null)
			managers.put (proj, manager);
		lastUsed = manager;
		return manager;
	}

	/** Creates a new ConfigurationManager. */
	protected static ConfigurationManager createConfigurationManager ()
	{
		ConfigurationManager manager = new ConfigurationManagerImpl ();
		// set up additional property sources:
		AifExtension ext = AifExtensionFactory.getInstance().createAifExtension();
		// Without an extension, slot 0 stays null and the proxy skips it.
		if (ext != null) 
		{
			// The extension receives the project bound to the calling thread, which may be null.
			ext.setProject (currentProject.get());
			ConfigurationAdapter custAdapter = ext.getExternalConfigurationAdapter();
			manager.setCustomConfigurationAdapter (custAdapter);
		}
		manager.setAIFExtension (ext);
		return manager;
	}


	/////////////////////////////////// Members and methods ////////////////////////////////////


	protected ConfigurationAdapter[] adapters = null;		// Any adapters, set from outside	(including custom one).
	protected AifExtension m_extension = null;

	protected void setAIFExtension (AifExtension ext)
	{
		m_extension = ext;
	}

	/** A constructor used by factory methods to create new instances.
	 */
	protected ConfigurationManager ()
	{
		// Slot order is the proxy's priority order: index 0, the custom adapter, is consulted
		// before index 1, the AIF adapter. The base class leaves slot 1 null, and
		// ConfigurationManagerImpl fills it.
		adapters = new ConfigurationAdapter[]
				{
					null,	// Custom
					createDefaultAifAdapter ()		// - AIF itself.
				};
	}

	/**
	 * @return the aif extension.
	 */
	public AifExtension getAIFExtension() 
	{
		return m_extension;
	}

	/** Construct a new ConfigurationAdapter hierarchy and return it.
	 * Each call returns a new proxy instance over the current adapters.
	 */
	public ConfigurationAdapter getConfigurationAdapter ()
	{
		// Each proxy copies the array, so adapters set after this call only affect proxies created
		// later.
		return createProxyAdapter ();
	}

	/**
	 * Set new AIF-based ConfigurationAdapter: this adapter replaces the bottom
	 * AIF-specific configuration adapter.
	 * @param adapter
	 */
	public void setAifConfigurationAdapter (ConfigurationAdapter adapter)
	{
		adapters [1] = adapter;
	}

	/**
	 * Set new Custom level ConfigurationAdapter.
	 * @param adapter
	 */
	public void setCustomConfigurationAdapter (ConfigurationAdapter adapter)
	{
		adapters [0] = adapter;
	}

	/** Creates and returns a default-level adapter, based on AIF specifics. */
	protected ConfigurationAdapter createDefaultAifAdapter ()
	{
		return null;
	}

	/**
	 * 	Create and return a fresh Proxy adapter, using the current hierarchy source adapters.
	 */
	protected ConfigurationAdapter createProxyAdapter ()
	{
		return  new ConfigurationAdapterProxy (adapters);
	}


	/**
	 * A production-purposed Configuration Manager implementation. 
	 *
	 */
	@SuppressWarnings("synthetic-access")
	protected static class ConfigurationManagerImpl extends ConfigurationManager
	{
		/** Construct a ConfigurationManagerImpl */
		protected ConfigurationManagerImpl ()
		{
			super ();
		}
		/** Creates the default AIF adapter. */
		@Override
		protected ConfigurationAdapter createDefaultAifAdapter()
		{
			return (ConfigurationAdapter)(new AifFileConfigurationAdapter ());
		}
	}	//	EO Inner class ConfigurationManagerImpl


}
