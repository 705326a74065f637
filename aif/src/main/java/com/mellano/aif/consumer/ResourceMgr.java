package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.management.JmxInitializer;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* ResourceMgr   manages ResourceDesc objects, which, in turn, enable access to
*				physical resources. Such access can be obtained by name or
*                by binding type.<br><br>
*
*
* @see ResourceDesc
*/
public class ResourceMgr implements Refreshable {
    /**
     * Keyed by resource name. A ConcurrentHashMap, so findResourceDesc reads it without a lock;
     * read() replaces it with a fresh instance after shutdown() has closed and cleared the old
     * one.
     */
    private Map<String,ResourceDesc>            m_ResDescMap;
    private boolean                             m_isEjbFallbackDefSelected;  
    
    /**
     * Static templates for every supported resource kind. getResourceDef scans them in this order
     * and returns the first match, so reordering entries changes which template a null resource
     * type or an APP_FRAMEWORK binding resolves to. Callers only ever receive clones of these
     * instances.
     */
    private static final ResourceDefVo[] m_DeplDefTypes =
        { new ResourceDefVo
                 (BindingType.EJB,
                  ResourceType.EJB,
                  "EJB Service",
                  "com.mellano.aif.consumer.EjbResourceHandler",
                  73,
                  new String[] { "JNDI Lookup Name",
                                 "JNDI Lookup Name",
                                 "ProxyClassName:Method" },
                  new String[] { "Create",
                                 "CreateHome",
                                 "Call" }),
          new ResourceDefVo
                  (BindingType.JMS,
                   ResourceType.JMS_QUEUE,
                   "JMS Queue Service",
                   "com.mellano.aif.consumer.JmsQueueResourceHandler",
                   137,
                   new String[] { null, null },
                   new String[] { "Send", "Receive" }),
          new ResourceDefVo
                   (BindingType.JMS,
                    ResourceType.JMS_TOPIC,
                    "JMS Topic Service",
                    "com.mellano.aif.consumer.JmsTopicResourceHandler",
                    137,
                    new String[] { null, null },
                    new String[] { "Send", "Receive" }),
          new ResourceDefVo
                   (BindingType.APP_FRAMEWORK.toString(),
                    BindingType.APP_FRAMEWORK ,
                    null,
                    "AppFramework Bean",
                    "com.mellano.aif.consumer.BindingHandler",
                    4117,
                    new String[] { "InProcBean Class Name" },
                    new String[] { "Execute" }),
          new ResourceDefVo
                    (BindingType.CUSTOM_ADAPTER.toString(),
                     BindingType.CUSTOM_ADAPTER,
                     null,
                     "Custom Adapter POJO",
                     "com.mellano.aif.consumer.CustomAdapterBindingHandler",
                     4117,
                     new String[] { "InProcBean Class Name" },
                     new String[] { "Execute" }),
          new ResourceDefVo
                     (BindingType.COMPOSITE.toString(),
                      BindingType.COMPOSITE ,
                      null,
                      "Composite",
                      "com.mellano.aif.consumer.CompositeBindingHandler",
                      4117,
                      new String[] { "InProcBean Class Name" },
                      new String[] { "Execute" }),
          new ResourceDefVo
                       (BindingType.ADAPTER.toString(),
                       BindingType.ADAPTER ,
                        null,
                        "Adapter",
                        "com.mellano.aif.consumer.AdapterBindingHandler",
                        4117,
                        new String[] { "InProcBean Class Name" },
                        new String[] { "Execute" }),
          new ResourceDefVo
                   (BindingType.TUXEDO,
                    ResourceType.TUXEDO,
                    "Tuxedo Service",
                    "com.mellano.aif.consumer.TuxedoResourceHandler",
                    137,
                    new String[] { null },
                    new String[] { "Call" }),
          new ResourceDefVo
                    (BindingType.WEB_SERVICE.toString(),
                     BindingType.WEB_SERVICE,
                     ResourceType.WEB_SERVICE,
                     "Web Service",
                     "com.mellano.aif.consumer.WebSvcResourceHandler",
                     461,
                     new String[] { null },
                     new String[] { "Execute" }) };
	
				
    ResourceMgr() { 
        recreateResDescMap();
        // The EJB fallback stays off until read() finds it enabled in configuration.
        m_isEjbFallbackDefSelected = false;
    }

