/*
 * Keeps a table from application-framework keys to binding-handler classes and looks handlers up
 * by framework. Each read call clears the table, registers the built-in default for the CRM key,
 * then walks the ExternalProviders configuration node: the frameworks there are handed to
 * AppFramework, and each AppFramework child with a Key and a non-empty BindingHandlerClass is
 * registered. Registration is a map put, so a configured entry for the CRM key replaces the
 * default, and a later child with the same key replaces an earlier one.
 */
package com.mellano.aif.consumer;

import mellano.core.AppFramework;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppFrameworkResolver implements Refreshable 
{
    public static final String s_AppFramework = "AppFramework";
    public static final String s_Key = "Key";
    public static final String s_Handler = "BindingHandlerClass";
    
    /**
     * Filled only through registerHandler, which stores a class only after checking that it
     * implements BindingHandler.
     */
    protected Map<String, Class<BindingHandler>> appFwHandlers = new HashMap<String, Class<BindingHandler>>();
    
    /**
     * resolves an AppFw based on the name received from an external consumer.
	 */
	public Class resolveAppFwHandler(AppFramework framework) 
	{
		BindingHandler result = null;
        
        // A null framework and a key with no registered handler both yield null, so callers must
        // handle a missing handler.
        String key = framework == null ? null : framework.getKey();
        Class hndl = key == null ? null : appFwHandlers.get(key);
        return hndl;
	}    

    /* (non-Javadoc)
     * @see com.mellano.aif.configuration.refresh.Refreshable#read(com.mellano.config.CNode)
     */
    @Override
    public void read(CNode aifConfiguration) 
    {
        // Clearing first means a refresh drops handlers removed from configuration; if the node is
        // missing below, only the default survives.
        applyDefaults();
        
        // get the External Providers config item
        CNode n = null;
        try {
            n = aifConfiguration.getNode("ExternalProviders");
        } catch (Throwable t) {
            logMissingNode();
        }
        if (n == null) {
            logMissingNode();
            return;
        }
        
        // collect the registered AppFw instances into the 
        // AppFramrwork static map (IDS to instances).
        AppFramework.addFrameworks(n);
        
        // now register the handlers
        List<CNode> children = null;
        try {
            children = (n == null) ? null : n.getChildren();
        } catch (ConfigException e) {
        }
        // A failure reading the children is swallowed and leaves len at zero, so no configured
        // handlers are added.
        int len = (children != null) ? children.size() : 0;
        for (int i=0; i<len; ++i)
        {
            CNode child = children.get(i);
            if (child.getName().equals(s_AppFramework)) 
            {
                String key = child.getString(s_Key, null);
                if (key != null) 
                {
                    // bindindg handler
                    String handler = null;
                    try {
                        // A failed lookup here is ignored and the child is skipped, the same as an
                        // empty class name.
                        handler = child.getString(s_Handler);
                    } catch (Throwable t) {
                    }
                    if (handler != null && handler.length() != 0)
                    {
                        registerHandler(key, handler);
                    }
                }
            }
        }
    }
    
    private void logMissingNode() 
    {
        Logger logger = Logger.getLogger(getClass().getCanonicalName());
        logger.log
            ( LogLevel.WARNING
            , LStr.make("warnCantGetConfigNode", "ExternalProviders").toString()
            );
    
    }
    
    protected void applyDefaults() 
    {
        // clear old values
        appFwHandlers.clear();
        
        // set defaults
        String defHndl = "com.clarify.sam.AppFrameworkBindingHandler";
        registerHandler(AppFramework.CRM.getKey(), defHndl, false);
    }
    
    protected void registerHandler(String appFw, String handlerClsName) 
    {
        registerHandler(appFw, handlerClsName, true);
    }
    
    @SuppressWarnings("unchecked")
    protected void registerHandler(String appFw, String handlerClsName, boolean warn) 
    {
        // Null keys and blank class names are ignored without logging.
        if (appFw == null || handlerClsName == null || handlerClsName.length() == 0) {
            return;
        }
        
        Logger logger = Logger.getLogger(getClass().getCanonicalName());

        // expectd to be a binging handler
        Class cls = null;
        try {
            cls = ClassUtil.safeForName(handlerClsName);
        } catch (Throwable t) {
            // The warn flag silences only load failures; the default registration passes false, so
            // an absent default class goes unreported.
            if (warn) {
                logger.log(LogLevel.WARNING, "Failed to load  " + handlerClsName + " : for AppFw " + appFw);
            }
        }
        
        // A class that loads but does not implement BindingHandler is logged and never stored; a
        // null class stores nothing.
        if (cls != null && !BindingHandler.class.isAssignableFrom(cls)) {
            logger.log
                    ( LogLevel.WARNING
                    , "Ignorring non-BindingHandler class registered to " + appFw + " : " + handlerClsName
                    );
        }
        else if (cls != null)
        {
            appFwHandlers.put(appFw, cls);
        }
    }
}
