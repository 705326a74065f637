/*
 * Holds two settings read from the Aif configuration node: an optional ParamsCallback instantiated
 * from a class name, and a PreferGenericEJB flag. The single instance is obtained from
 * LifeCycleManager; read fills the fields and the getters return the last values stored. Errors
 * while reading are logged at SEVERE and never thrown.
 */
package com.mellano.aif.util;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.consumer.ParamsCallback;
import com.mellano.config.CNode;

/**
 * Configuration read from the Aif node.
 * Non-blocking: read errors are logged and not propagated.
 */
public class ConfigurationSource implements Refreshable {

	private static final Logger AIF_EXCEPTION_LOGGER = Logger.getLogger("com.mellano.aif.exceptions");

	private static final String NODE_ParamsCallback = "ParamsCallback";
	private static final String NODE_PreferGenericEJB = "PreferGenericEJB";
	
	public static ConfigurationSource getInstance() {
		LifeCycleManager<ConfigurationSource> lifeManager =
			LifeCycleManager.getLifeCycleManager();
		ConfigurationSource instance = lifeManager.getInstance(ConfigurationSource.class);
		return instance;
	}

	private ParamsCallback m_ParamsCallback;
	private boolean        m_PreferGenericEjb;


	private ConfigurationSource()
	{
	}

	/**
	 * A null node returns early and keeps the previous values. A blank class name counts as absent
	 * and clears the callback, and a class that cannot be loaded, instantiated or cast is logged
	 * and also leaves it null.
	 */
	@Override
	public void read(CNode aifNode)
	{
		try {

			if(aifNode == null) {
				return; // non-blocking
			}
	
			String paramsCallbackClassName = aifNode.getString(NODE_ParamsCallback, null);
			if(paramsCallbackClassName != null) {
				paramsCallbackClassName = paramsCallbackClassName.trim();
				if(paramsCallbackClassName.length() == 0) {
					paramsCallbackClassName = null;
				}
			}
			ParamsCallback paramsCallback = null;
			if(paramsCallbackClassName != null) {
				try {
					Class<?> paramsCallbackClass = ClassUtil.safeForName(paramsCallbackClassName);
					paramsCallback = (ParamsCallback)paramsCallbackClass.newInstance();
				} catch(Throwable t) {
					if(AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE)) {
						AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, LStr.make("expLoadParamsCallback",paramsCallbackClassName).toString(), t);
					}
				}
			}
			m_ParamsCallback = paramsCallback; // or null on exception

			// A missing entry reads as false. If getString above throws, both fields keep their
			// previous values.
			m_PreferGenericEjb = aifNode.getBoolean(NODE_PreferGenericEJB,false);

		} catch(Exception e) { // non-blocking
			if(AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE)) {
				AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, LStr.make("expLoadConfig").toString(), e);
			}
		}

	}

	public ParamsCallback getParamsCallback()
	{
		return m_ParamsCallback;
	}

	public boolean isPreferGenericEjb()
	{
		return m_PreferGenericEjb;
	}

}