	private void recreateResDescMap() {
		m_ResDescMap = new ConcurrentHashMap<String,ResourceDesc>(); 
	}
	
    /*
      Using resource type and service type builds a resource instance.
      ResourceType can be null. In this case the first definition matching the
      binding type is used as a template.
    */
	private ResourceDefVo getResourceDef(ResourceType resType, BindingType implType)
    {
        ResourceDefVo retResDef = null;
                
        for (int i = 0; i<m_DeplDefTypes.length; i++) 
        {
        	ResourceDefVo tempDef = m_DeplDefTypes[i];
            
            // An APP_FRAMEWORK binding matches every entry whatever its binding type, so with a
            // null resType it resolves to the first entry in the table.
            if (implType == tempDef.getBindingType() || implType == BindingType.APP_FRAMEWORK) 
            {
	            if (resType == null) 
	            {
	                retResDef = tempDef;
	                break;
	            }
	            
    			if (resType == tempDef.getResourceType()) 
    			{
    				retResDef = tempDef;
	                break;
            	}
	        }
        }
        
        // finally clone (since upper levels may modify).
        try 
        {
        	// Cloned so callers can set the resource name and config node without altering the
        	// shared static template. When nothing matched, retResDef is null, the clone call
        	// throws and is swallowed, and the method returns null.
        	retResDef = (ResourceDefVo) retResDef.clone();
        }
        catch (Throwable th)
        {
            //nothing
        }
        
        return retResDef;
    }


	/**
	 * Construct handler according to class name in the svc type overview object.
	 */
	private BindingHandler getSvcHandler(ResourceDefVo svcDefVo)
	{
		/*  Non-global resources must be handled by a ResourceHandler,
		    global resources by any BindingHandler. Otherwise no handler
		    is created.
        */
		BindingHandler retHandler = null;
		try
		{
			// Non-global definitions must name a ResourceHandler, global ones any BindingHandler;
			// a mismatch yields null rather than an exception. Load or instantiation failures are
			// rethrown as CoreRuntimeException naming the class and resource type.
			Class cls = ClassUtil.safeForName(svcDefVo.getClassName());
			   if (	(!svcDefVo.isGlobal() && !(ResourceHandler.class.isAssignableFrom(cls)))
			       ||
			        (svcDefVo.isGlobal() && !(BindingHandler.class.isAssignableFrom(cls)))	)
			   return null;
			
		   retHandler = (BindingHandler) cls.newInstance();
		}
		catch (Throwable t) 
			{ 
			   throw new CoreRuntimeException(LStr.make("expHandlerCreationFailed",
			   										   new String[] { svcDefVo.getClassName(),
			   										   				  svcDefVo.getResourceType().toString() },
													   t));  
		    }
		return retHandler;
	}
	
    /**
     * Return connection configuration node from the Connections node of the AIF configuration
     * @param connName
     * @return the matching connection node, or null if none is found
     */
	private static CNode getConnNode(String connName)
    {
        CNode connNode = null;
        
        try {
	        CNode aifNode = AifInitializer.getConfigNode();
	        if (aifNode == null) return null;
	        
	        CNode connsNode = aifNode.getNode("Connections");        
	        if (connsNode == null) return null;
	        
	        // The first child whose Name equals connName exactly, case included, wins. A missing
	        // AIF node, missing Connections node or a ConfigException all yield null.
	        List connNodes = connsNode.getChildren();
	        
	        int numConns = connNodes.size();
	        
	        for (int i = 0; i < numConns; i++) {
	            CNode curNode = (CNode)connNodes.get(i);
	            String currConnName = curNode.getString("Name", "");
	            if (currConnName.compareTo(connName) == 0) {
	                connNode = curNode;
	                break;
	            }
	        }
        }
        catch(ConfigException ex)
        {
            //nop
        }
        
        return connNode;
    }

