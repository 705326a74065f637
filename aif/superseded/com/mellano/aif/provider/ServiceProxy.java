/*
 * Runs an operation by id. It looks up the definition in OperationStore and takes the service name
 * from a context override, from the chosen implementation, or from an implementation record read
 * from configuration. It then executes the operation through a ServiceContext on a new session
 * built from the context's security token. Configured implementations get the service name from a
 * ServiceNavigator class when one is set, otherwise from the record's service name. Exceptions go
 * to an ErrorHandler configured for the operation's primary provider, which returns either an
 * exception to rethrow or null. The session is closed in a finally block.
 */
package com.mellano.aif.provider;

import mellano.core.AbstractCoreSession;
import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;
import mellano.core.GenericCoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.VoClass;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.OperationNotFoundException;
import com.mellano.aif.consumer.ServiceContext;
import com.mellano.aif.datamodel.Implementation;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.OperationStore;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceProxy
{
	static final Logger PROVIDER_LOGGER = Logger.getLogger("com.mellano.aif.provider");

	/**
	 * Configuration startup runs once when the class loads, before any executeOperation call.
	 */
	static
	{
		ConfigStartup.init();
	}

	public static Map executeOperation(
		String    i_opId,
		Map       i_inputs,
		OperationContext i_opContext
		) throws Exception
	{
		if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG)){
		    PROVIDER_LOGGER.log(LogLevel.DEBUG, LStr.make("msgEnteringOperationExecution", i_opId));
		}
		
		// get operation definition...
		AbstractCoreSession session = null;
		// Only the last step of the try assigns this, so the catch block always passes the empty
		// map to handleError. It is also what the method returns when the handler swallows the
		// exception.
		Map outputs = Collections.EMPTY_MAP;
		Operation op = null;
		
		try
		{
			op = OperationStore.get().queryOperationById(i_opId);
			
			if (op == null)
				{
					// Thrown inside the try, so it also reaches handleError; there op is null, and
					// handleError returns it unchanged for rethrow.
					throw new OperationNotFoundException(i_opId, null);
				}
			
			Implementation impl;
			
			// i_opContext must be non-null; a null context throws NullPointerException here, which
			// also goes to handleError.
			OperationContext.ImplementationServiceOverride implServiceOverrideName = 
				i_opContext.getImplementationServiceOverride();
			
			if ( implServiceOverrideName != null )
				{
					if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG)) {
					    PROVIDER_LOGGER.log(LogLevel.DEBUG,
										LStr.make("msgOverridingImplementation",op.getId()));
					}
					
					// A new Implementation that carries only the override's service name replaces
					// the operation's own implementation.
					impl = new Implementation();
					impl.setName("");
					impl.setServiceName(implServiceOverrideName.getServiceName());
				}
			else
				{
					impl = op.getImplementation(i_opContext.getImplementationName());
				}
			
			if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
			{
				PROVIDER_LOGGER.log(LogLevel.DEBUG,
						LStr.make("msgExecutingImplementation",
								op.getId(), impl.getName()));
			}
			
			String svcName = impl.getServiceName();
			
			if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
			{
				PROVIDER_LOGGER.log(LogLevel.DEBUG,
				LStr.make("msgExecutingServiceName",op.getId(),svcName));
			}
			
			// Fetched on every call, because config.resourceSuffix is the suffix fallback below
			// even when the implementation is not configured.
			ImplementationRecord config = getServiceGonfiguration(op.getId());
			
			// Only configured implementations consult the record; otherwise svcName stays as the
			// implementation or override set it.
			if ( impl.isConfigured() )
				{
					ServiceNavigator sn = getServiceNavigator(config.serviceNavigatorClassName);
					
					if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
					{
						PROVIDER_LOGGER.log(LogLevel.DEBUG,
						LStr.make("msgExecutingConfiguredImpl", op.getId(), 
						(sn == null) ? "" : sn.getClass().getName()));
					}
					
					// Without a navigator, the record's service name must be non-blank, or the
					// operation fails with expImplServiceNotFound.
					if ( sn == null )
						{
							String configService = config.serviceName;
							
							if ( configService != null && configService.trim().length() > 0 )						
								{
									svcName = configService;
								}
							else
								{
									throw new CoreRuntimeException(LStr.make("expImplServiceNotFound",op.getId()));
								}
						}
					else
						{
							 // A navigator can pick the service per call from the inputs and the
							 // context.
							 svcName = sn.getServiceName(op.getId(), i_inputs, i_opContext);
						}
				}
			
			// When an override is present this check is skipped, so the override's service name is
			// used as given.
			if ((implServiceOverrideName == null)&&((svcName == null) || (svcName.trim().length() <= 0)))
				{
					throw new CoreRuntimeException(LStr.make("expImplServiceNotFound",op.getId()));
				}
			
			OperationInfo info = new OperationInfo();
			info.setServiceName(svcName);
			
			String resourceSuffix = i_opContext.getResourceNameSuffix();
			// The context's suffix wins; a null or empty one falls back to the record's suffix,
			// which may itself be null.
			if ((resourceSuffix == null) || ( resourceSuffix.length() == 0 ))
				{
					resourceSuffix = config.resourceSuffix;
				}
			
			info.setResourceNameSuffix(resourceSuffix);
			info.setVersion(i_opContext.getVersion());
			
			// create a new session for executeOperation
			// send the token retrieved from context
			session = new GenericCoreSession(i_opContext.getSecurityToken());
			ServiceContext svcContext = ServiceContext.createContext(session);
			outputs = svcContext.executeOperation(i_opId, i_inputs, info);
		}
		catch(Exception ex){
			// A null return swallows the exception, and the method then returns the empty map.
			Exception reThrow = handleError(ex, op, i_inputs, outputs, i_opContext);
			if(reThrow != null){
				throw reThrow;
			}
		}
		finally
			{
				// session is null when the failure came before it was created, so only a session
				// that was opened is closed.
				if (session != null){
				 session.close();
				}
			}
		
		return outputs;
	} // method: executeOperation
	
	
	/**
	 * Picks the implementation record for operId. An exact match wins at once; otherwise the
	 * record whose id ends in "*" with the longest matching prefix is kept. Example: for
	 * "order.create" with records "order.*" and "order.cr*", the prefix lengths are 6 and 8, so
	 * "order.cr*" is used unless an exact "order.create" record appears later. With no match or no
	 * records, a new record with all fields null is returned, never null.
	 */
	private static ImplementationRecord getServiceGonfiguration(String operId)
	{
		ImplementationRecord config = new ImplementationRecord();
		if (operId != null && operId.length() > 0)
			{
				LifeCycleManager<ImplementationInitializer> lifeCycleManager = LifeCycleManager.getLifeCycleManager();
				ImplementationInitializer ii = lifeCycleManager.getInstance(ImplementationInitializer.class);
				if (ii != null && ii.implementationRecords != null)
					{
						int matchLen  = 0;
						for (int i=0; i<ii.implementationRecords.length; i++)
							{
								String configOperId = ii.implementationRecords[i].operId;
								if ( operId.equals(configOperId) )
									{
										// Found an exact match.
										config = ii.implementationRecords[i];
										break;
									}
								else if ( configOperId.endsWith("*") && // only consider wildcard matches.
										  configOperId.regionMatches(0,operId,0,configOperId.length()-1) &&
										  (configOperId.length()-1 > matchLen) )
									{
										config = ii.implementationRecords[i];
										matchLen = configOperId.length()-1;
									}
							}
					}
			}
		return config;
	}
	
	
	/**
	 * Fields stay null when the configuration entry leaves them blank; the outer class reads them
	 * directly.
	 */
	private static class ImplementationRecord 
	{
		private String operId;
		private String serviceName;
		private String serviceNavigatorClassName;
		private String resourceSuffix;
	}
	
	
	
	/**
	 * Refreshable holder, obtained through LifeCycleManager, for the ImplServices records under
	 * the Implementation node.
	 */
	private static class ImplementationInitializer implements Refreshable
	{
		private ImplementationRecord[] implementationRecords;
		
		public ImplementationInitializer()
		{
		}
		
		
		@Override
		public void read(CNode i_aifNode)
		{
			try {
			CNode implNode = i_aifNode.getNode("Implementation");
			if (implNode != null)
				{
					List implSrvNodes = implNode.getArrayElements("ImplServices");
					// An absent or empty list leaves any earlier records in place, because the
					// array is replaced only below.
					if ( implSrvNodes != null && !implSrvNodes.isEmpty() )
						{
							// The array is built locally and assigned once at the end, so a
							// ConfigException part-way through leaves the previous records
							// unchanged.
							ImplementationRecord irs[] = new ImplementationRecord[implSrvNodes.size()];
							for (int i=0; i<irs.length; i++)
								{
									CNode srvNode = (CNode)implSrvNodes.get(i);
									irs[i] = new ImplementationRecord();
									irs[i].operId = srvNode.getString("Operation");
									
									String serviceName = srvNode.getString("Service");
									if (serviceName != null && serviceName.trim().length()>0)
										{
											irs[i].serviceName = serviceName;
										}
									
									String serviceNavigatorClassName = srvNode.getString("ServiceNavigator");  
									if (serviceNavigatorClassName != null && serviceNavigatorClassName.trim().length()>0)
										{
											irs[i].serviceNavigatorClassName = serviceNavigatorClassName;
										}
									
									String resourceSuffix = srvNode.getString("ResourceSuffix", null);  
									if (resourceSuffix != null && resourceSuffix.trim().length()>0)
										{
											irs[i].resourceSuffix = resourceSuffix;
										}
								}
							this.implementationRecords = irs;
						}
				}
			}
			catch ( ConfigException ce ) {
				ce.printStackTrace();
			}
		}
	}

	
	
	
	
	/**
	 * Returns null for a null or blank class name. Otherwise it creates an instance and throws
	 * CoreRuntimeException if creation fails or the object is not a ServiceNavigator.
	 */
	private static ServiceNavigator getServiceNavigator( String SNClassName )
	{
		ServiceNavigator snav = null;
		if ( SNClassName != null && SNClassName.trim().length() > 0 )
			{
				Object obj = null;
				try
					{
					
						obj = VoClass.newInstance(SNClassName);
					}
				catch ( Exception e )
					{
						snav = null;
						throw new CoreRuntimeException(LStr.make("expCouldNotInstantiateSNClass", SNClassName), e);
					}
				
				if ( !(obj instanceof ServiceNavigator) )
					{
						throw new CoreRuntimeException(LStr.make("expClsNoInterface",SNClassName, 
																"com.mellano.aif.provider.ServiceNavigator")); 
					}
				else
					{
						snav = (ServiceNavigator) obj;
					}
			} 
		return snav;
	}
	
	
	
	/**
	* Passes the exception to the error handler configured for the operation's primary provider.
	*
	* @return the exception to rethrow, or null if it was handled
	* @throws ConfigException
	* @throws CoreRuntimeException
	*/
	private static Exception handleError(Exception excp, Operation oper, Map inputs, Map outputs, OperationContext opContext) 
			throws ConfigException
		{
		CNode aifNode = AifInitializer.getConfigNode();
		List lstAppFrmWk = null;
		// Without configuration or an operation, as when the lookup itself failed, the exception
		// is returned for rethrow.
		if (aifNode != null && oper != null)
		{
			CNode extnProv = aifNode.getNode("ExternalProviders");
			if (extnProv == null)
			{
				return excp;
			}
			lstAppFrmWk = extnProv.getArrayElements("AppFramework");
		}
		else
		{
			return excp;
		}
		
		String strErrHdlrClassName = null;
		CNode appFWNode  = null;
		
		// The primary provider's key is compared, trimmed, with each AppFramework entry's Key, and
		// the first equal entry supplies the handler class.
		AppFramework appFW = oper.getInterface().getPrimaryProvider();
		
		for(int i=0;i<lstAppFrmWk.size();i++)
		{
			appFWNode = (CNode)lstAppFrmWk.get(i);
			
			if(appFW.getKey().trim().equals(appFWNode.getString("Key")))
			{
				strErrHdlrClassName = appFWNode.getString("ErrorHandlerClass");
				break;
			}
		}
		
		if(strErrHdlrClassName == null || strErrHdlrClassName.trim().length() <= 0)
		{
			// reached in either of two cases
			// i. when we didn't find the specified <app-fw-key> in ASC
			// ii. when we found the specified <app-fw-key>, but no <ErrorHandlerClass> specified against it.
			return excp;
		}
	
		Object errHndlr = null;
		try
			{
				// A new handler is created on each error. If creation fails or the class is of the
				// wrong type, a CoreRuntimeException is thrown in place of the original exception.
				errHndlr = VoClass.newInstance(strErrHdlrClassName);
			}
		catch ( Exception e )
			{

				throw new CoreRuntimeException(LStr.make("expCannotInstantiateClass","ErrorHandler",strErrHdlrClassName), e);
			}
		
		if ( !(errHndlr instanceof ErrorHandler))
			{
				throw new CoreRuntimeException(LStr.make("expClsNoInterface", strErrHdlrClassName, 
														"com.mellano.aif.util.ErrorHandler"));
			}
		// The handler's result decides the outcome: null means handled, and executeOperation
		// returns normally.
		excp = ((ErrorHandler) errHndlr).handleError(excp, oper.getId(), inputs, outputs, opContext);
		return excp;
	} // method: handleError
}
