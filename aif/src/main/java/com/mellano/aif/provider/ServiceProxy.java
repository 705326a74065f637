package com.mellano.aif.provider;

import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;
import mellano.core.GenericCoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.VoClass;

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

/**
 * The main class that services requests and responsible to communicate and
 * utilize external services, i.e., services outside of the aif runtime.
 * Compared to the ServiceContext, this class is a facade and is in charge of
 * managing and handling the service caller including the service context from
 * one side, and service handlers, navigators, and the real service invoker from
 * the other side.
 */
public class ServiceProxy
{
	static final Logger PROVIDER_LOGGER = Logger.getLogger("com.mellano.aif.provider");
	private static boolean isConfigInitialized = false;

	/**
	 * Executes the operation in the framework by using the service context.
	 *
	 * @param opId
	 *            The operation id to be executed.
	 * @param inputs
	 *            The input parameters to pass to the operation.
	 * @param opContext
	 *            The operation context.
	 *
	 * @return The returned value from the operation's execution.
	 *
	 * @throws Exception
	 *             The operation execution failure.
	 */
	public static java.util.Map executeOperation(String opId, java.util.Map inputs, OperationContext opContext) throws Exception
	{
		// Configuration is initialized at most once, before the first operation runs.
		if(!isConfigInitialized)
		{
			synchronized(ServiceProxy.class)
			{
				if(!isConfigInitialized)
				{
					ConfigStartup.init();
					isConfigInitialized = true;
				}
			}
		}

		if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
		{
			PROVIDER_LOGGER.log(LogLevel.DEBUG, LStr.make("msgEnteringOperationExecution", opId));
		}

		Operation op;

		GenericCoreSession session = null;

		// Stays empty if the call fails, and is what the error handler receives and what is
		// returned if the handler swallows the error.
		Map outputs = Collections.EMPTY_MAP;

		op = null;

		try
		{
			op = OperationStore.get().queryOperationById(opId);
			if(op == null)
			{
				throw new OperationNotFoundException(opId, null);
			}

			String svcName;

			// check the implementation service override in the operation context.
			OperationContext.ImplementationServiceOverride implServiceOverrideName = opContext.getImplementationServiceOverride();

			Implementation impl;
			// If the user did not override the implementation service
			if(implServiceOverrideName == null)
			{
				// get the user implementation name in the operation context.
				String userImplName = opContext.getImplementationName();
				// get the actual implementation from the operation.
				impl = op.getImplementation(userImplName);
			}
			// if we have a service override
			else
			{
				if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
				{
					PROVIDER_LOGGER.log(LogLevel.DEBUG, LStr.make("msgOverridingImplementation", op.getId()));
				}

				// Use only the override service name to invoke the service
				// instead of relying on the operation's implementation name.
				impl = new Implementation();
				impl.setName("");
				impl.setServiceName(implServiceOverrideName.getServiceName());
			}

			if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
			{
				PROVIDER_LOGGER.log(LogLevel.DEBUG, LStr.make("msgExecutingImplementation", op.getId(), impl.getName()));
			}

			svcName = impl.getServiceName();
			if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
			{
				PROVIDER_LOGGER.log(LogLevel.DEBUG, LStr.make("msgExecutingServiceName", op.getId(), svcName));
			}
			// Looked up even on the override path, because the resource suffix fallback below
			// reads it.
			ImplementationRecord config = getServiceGonfiguration(op.getId());

			//Figure out the service name and/or ServiceNavigator
			if(impl.isConfigured())
			{
				ServiceNavigator sn = getServiceNavigator(config.serviceNavigatorClassName);
				if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG))
				{
					PROVIDER_LOGGER.log(LogLevel.DEBUG, LStr.make("msgExecutingConfiguredImpl", op.getId(), (sn == null) ? "" : sn.getClass().getName()));
				}
				// A configured navigator takes precedence over a configured service name.
				if(sn == null)
				{
					// Check first if the configurator is configured and set
					// service name as the configured.
					String configService = config.serviceName;
					if(configService != null && configService.trim().length() > 0)
					{
						svcName = configService;
					}
					else
					{
						throw new CoreRuntimeException(LStr.make("expImplServiceNotFound", op.getId()));
					}
				}
				else
				{
					svcName = sn.getServiceName(op.getId(), inputs, opContext);
				}
			}