    /**
    * Reads the resource definition data from config and loads everything necessary.
    * Receives the config node to support reload.
    */
    @Override
    public void read(CNode aifRootConf) {
    	
		/* Calling shutdown explicitly so that previously loaded resources are
           released before reloading. */     	
    	shutdown();
    	recreateResDescMap(); // recreate map again after shutdown (shutdown clears it).
    		
    	// Global definitions other than APP_FRAMEWORK get a descriptor with no connection and no
    	// config node, keyed by their resource name. Configured resources are not loaded here;
    	// they are created on first lookup in findResourceDesc.
    	ResourceDesc        resDesc = null;
    	String 				strResName = null;
        
        // Internal global resources.
        for (int i = 0; i<m_DeplDefTypes.length; i++) {
             ResourceDefVo ddType = m_DeplDefTypes[i];
             
             if (!ddType.isGlobal()) 
                 continue;
             
             if (ddType.isGlobal() && (ddType.getBindingType() != BindingType.APP_FRAMEWORK))
             {
            	 strResName = ddType.getResourceName();
            	 // Do not initialize anything (since global have no configs)
            	 BindingHandler	handler = getSvcHandler(ddType);
            	 resDesc = new ResourceDesc(ddType,
        			  					   handler,
						                   null,
						                   null); 
            	 if (resDesc != null) {
            		 m_ResDescMap.put(strResName,resDesc);
            		 if( resDesc.getResStat() != null )
                		   JmxInitializer.getInstance().registerResource(strResName,resDesc.getResStat());
              }
    		 }
    	}
    	
        //look for use ejb local fallback only in config if passed
        try 
        {
            // The flag is recomputed on every read: it is true only when
            // Resources/UseLocalEjbFallback is true, and a null root, a missing Resources node or
            // any ConfigException leave it false.
            if(aifRootConf == null)
                m_isEjbFallbackDefSelected = false;
            else 
            {
                CNode resNode = aifRootConf.getNode("Resources");
                if(resNode == null) 
                    m_isEjbFallbackDefSelected = false;
                else 
                {
                    boolean ejbFallbackEnabled = resNode.getBoolean("UseLocalEjbFallback");
                    if(ejbFallbackEnabled)
                        m_isEjbFallbackDefSelected = true;
                    else
                        m_isEjbFallbackDefSelected = false;
                }
            }
        }
        catch(ConfigException e) 
        {
            m_isEjbFallbackDefSelected = false;
        }
    }
    
