/*
 * Keeps two name-keyed caches of CustomAIFConfig, one for resources and one for connections,
 * filled and queried through package-private put and get methods. A refresh through read ignores
 * the node and empties both maps, so entries are rebuilt after each configuration change. A null
 * name is turned away by returning null without touching the map. A null config reaches
 * ConcurrentHashMap.put, which throws NullPointerException.
 */
package com.mellano.aif.notify;

import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.config.CNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventPublisherConfigCache implements Refreshable
{
    private Map<String, CustomAIFConfig> s_CustomAifResources = new ConcurrentHashMap<String, CustomAIFConfig>();
    private Map<String, CustomAIFConfig> s_CustomAifConnections = new ConcurrentHashMap<String, CustomAIFConfig>();

    @Override
    public void read(CNode aifNode)
    {
      // Invalidate all publisher resources and connections
      s_CustomAifResources.clear();
      s_CustomAifConnections.clear();
    }
    
    /**
     * Returns the previous mapping for the name, or null if there was none; null also comes back
     * for a null name, so the result cannot tell the two cases apart.
     */
    CustomAIFConfig putCustomAifResource(String resourceName, CustomAIFConfig config) {
		if (resourceName == null)
			return null;

    	return s_CustomAifResources.put(resourceName, config);
    }
    
    CustomAIFConfig getCustomAifResource(String resourceName) {
		if (resourceName == null)
			return null;

    	return s_CustomAifResources.get(resourceName);
    }
    
    CustomAIFConfig putCustomAifConnection(String connectionName, CustomAIFConfig config) {
		if (connectionName == null)
			return null;

    	return s_CustomAifConnections.put(connectionName, config);
    }
    
    CustomAIFConfig getCustomAifConnection(String connectionName) {
		if (connectionName == null)
			return null;

    	return s_CustomAifConnections.get(connectionName);
    }
}