			//Check if service name is resolved or not.
			if(implServiceOverrideName == null && (svcName == null || svcName.trim().length() <= 0))
			{
				throw new CoreRuntimeException(LStr.make("expImplServiceNotFound", op.getId()));
			}

			// Get the resource name suffix from the client. If not available from the client, the aif configuration is checked. 
			OperationInfo info = new OperationInfo();
			info.setServiceName(svcName);
			String resourceSuffix = opContext.getResourceNameSuffix();
			// The client's suffix wins; the configured one applies only when the client sends none
			// or an empty one.
			if (resourceSuffix == null || resourceSuffix.length() == 0) {
				resourceSuffix = config.resourceSuffix;				
			} 
			info.setResourceNameSuffix(resourceSuffix);
			info.setVersion(opContext.getVersion());

			session = new GenericCoreSession(opContext.getSecurityToken());

			ServiceContext svcContext = ServiceContext.createContext(session);
			outputs = svcContext.executeOperation(opId, inputs, info);
		}
		catch(Exception ex)
		{
			Exception reThrow = handleError(ex, op, inputs, outputs, opContext);
			// A handler that returns null swallows the error, and outputs (still empty) are
			// returned.
			if(reThrow != null)
			{
				throw reThrow;
			}
		}
		finally
		{
			// Closed on every path once created, including failures.
			if(session != null)
			{
				session.close();
			}
		}
		return outputs;
	}

	/**
	 * Return the service(aif configuration) configuration from configurator
	 *
	 * @param operId
	 *            The operation ID.
	 *
	 * @returns The ImplementationRecord from Configurator
	 */

	private static ImplementationRecord getServiceGonfiguration(String operId)
	{
		// When nothing matches, an empty record is returned, so callers see null fields rather
		// than null.
		ImplementationRecord config = new ImplementationRecord();
		if(operId != null && operId.length() > 0)
		{
			//Look up the implementation records loaded from the configuration.
			LifeCycleManager<ImplementationInitializer> lifeCycleManager =
					LifeCycleManager.getLifeCycleManager();

			ImplementationInitializer ii = lifeCycleManager.getInstance(
					ImplementationInitializer.class);

			if(ii != null && ii.implementationRecords != null)
			{
				int matchLen = 0;
				for(int i = 0; i < ii.implementationRecords.length; i++)
				{
					String configOperId = ii.implementationRecords[i].operId;
					// An exact match ends the search at once, even if a wildcard matched earlier.
					if(operId.equals(configOperId))
					{
						//Exact match found.
						config = ii.implementationRecords[i];
						break;
					}

					// Wildcard entry: keep the longest matching prefix.
					if(configOperId.endsWith("*") && configOperId.regionMatches(0, operId, 0, configOperId.length() - 1))
					{
						if(configOperId.length() - 1 > matchLen)
						{
							config = ii.implementationRecords[i];
							matchLen = configOperId.length() - 1;
						}
					}
				}
			}
		}
		return config;
	}

	private static class ImplementationRecord
	{
		private String operId;

		private String serviceName;

		private String serviceNavigatorClassName;
		
		private String resourceSuffix;
	}

	private static class ImplementationInitializer implements Refreshable
	{
		private ImplementationRecord[] implementationRecords;

		@Override
		public void read(CNode aifNode)
		{
			try
			{
				CNode implNode = aifNode.getNode("Implementation");
				if(implNode != null)
				{
					java.util.List implSrvNodes = implNode.getArrayElements("ImplServices");
					// A missing or empty list leaves the previously read records in place.
					if(implSrvNodes != null && !implSrvNodes.isEmpty())
					{
						ImplementationRecord[] irs = new ImplementationRecord[implSrvNodes.size()];
						for(int i = 0; i < irs.length; i++)
						{
							CNode srvNode = (CNode)implSrvNodes.get(i);
							irs[i] = new ImplementationRecord();
							irs[i].operId = srvNode.getString("Operation");								
							
							String serviceName = srvNode.getString("Service");
							// Blank values are stored as null, so later checks only need a null
							// test.
							if(serviceName != null && serviceName.trim().length() > 0)
							{
								irs[i].serviceName = serviceName;
							}
							String serviceNavigatorClassName = srvNode.getString("ServiceNavigator");
							if(serviceNavigatorClassName != null && serviceNavigatorClassName.trim().length() > 0)
							{
								irs[i].serviceNavigatorClassName = serviceNavigatorClassName;
							}
							
							String resourceSuffix = srvNode.getString("ResourceSuffix", null);
							if(resourceSuffix != null && resourceSuffix.trim().length() > 0)
							{
								irs[i].resourceSuffix = resourceSuffix;
							}														
						}
						// Assigned only after every entry was read, so a ConfigException partway
						// through keeps the old array.
						implementationRecords = irs;
					}
				}
			}
			catch(ConfigException ce)
			{
				ce.printStackTrace();
			}

		}
	}

	//Create instance of Service Navigator
	private static ServiceNavigator getServiceNavigator(String SNClassName)
	{
		ServiceNavigator snav = null;
		// A blank or null class name means no navigator; otherwise a new instance is created on
		// each call.
		if(SNClassName != null && SNClassName.trim().length() > 0)
		{

			Object obj = null;
			try
			{
				obj = VoClass.newInstance(SNClassName);
			}
			catch(Exception e)
			{
				snav = null;
				throw new CoreRuntimeException(LStr.make("expCouldNotInstantiateSNClass", SNClassName), e);
			}
			if(!(obj instanceof ServiceNavigator))
			{
				throw new CoreRuntimeException(LStr.make("expClsNoInterface", SNClassName, "com.mellano.aif.provider.ServiceNavigator"));
			}

			snav = (ServiceNavigator)obj;
		}
		return snav;
	}

	private static Exception handleError(Exception excp, Operation oper, Map inputs, Map outputs, OperationContext opContext) throws ConfigException
	{
		CNode aifNode = com.mellano.aif.AifInitializer.getConfigNode();

		// With no configuration or no operation (the lookup failed first), the original exception
		// is returned unchanged.
		if(aifNode != null && oper != null)
		{
			// Get the ExternalProviders Node
			CNode extnProv = aifNode.getNode("ExternalProviders");
			if (extnProv == null)
			{
				return excp;
			}
			List lstAppFrmWk = extnProv.getArrayElements("AppFramework");

			String strErrHdlrClassName = null;
			AppFramework appFW = oper.getInterface().getPrimaryProvider();
			// The first AppFramework node whose Key equals the operation's primary provider key
			// decides the handler.
			for(int i = 0; i < lstAppFrmWk.size(); i++)
			{
				CNode appFWNode = (CNode)lstAppFrmWk.get(i);
				if(appFW.getKey().trim().equals(appFWNode.getString("Key")))
				{
					strErrHdlrClassName = appFWNode.getString("ErrorHandlerClass");
					break;
				}
			}
			if(strErrHdlrClassName != null && strErrHdlrClassName.trim().length() > 0)
			{
				Object errHndlr = null;
				try
				{
					errHndlr = mellano.core.util.VoClass.newInstance(strErrHdlrClassName);
				}
				catch(Exception e)
				{
					throw new CoreRuntimeException(LStr.make("expCannotInstantiateClass", "ErrorHandler", strErrHdlrClassName), e);
				}

				if(!(errHndlr instanceof com.mellano.aif.provider.ErrorHandler))
				{
					throw new CoreRuntimeException(LStr.make("expClsNoInterface", strErrHdlrClassName, "com.mellano.aif.provider.ErrorHandler"));
				}
				// The handler may return a different exception, or null to suppress it.
				excp = ((com.mellano.aif.provider.ErrorHandler)errHndlr).handleError(excp, oper.getId(), inputs, outputs, opContext);
			}
			return excp;
		}
		else
		{
			return excp;
		}
	}

}