     /**
      * Look in the configuration data for the specified resource name, build
      * its resource description (or update the given one) and register it.
      * Returns null if no such resource is configured.
      */
    private ResourceDesc createOrUpdateResourceDesc(String name,
                                                    BindingType bindingType,
                                                    ResourceDesc resDescToUpdate)
    {                       
        // Two modes. With resDescToUpdate null, a new handler and descriptor are built, opened and
        // registered. Otherwise no handler is built, so no new descriptor is made: the given one
        // gets the new config node, is re-initialized with the connection, and null is returned. A
        // ConfigException is swallowed and yields null.
        ResourceDesc resDesc = null;
        BindingHandler svcHandler = null;
        CNode connNode = null;
        CNode resourcesNode = null;
        
        try {
        	CNode aifNode = AifInitializer.getConfigNode();
            if (aifNode == null)
                throw new CoreRuntimeException(LStr.make("expAifNodeNotFound"));
                
            resourcesNode = aifNode.getNode("Resources");
            if (resourcesNode == null)
                throw new CoreRuntimeException(LStr.make("expAifResourcesNodeNotFound"));
            
            List resources = resourcesNode.getChildren();
            
            for (int i=0; i<resources.size(); i++)
            {
            	CNode node = (CNode)resources.get(i);
            	if (node == null) continue;
                
            	String currResName = node.getString("Name", "");
            	if ( !currResName.equals(name))
            		continue;

           		//	Looks like we have found the correct AIF resource node.
            	String resType = node.getName();
            	
            	ResourceDefVo svcDef = (resType != null && resType.length() > 0) ?
                                                getResourceDef(ResourceType.valueOf(resType), bindingType) : null;
							                                     
				// 0x1000: connectionless capability flag
				boolean initConn = ( (svcDef == null) || (svcDef.getCapabilityFlags() & 0x1000) == 0 );
	      	                       
	      		// svcDef is a clone, so recording the configured name here leaves the static table
	      		// untouched.
	      		if(svcDef != null) {
	      		    svcDef.setResourceName(currResName);
	      		}
	      			                                             
                if (resDescToUpdate == null && svcDef != null)
				    	svcHandler = getSvcHandler(svcDef);
		
				// For web service definitions an empty Connection value makes the resource
				// connectionless instead of failing.
				if (initConn && svcDef.isWSConnection()) {
				    String connNodeName = node.getString("Connection", "");
				    if(connNodeName == null || connNodeName.length() == 0)
				        initConn = false;
				}
		                       
		        if (initConn) {
				    /*****************************************
				    *Connection is to be configured in any case
				    ******************************************/
		            String connNodeName = node.getString("Connection", "");
		            
		            // The Connection entry is either a config reference, resolved relative to this
		            // resource node's path, or a plain connection name looked up under Connections
		            // below. An empty plain name is rejected except for web services.
		            CNode refConnCNode = node.getNode("Connection");
		            // 13: reference value type
		            if (refConnCNode.getValueType() == 13)
		            {                      	
		                String connPath = ConfigUtil.
		                    relativeToAbsoluteConfig(refConnCNode.getUniquePath(), connNodeName);
		                connNode = node.getNode(connPath);
		            }
		            else
		            {
		            	if(connNodeName.compareToIgnoreCase("") == 0 && !(svcDef.isWSConnection()))
		            		throw new CoreRuntimeException(LStr.make("expInvalidConnectionNode"));
		            	//pass connNode = null for WS, since its needed only for dispatch time.
		            }
                      	                    
				    if (resType.length() > 0) {
				    	if (resDescToUpdate == null && bindingType != null) 
						{
							if (svcDef == null)
							{
                        		throw new CoreRuntimeException
                        		(LStr.make("expInvalidResourceType", resType));
                        	}
                         				
                        	svcDef.setConfigNode(node);
                       	}
						else
			    			resDescToUpdate.getResourceDef().setConfigNode(node);
					}

                	/***********************************************
                    * Find named connection for the specified resource        
                    ***********************************************/
					if (connNode == null && connNodeName.length() > 0) {
                        // A plain name with no matching Connections entry is a configuration
                        // error, not a silently missing resource.
                        connNode = getConnNode(connNodeName);                    
		                if (connNode == null)
							// Invalid connection parameters
		               		throw new CoreRuntimeException(LStr.make("expConfigConnRequired",
		                    										                            currResName));
                    }
                    
                    /***********************************************
                    * Make a resource description and save it
                    ***********************************************/
					if ((svcHandler != null) && (connNode != null))
				    	resDesc = new ResourceDesc(svcDef,
                        					   svcHandler,
	                                           connNode,
                      	                       node);
                } //if (initConn ==> config based)
                else { //connectionless - pass connNode as null. 
					// Connectionless resources need only a handler; connection-based ones above
					// also need a resolved connection node, or no descriptor is created.
					if (svcHandler != null)
				    	resDesc = new ResourceDesc(svcDef,
                                               svcHandler,
                                               connNode,
                                               node);            
                }
		               
                // The handler is initialized and opened before the descriptor goes into the map,
                // so lookups find it already open; ServiceContext rejects a ResourceHandler that
                // reports not open.
                if(svcHandler instanceof ResourceHandler){
					ResourceHandler resourceHandler = (ResourceHandler)svcHandler;
					resourceHandler.initialize(resDesc);
					resourceHandler.open(currResName);
		        }

        		if (resDesc != null) { /* never sure about exotic configuration errors */
                	m_ResDescMap.put(currResName, resDesc);
                	if( resDesc.getResStat() != null )
        			   	JmxInitializer.getInstance().registerResource(currResName,
                                                          					 resDesc.getResStat());
                }
        		
                if ((resDescToUpdate != null))
                {
            	    //Connection be null for cases like Web service
            	    if(connNode != null) 
            	    {
            	    	resDescToUpdate.initialize(connNode);
            	    }
                }
				// Returns on the first resource node whose Name matches; later nodes with the same
				// name are never considered.
				return resDesc;
				//Break out when resource description has been found/updated
            } //for
        } catch(ConfigException ex) {
        //nop
        }
		return resDesc;
    } //#createOrUpdateResourceDesc
    
