package com.mellano.aif.util;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.consumer.ParamsCallback;
import com.mellano.config.CNode;

/**
 * This class encapsulates configuration source. Configuration refresh model
 * allows Refreshable instances to be loaded as initializers and then retrieved by type. 
 * ConfigurationSource is loaded and can be accessed as following
 * <ul>
 * <li>	A Lifecycle Manager instance is fetched as <code>LifeCycleManager lifeManager=LifeCycleManager.getLifeCycleManager();</code>
 * <li>	Manager's <code>getInstance()</code> is called to retrieve ConfigurationSource
 * </ul>
 */

public class ConfigurationSource implements Refreshable
{	
	private static final Logger AIF_EXCEPTION_LOGGER = Logger.getLogger("com.mellano.aif.exceptions");
	
	private static final String NODE_ParamsCallback = "ParamsCallback";
	private static final String NODE_PreferGenericEJB = "PreferGenericEJB";
	private static final String NODE_ConsumerErrorHandler = "ConsumerErrorHandler";
	
	private String m_ConsumerErrorHandler;
	private ParamsCallback m_ParamsCallback;
	private boolean m_PreferGenericEjb;

	/**
	 * Retrieve ConfigurationSource instance
	 * @return Instance of ConfigurationSource
	 */
	public static ConfigurationSource getInstance()
	{
		LifeCycleManager<ConfigurationSource> lifeManager = LifeCycleManager.getLifeCycleManager();
		ConfigurationSource instance = lifeManager.getInstance(ConfigurationSource.class);
		return instance;
	}
	
	/**
	 * Instances are obtained only through getInstance(), which asks the LifeCycleManager for the
	 * instance registered for this class.
	 */
	private ConfigurationSource() 
	{
	}
	
	/**
	 * Refreshes the cached configuration from the configuration tree and saves it in relevant data structures.
	 * @param aifNode
	 */
	@Override
	public void read(CNode aifNode)
	{
		try
		{
			// Returning here also skips the ConsumerErrorHandler read below, so a null node leaves
			// every previously read value in place.
			if (aifNode == null) return;
		
			String paramsCallbackClassName = aifNode.getString(NODE_ParamsCallback, null);
			if (paramsCallbackClassName != null)
			{
				paramsCallbackClassName = paramsCallbackClassName.trim();
				// A value made only of whitespace counts as not configured.
				if (paramsCallbackClassName.length() == 0) paramsCallbackClassName = null;
			}
			
			ParamsCallback paramsCallback = null;
			if (paramsCallbackClassName != null)
			{
				try
				{
					Class<?> paramsCallbackClass = ClassUtil.safeForName(paramsCallbackClassName);
					// The named class needs a no-argument constructor. Any failure is only logged,
					// and the callback ends up null.
					paramsCallback = (ParamsCallback)paramsCallbackClass.newInstance();
				}
				catch (Throwable t)
				{
					// The level check avoids building the localized message when SEVERE is not
					// logged.
					if(AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE))
				    {
						AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, 
						           LStr.make("expLoadParamsCallback", paramsCallbackClassName).toString(), t);
				    }
				}
			}
			// Assigned even when null, so a refresh that drops or fails to load the callback
			// clears the previous one.
			m_ParamsCallback = paramsCallback;
			m_PreferGenericEjb = aifNode.getBoolean(NODE_PreferGenericEJB, false);
		}
		catch (Exception e)
		{
			if(AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE))
		    {
				AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, 
				    LStr.make("expLoadConfig").toString(), e);
		    }
		}
		
		// This runs after the try block, so it is still read when the earlier steps threw.
		m_ConsumerErrorHandler = aifNode.getString(NODE_ConsumerErrorHandler, null);
		if (m_ConsumerErrorHandler != null)
		{
			m_ConsumerErrorHandler = m_ConsumerErrorHandler.trim();
			if (m_ConsumerErrorHandler.length() == 0) m_ConsumerErrorHandler = null;
		}
	}
	
	/**
	 * Get configured consumer error handler for the call.
	 * @return Consumer error handler configured for the call.
	 */
	public String getConsumerErrorHandler()
	{
		return m_ConsumerErrorHandler;
	}
	
	/**
	 * Get configured ParamsCallback for the call.
	 * @return ParamsCallback configured for the call.
	 */
	public ParamsCallback getParamsCallback()
	{
		return m_ParamsCallback;
	}
	
	/**
	 * Tracks whether the ejb client call to be executed have to be implemented as generic one or it has to be specific implementation
	 * @return Flag indicating whether to generate generic client's handler or to use specific implementation
	 */
	public boolean isPreferGenericEjb()
	{
		return m_PreferGenericEjb;
	}
}
