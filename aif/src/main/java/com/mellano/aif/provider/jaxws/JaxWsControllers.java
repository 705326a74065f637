/*
 * Holds the map from operation id to controller class name, read from the JaxWs node of the
 * configuration, and answers lookups against it. read fills the map under a lock on the instance,
 * and get() initialises configuration and returns the managed instance. A lookup tries an exact
 * key first, then treats each key as a regular expression and picks the longest key that matches.
 */
package com.mellano.aif.provider.jaxws;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class JaxWsControllers implements Refreshable
{
	private static final String JAXWS_CONT_NODE_NAME = "JaxWs";
	private static final String JAXWS_CONTROLLERS = "JaxWsControllers";
	private static final String OPER_ID = "OperationId";
	private static final String CONT_CLS_NAME = "ControllerClassName";

	/**
	 * getContClsName uses each key both as an exact operation id and as a regular expression.
	 */
	private HashMap<String,String> m_controllersMap = new HashMap<String,String>(); 
	
	public static final Logger providerLogger = Logger.getLogger("com.mellano.aif.provider");
	public static final Logger exceptionLogger = Logger.getLogger("com.mellano.aif.excpetion");
	
	/**
	 * Private constructor; get() obtains the instance through LifeCycleManager instead.
	 */
	private JaxWsControllers(){
	}

	@Override
	public void read(CNode aifNode)
	{
		synchronized (this){
			// A null node is a configuration error and throws rather than leaving the map empty.
			if(aifNode == null)
			{
				throw new ConfigurationException(LStr.make("errAifNotInitialized"));
			}
			
			CNode jaxWsCNode = null;
			try{
				// A ConfigException here leaves the node null, so it is reported as the
				// undefined-node error below.
				jaxWsCNode = aifNode.getChildNode(JAXWS_CONT_NODE_NAME);
			}
			catch(ConfigException e){ 
				// a missing node is reported below
			}
			
			if(jaxWsCNode == null)
			{
				throw new CoreRuntimeException(LStr.make("errJaxWsNodeUnDefined"));
			}
			
			if (jaxWsCNode != null){
				
				try{
					// A ConfigException while reading the entries is logged at SEVERE and ends the
					// loop; entries already put stay in the map.
					List<CNode> contList = jaxWsCNode.getArrayElements(JAXWS_CONTROLLERS);
				
					if(contList != null){
						String contClsName = null;
						
						for(CNode controller : contList) 
						{
							String operId = controller.getString(OPER_ID);
							
							// The map is never cleared in this class, so a key already present,
							// whether from this read or an earlier one, keeps its class name.
							if ( m_controllersMap.containsKey(operId) ) 
							{
								// keep the first entry for a duplicate operation id
							} 
							else 
							{
								contClsName = controller.getString(CONT_CLS_NAME);
								m_controllersMap.put(operId, contClsName);
							}
						}
					} 
				}
				catch (ConfigException e)
				{
					exceptionLogger.log(LogLevel.SEVERE, (LStr.make("expConfigJaxWs")).toString());
				}
			}
		}
		providerLogger.log(LogLevel.DEBUG, "completed reading controllers list from ASC");
	}
	
	
	public static JaxWsControllers get()
	{
		ConfigStartup.init();
		
		LifeCycleManager<JaxWsControllers> lifeManager = LifeCycleManager.getLifeCycleManager();
		JaxWsControllers jaxWsControllers = lifeManager.getInstance(JaxWsControllers.class);
		
		return jaxWsControllers;
	}
	
	
	protected String getContClsName(String oper_id)
	{
		String contClsName = null;
		
		// Example: with keys "order.*" and "order\.create.*" and id "order.create.x", there is no
		// exact entry. Both patterns match, and the longer key "order\.create.*" (15 characters
		// against 7) wins.
		contClsName = m_controllersMap.get(oper_id);
		if (contClsName == null ) 
		{
			// try for a match using regex here.
			String longestOperId = "";
			Pattern pattern = null;
			Set<String> operIds = m_controllersMap.keySet();
			for (String operId : operIds  ) 
			{	
				if ( operId != null )
				{
					// Each key is compiled on every fallback lookup, so an invalid pattern key
					// throws PatternSyntaxException. oper_id must be non-null once this loop runs.
					pattern = Pattern.compile(operId);
					if ( pattern.matcher(oper_id).matches() )
					{
						// The strict comparison keeps the first of several equal-length matches,
						// in HashMap iteration order, which is unspecified.
						if ( operId.length() > longestOperId.length() )
						{
							// Pick the pattern with longest regex pattern
							longestOperId = operId;
						}
					}
				}
			}
			contClsName = m_controllersMap.get(longestOperId);
		}
		
		return contClsName;
	}
	
}