    /**
     * Find and return resource description by name or by binding type. Don't
     * dispatch through this method - use dispatching methods of ResourceDesc.
     *
     * @param name is a name of the resource description defined in
     * configuration.<br><br>
     * @return an instance of <code>ResourceDesc</code> class which describes
     * resource identified by the name parameter.
     * @see ResourceDesc
     */
    ResourceDesc findResourceDesc(String name, int capFlags, BindingType bindingType)
    {       
        // Lookup order: the binding type name as a key, then the resource name (always tried for
        // WEB_SERVICE, even after a binding-type hit), then creation from configuration, then the
        // local EJB fallback. Only APP_FRAMEWORK may get null back; any other binding with no
        // descriptor throws. A descriptor that is found must also pass checkFlags(capFlags).
        ResourceDesc resDesc = null;
        
        // 1. If its a Composite/Adapter/Adapter framework, get the Bean handler and execute method on it
        if (bindingType != null)
            resDesc = m_ResDescMap.get(bindingType.toString());
		// but not for web services, since we have both WS & WS_CUT
		if((resDesc == null || bindingType == BindingType.WEB_SERVICE)
			//Looking for null and length to avoid calling this key for empty string too
			&& (name != null && name.length() > 0) )
        { 
            resDesc = m_ResDescMap.get(name);        
        }

        // 2. If not in existing map, try and create/update the ResourceDesc with the [i] resource/[ii] binding type in hand
		if (resDesc == null && (name != null) && (name.length() > 0))
   	    {
			resDesc = createOrUpdateResourceDesc(name, bindingType, null);
        }

        // 3. If resource desc not found for an Ejb, fall back to the local ejb if that config has been selected
        if (resDesc == null && bindingType == BindingType.EJB && m_isEjbFallbackDefSelected)
        {
            // The fallback replaces the invalid-resource error, so an EJB binding does not fail
            // here while the fallback is enabled; the fallback descriptor also skips the
            // capability check below.
            resDesc = initEjbFallbackLocalConnResDesc();
        } 
        else if(resDesc==null && bindingType!=BindingType.APP_FRAMEWORK)    
        {
            throw new CoreRuntimeException(LStr.make("expInvalidResource",
                                           new String[] { name }));
        }
        else if(resDesc != null && !resDesc.checkFlags(capFlags))
        {
            throw new CoreRuntimeException(LStr.make("expInvalidResource",
                                           new String[] { name,
                                           				  new Integer(capFlags).toString() }));
        }
        
        return resDesc;
    }    
    
    /**
     * Creates and registers a resource description for the local EJB
     * fallback resource.
     */
    private ResourceDesc initEjbFallbackLocalConnResDesc() {
        ResourceDesc resDesc = null;
        ResourceDefVo resDefVo = null;
        EjbResourceHandler resBindHandler = null;
        CNode connNode = null;
        CNode resNode = null;

        // Built once and cached under a fixed key, with no connection or config node; unlike
        // configured resources it is not registered with JMX. Because it lives in the map,
        // shutdown() closes it and a reload drops it.
        ResourceDesc existingDesc = m_ResDescMap.get("EjbFallbackResource");
        if (existingDesc != null)
            return existingDesc;

        //create resource type for ejb
        resBindHandler = new EjbResourceHandler();
        resBindHandler.open("EjbFallbackResource");
        resDefVo = getResourceDef(ResourceType.EJB,BindingType.EJB);
        resDesc = new ResourceDesc(resDefVo, resBindHandler, connNode, resNode);
        resDesc.setIsFallBackResource(true);
        m_ResDescMap.put("EjbFallbackResource", resDesc);
        return resDesc;
    }
    
    /**
     * Closes every descriptor and unregisters its JMX statistics under the same key it was
     * registered with, then empties the map. Synchronized on this, as toString() is, so the two do
     * not interleave.
     */
    synchronized void shutdown() {
    	// scan through, call closing method of resources and unregister them from JMX
		Set<Map.Entry<String, ResourceDesc>> entries = m_ResDescMap.entrySet();
		Iterator<Map.Entry<String, ResourceDesc>> itr = entries.iterator();
		while(itr.hasNext()) {
			 Map.Entry<String, ResourceDesc> entry = itr.next();
			 ResourceDesc res = entry.getValue();
      	 if (res != null) {
      		 res.shutdown();
				 if( res.getResStat() != null ) {
					 String name = entry.getKey();
					 JmxInitializer.getInstance().unRegisterResource(name,res.getResStat());
				 }
			 }		  
		}  	
		m_ResDescMap.clear();
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        synchronized(this)
        {
            Iterator<ResourceDesc> itr = m_ResDescMap.values().iterator();
            while(itr.hasNext()) 
            {
            	ResourceDesc res = itr.next();
            	if (res != null)
            	{
            		str.append("\n"+res.toString());
            	}
            }  
        }
        return str.toString();
    }
}
