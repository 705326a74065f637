package com.mellano.aif.consumer;

import mellano.core.AppFramework;
import mellano.core.ConfigurationException;
import mellano.core.CoreException;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.ConvertType;
import mellano.core.util.VoUtil;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.datamodel.AppFrameworkBinding;
import com.mellano.aif.datamodel.AppFrameworkService;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.management.JmxConfigInfo;
import com.mellano.aif.management.JmxInitializer;
import com.mellano.aif.repository.OperationStore;
import com.mellano.aif.repository.ServiceInfo;
import com.mellano.aif.repository.SimulationInfo;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.ConfigurationSource;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.security.auth.login.LoginException;

/**
 * This class is the main execution class of AIF, it is used by the consumers of
 * AIF services to execute operations. It is also used in internal AIF
 * executions (initiated by either conversations or the business interface).
 *
 */
public class ServiceContext {
	private CoreSession m_Session;
	private JmxConfigInfo m_JmxInfo;
	/**
	 * Per-context cache of business interface proxies, filled only for calls without an
	 * OperationInfo.
	 */
	private Map<Class, Object> m_BuisnessProxiesCache;
	static VoidInputs s_VoidInputs = new VoidInputs();
	static VoidResults s_VoidResults = new VoidResults();
	static final Logger CONSUMER_LOGGER = Logger
	.getLogger("com.mellano.aif.consumer");
	
	static final Logger CONSUMER_DEFSUB_LOGGER = Logger
	.getLogger("com.mellano.aif.consumer.defsub");
	
	static final Logger CONSUMER_BUSINF_LOGGER = Logger
	.getLogger("com.mellano.aif.consumer.businf");
	
	static final Logger AIF_EXCEPTION_LOGGER = Logger
	.getLogger("com.mellano.aif.exceptions");
	
	static final Logger AIF_EXCEP_CONNERROR_LOGGER = Logger
	.getLogger("com.mellano.aif.consumer.exceptions.connerrors");

	static final Logger CONSUMER_PARAMS_LOGGER = Logger
	.getLogger("com.mellano.aif.consumer.params");
	private static final Logger CONSUMER_PERF_LOGGER=
	Logger.getLogger("com.mellano.aif.perf.consumer");
	private static final Logger SAM_WARNING_LOGGER=
			Logger.getLogger("com.mellano.aif.consumer.SamCompatibility");
	/**
	 * Output map key for a single result object from a binding handler; executeOperationImpl
	 * removes it before mapping outputs.
	 */
	static final String KEY_RETURN = "$Result";

	private ServiceContext(CoreSession session) {

		// Create the context
		m_Session = session;

		// A context cannot be created before AIF configuration is loaded.
		if (AifInitializer.getConfigNode() == null) {
			throw new CoreRuntimeException(LStr.make("expNotInitialized"));
		}

		PerfStatsData.printStats();
		m_JmxInfo = JmxConfigInfo.get();
		m_BuisnessProxiesCache = new HashMap<Class, Object>();
	}

	/**
	 * This method creates and returns a new instance of the AIF service
	 * context.<br>
	 * AIF service context can be used to create business interfaces and
	 * conversations and is used by them to execute the operations they
	 * represent.
	 *
	 * @param session
	 *            - The CoreSession on which AIF operations will be executed.
	 * @return - The instance of the AifServiceContext that can be used to
	 *         create business interfaces and conversations that will use
	 *         provided session.
	 */
	public static ServiceContext createContext(CoreSession session) {

		return new ServiceContext(session);

	}

	/**
	 * This method returns the CoreSession that is or will be used for AIF
	 * operations initialized using this service context.
	 *
	 * @return The CoreSession to use for AIF operation executions.
	 */
	public CoreSession getCoreSession() {
		return m_Session;
	}

	/**
	 * This method executes AIF operations.<br>
	 * This method uses the same flow as execution of the operation from the
	 * business interface defined for it or a conversations. It also means that
	 * AIF will execute all the registered callbacks and the operation's default
	 * substitutions.
	 *
	 * @param operationId -
	 *            The ID of the AIF operation to execute; and this ID is how AIF
	 *            operations are uniquely identified.
	 * @param inputs -
	 *            An OperationInputs object that contains the operation inputs.
	 *            The params in this object should be the object representation
	 *            of the inputs as defined in the AIF documentation.
	 * @param operationInfo - OperationInfo as defined in functional guide
	 * @return An OperationResults object with the elements defined as resulting
	 *         parameters in AIF documentation for the given operation ID.
	 * @throws Exception - Unified exception that was thrown from the invocation
	 *                   of the operation.
	 */
	public OperationResults executeOperation(String operationId,
											 OperationInputs inputs,
											 OperationInfo operationInfo) throws Exception {
		// Both flags false: inputs and results use OperationInputs and OperationResults.
		return (OperationResults)executeOperationInternal(operationId, inputs, operationInfo, false, false);
	}

	/**
	 * This method executes AIF operation.<br>
	 * This method uses the same flow as execution of the operation from the
	 * business interface defined for it or a conversations. It also means that
	 * AIF will execute all the registered callbacks and the operation's default
	 * substitutions.
	 *
	 * @param operationId
	 * 			The ID of the AIF operation to execute; this ID is how
	 * 			AIF operations are uniquely identified.
	 * @param inputs
	 * 			a map that contains the operation inputs, with string
	 * 			key of each input parameter name and value of its inputted
	 * 			value (object representation of the inputs as defined in
	 * 			the AIF documentation).
	 * @param operationInfo - OperationInfo as defined in functional guide
	 * @return An HashMap object with the elements defined as resulting
	 *         parameters in AIF documentation for the given operation ID.
	 * @throws Exception – Unified exception that was thrown from the invocation
	 * 			of the operation.
	 */
	public Map executeOperation(String operationId,
								Map inputs,
								OperationInfo operationInfo) throws Exception {
		// retMap only: inputs and results are plain maps keyed by parameter name.
		return (Map)executeOperationInternal(operationId, inputs, operationInfo, true, false);
	}

	/**
	 * This method executes AIF operation with given inputs.<br>
	 * it is an advanced method which skip the creation of OperationInputs
	 * Object.<br>
	 * The rest of the behavior is the same as executeOperation.<br>
	 *
	 * @param operationId
	 * 			the ID of the AIF operation to execute, this ID is how
	 * 			AIF operations are uniquely identified.
	 * @param inputs
	 * 			The array that contain the operation inputs, ordered as the
	 * 			operation's input parameters.
	 * @param operationInfo - OperationInfo as defined in functional guide
	 * @return
	 * 			An Object[] with the elements defined as resulting
	 *         parameters in AIF documentation for the given operation ID.
	 * @throws Exception - Unified exception that was thrown from the invocation
	 * 			of the operation.
	 */
	public Object[] executeOperation(String operationId,
									 Object[] inputs,
									 OperationInfo operationInfo) throws Exception {
		// Both flags set: inputs are positional in input-parameter order, and results come back as
		// an array in output-parameter order.
		return (Object[])executeOperationInternal(operationId, inputs, operationInfo, true, true);
	}

	/**
	 * This method creates a new conversation.<br>
	 * The conversation can later be initialized with a specific operationInfo.
	 *
	 * @return The conversation object that represent the AIF conversation.<br>
	 *         The conversation can later be used to create business interfaces
	 *         that will operate withing this conversation scope.
	 * @throws Exception -
	 *             In case of exception returned from the plugin to be handled.
	 */
	public Conversation createConversation() throws Exception {

		Conversation conv = new Conversation(this);

		return conv;
	}

	/**
	 * This method creates a new native conversation using supplied OperationId
	 * and OperationInputs object. It automatically initialize the conversation,
	 * and execute the supplied OperationId against its binding.
	 *
	 * @param operationId
	 *            The ID of the AIF operation to execute. it will also be used
	 *            to choose the binding provider used during conversation
	 *            initialization, that depends on the interface that contain
	 *            this operation.
	 * @param inputs The operation inputs object that will be used to initialize
	 *            the conversation and execute the initial operation.
	 * @param operationInfo - OperationInfo as defined in functional guide
	 * @return The conversation object that represent the AIF conversation.
	 * @throws Exception -
	 *             In case of exception returned from the plugin to be handled.
	 */
	public Conversation createConversation(String operationId,
										OperationInputs inputs,
										OperationInfo operationInfo) throws Exception {
		return createConversationInternal(operationId, inputs, operationInfo);
	}

	/**
	 * This method creates a new native conversation using supplied OperationId
	 * and inputs map. It automatically initialize the conversation, and execute
	 * the supplied OperationId against its binding.
	 *
	 * @param operationId
	 *            The ID of the AIF operation to execute. it will also be used
	 *            to choose the binding provider used during conversation
	 *            initialization, that depends on the interface that contain
	 *            this operation.
	 * @param inputs The map object that will be used to initialize the
	 *            conversation and execute the initial operation.
	 * @param operationInfo - OperationInfo as defined in functional guide
	 * @return The conversation object that represent the AIF conversation.
	 * @throws Exception -
	 *             In case of exception returned from the plugin to be handled.
	 */
	public Conversation createConversation(String operationId,
										Map inputs,
										OperationInfo operationInfo) throws Exception {

		return createConversationInternal(operationId, inputs, operationInfo);
	}


	private Conversation createConversationInternal(String operationId, Object inputs, OperationInfo operationInfo) throws Exception {

		// A conversation is always returned; the initial operation runs only when an ID is given.
		// Unlike executeOperationInternal, no onResults callback is made, and the results of the
		// initial execution are discarded.
		OperPerfTimerData perfData = new OperPerfTimerData();
		long startTime = 0;
		long execTime = 0;
		// Create the context
		Conversation conv = new Conversation(this);

		// If operation id was supplied execute it
		if (operationId != null && operationId.length() > 0) {
			try {
				if (CONSUMER_LOGGER.isLoggable(LogLevel.FINEST)) {
					CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifEntryCreateConv",
							conv.getConversationalId(),
							operationId));
				}

				onInputs(operationId, inputs, conv, operationInfo);

				startTime = System.currentTimeMillis();
				executeOperation(operationId, inputs, operationInfo, conv, perfData, true);
			} catch (Exception e) {
				PerfStatsData.incExceptionsCount();
				onError(operationId, inputs, e, conv, operationInfo);
				throw e;
			} finally {
				execTime = (System.currentTimeMillis()-startTime);
				perfData.setAifOpExecTime(execTime);
				PerfStatsData.addAifTime(execTime);
				PerfStatsData.incOpCount();
				if (CONSUMER_LOGGER.isLoggable(LogLevel.FINEST)) {
					CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifExitCreateConv",
							conv.getConversationalId(),
							operationId));
				}
				printPerfData(operationId, perfData);
			}
		}

		return conv;
	}

	/**
	 * This method creates a business interface that represents the AIF
	 * interface defined by the businessInterfaceCls param.
	 *
	 * @param busInterfaceCls
	 *            The class of the business interface.
	 * @param opInfo - OperationInfo as defined in functional guide
	 * @return The initialized business interface, this object implements the
	 *         defined business interface and of the provided cls, to allow
	 *         type safe executions of the AIF operations contained in the
	 *         specific business interface.
	 *
	 */
	public BusinessInterface createBusinessInterface(Class busInterfaceCls, OperationInfo opInfo) {
		if (CONSUMER_BUSINF_LOGGER.isLoggable(LogLevel.DEBUG)) {
			CONSUMER_BUSINF_LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreateBizInf", busInterfaceCls.getName()));
		}
		InvocationHandler h = new AifInvocationHandler(this, opInfo);

		// check if there is already created proxy for the buisness interface
		// and if so return it
		Object proxy = (opInfo == null) ? m_BuisnessProxiesCache.get(busInterfaceCls) : null;
		if (proxy == null) {
			proxy = Proxy.newProxyInstance(busInterfaceCls.getClassLoader(),
				new Class[] { busInterfaceCls }, h);

			// save the proxy on the cache
			if (opInfo == null) {
				m_BuisnessProxiesCache.put(busInterfaceCls, proxy);
			}
		}
		return (BusinessInterface) proxy;
	}

	/**
	 * This method executes AIF operations. <br>
	 * This method uses the same flow as execution of the operation from the
	 * business interface defined for it or a conversations. It also means that
	 * AIF will execute all the registered callbacks and the operation's default
	 * substitutions. <br>
	 * This method is an advanced method which allows the passing of inputs as
	 * OperationInputs, Map or Array according to the "isOrderedArray" parameter,
	 * and specify if a Map should be returned according to "retMap" parameter.
	 *
	 * @param operationId
	 *            op id
	 * @param inputs
	 *            inputs, which can be of type OperationInputs, Map or Array
	 * @param operationInfo - OperationInfo as defined in functional guide
	 * @param retMap
	 *            return a Map (or Array) instead of OperationResults
	 * @param isOrderedArray
	 *            perform the operation with inputs and results as an Array
	 *
	 * @return the operation results
	 * @throws Exception
	 */
	private Object executeOperationInternal(String operationId,
	                                    Object inputs,
	                                    OperationInfo operationInfo,
	                                    boolean retMap,
	                                    boolean isOrderedArray) throws Exception {
		OperPerfTimerData perfData = new OperPerfTimerData();
		long startTime = 0;
		long execTime = 0;
		Object outputs = null;
		// Callbacks run in this order: onInputs before execution, onResults only on success,
		// onError on any exception, which is then rethrown. Performance counters are updated in
		// finally, so failed calls are counted too.
		try {
			if (CONSUMER_LOGGER.isLoggable(LogLevel.FINEST)) {
				if (retMap) {
					if (isOrderedArray) {
						CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifEntryArrayInputs", operationId));
					} else {
						CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifEntryMapInputs", operationId));
					}
				} else {
					CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifEntryOperationInputs", operationId));
				}
			}
			onInputs(operationId, inputs, null, operationInfo);
			startTime = System.currentTimeMillis();
			outputs = executeOperation(operationId, inputs, operationInfo, null, perfData, retMap, isOrderedArray);
			onResults(operationId, inputs, outputs, null, operationInfo);
			return outputs;
		} catch (Exception e) {
			PerfStatsData.incExceptionsCount();
			onError(operationId, inputs, e, null, operationInfo);
			throw e;
		} finally {
			execTime = (System.currentTimeMillis() - startTime);
			perfData.setAifOpExecTime(execTime);
			PerfStatsData.addAifTime(execTime);
			PerfStatsData.incOpCount();
			if (CONSUMER_LOGGER.isLoggable(LogLevel.FINEST)) {
				if (retMap) {
					if (isOrderedArray) {
						CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifExitArrayInputs", operationId));
					} else {
						CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifExitMapInputs", operationId));
					}
				} else {
					CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifExitOperationInputs", operationId));
				}
			}
			printPerfData(operationId, perfData);
		}
	}

	/**
	 * An internal framework event for executing operations from different sources.
	 *
	 * @param operationId
	 *            the id of the operations to execute.
	 * @param inputs
	 *           the inputs for the operation.
	 * @param operationInfo
	 *           the information related to the operation execution.
	 * @param conversation
	 *           the conversation that contains operation
	 * @param perfData
	 *           the data that contain performance information
	 * @param retMap
	 *           whether the results are returned as a Map
	 * @return the results of the operation
	 * @throws Exception
	 */
	Object executeOperation(String operationId, Object inputs, OperationInfo operationInfo,
	                        Conversation conversation, OperPerfTimerData perfData, boolean retMap) throws Exception {
		return executeOperation(operationId, inputs, operationInfo, conversation, perfData, retMap, false);
	}


	/**
	 * An internal framework event for executing operations from different sources.
	 *
	 * @param operationId
	 *            the id of the operations to execute
	 * @param inputs
	 *           the inputs for the operation
	 * @param operationInfo
	 *           the information related to the operation execution
	 * @param conversation
	 *           the conversation that contains operation
	 * @param perfData
	 *           the data that contain performance information
	 * @param retMap
	 *           whether the results are returned as a Map
	 * @param isOrderedArray
	 *           perform the operation with inputs as an Array or a Map
	 *
	 * @return the results of the operation
	 * @throws Exception
	 */
	Object executeOperation(String operationId, Object inputs, OperationInfo operationInfo,
	                        Conversation conversation, OperPerfTimerData perfData,
	                        boolean retMap,
	                        boolean isOrderedArray)	throws Exception {

		Object res = null;
		long startTime = System.currentTimeMillis();
		long operExecStartTime = startTime;

		// The order below matters: positional inputs become a map before version translation,
		// translation runs before the null check and default substitution, and on the way out
		// defaults are applied before results are translated back and finally turned into an
		// array. Moving a step changes which parameter names each stage sees.
		Operation oper = OperationStore.get().queryOperationById(operationId);
		long time = (System.currentTimeMillis()-startTime);
		// Fetch time is recorded only when measurable; a lookup under one millisecond is not
		// recorded.
		if (time > 0) {
			perfData.setDbFetchTime(time);;
			PerfStatsData.addAifDbTime(time);
		}
		if (oper == null) {
			throw new OperationNotFoundException(operationId, null);
		}

		Input[] inParamDefs = oper.getInputParameters();

		startTime = System.currentTimeMillis();

		if (isOrderedArray) {
			inputs = ConsumerUtil.paramsArrayToMap((Object[]) inputs, inParamDefs);
		}



		boolean isVersioned = oper.isVersioned();
		if (isVersioned) {
			inputs = translateInputs(oper, operationInfo, inputs);
		}


		// Null inputs are accepted only for operations with no input parameters.
		if( inputs == null && inParamDefs.length>0)
		{
			throw new OperationInvocationException("expInvalidNullParam",
					new String[]{"Inputs", "executeOperation"}, null);
		}
		// Substitute default values for unset parameters
		LifeCycleManager<RequiredDefaultSimulation> lifeManager = LifeCycleManager.
				getLifeCycleManager();
       RequiredDefaultSimulation simulation =lifeManager.getInstance(RequiredDefaultSimulation.class);
		simulation.defaultAndRequiredInputs(inputs, oper, m_Session);

		perfData.setDefSubTime(System.currentTimeMillis() - startTime);

		// Simulated calls skip service, binding and resource resolution entirely and are not
		// counted in the JMX operation statistics below.
		boolean doSimulation = SimulationInfo.get().shouldSimulate(oper);
        if (doSimulation) {
            // Simulate the operation instead of calling the backend
            res = simulation.simulate(inputs, oper, m_Session, retMap);
        } else{

            String serviceName = null;
            Binding binding = null;
            ResourceDesc resDesc = null;

            // Service name precedence: an initialized conversation keeps the service chosen on its
            // first call, and a missing name there is an error; otherwise the OperationInfo
            // service name, then the configured default for the operation's interface.
            if (conversation != null) { // called from conversation
                if (conversation.initialized()) { // not the 1st execution

                    serviceName = conversation.getServiceName();
                    if (serviceName == null || serviceName.length() < 1) {
                        throw new Exception();
                    }
                } else { // the 1st execution
                    serviceName = (operationInfo != null) ? operationInfo.getServiceName() : null;
                }
            } else { // not called from conversation
                serviceName = (operationInfo != null) ? operationInfo.getServiceName() : null;

            }

            // A blank name from OperationInfo is treated as absent.
            if (serviceName == null || serviceName.trim().length() == 0) {
                serviceName = getDefaultServiceName(oper);
            }

            if (serviceName == null) {
                throw new OperationInvocationException("expServiceNameNotFound",
                        new String[]{operationId}, null);
            }

            binding = getBinding(serviceName, oper);

            if (binding == null) {

                throw new OperationInvocationException("expBindingNotFound",
                        new String[]{serviceName.trim(), operationId}, null);
            }

            // The binding's own resource name wins; the service's resource name is used only when
            // the binding has none.
            String resourceName = binding.getResourceName();
            if (resourceName == null || resourceName.length() == 0) {
                resourceName = binding.getService().getResourceName();
            }

            // The suffix is appended verbatim and only to a non-empty name: "Billing" with suffix
            // "_EU" becomes the lookup key "Billing_EU".
            if (operationInfo != null) {
                String resSuffix = operationInfo.getResourceNameSuffix();
                if (resSuffix != null && resSuffix.trim().length() > 0) {
                    if (resourceName != null && resourceName.length() > 0) {
                        resourceName += resSuffix;
                    }
                }
            }

            resDesc = ConsumerUtil.getResourceDesc(resourceName, binding.getType());

            // APP_FRAMEWORK bindings may run without a descriptor; every other binding type needs
            // one.
            if (resDesc == null) {
                if (binding.getType() != BindingType.APP_FRAMEWORK) {
                    throw new MissingResourceException(operationId, null);
                }

            } else {
                // validate resource
                if (binding.getType() != BindingType.WEB_SERVICE) {
                    // Web service descriptors skip the open check; for the others, a
                    // ResourceHandler that is not open fails here instead of reaching the backend.
                    BindingHandler svcHandler = resDesc.getSvcHandler();

                    // perform resource sanity check
                    if (svcHandler != null &&
                            (svcHandler instanceof ResourceHandler) &&
                            (!((ResourceHandler) svcHandler).isOpen())) {
                        throw new CoreRuntimeException(LStr.
                                make("expResInitFailed",
                                new String(((ResourceHandler) svcHandler).getResourceName())));
                    }

                }
            }

            // call the backend
            try {
                res = executeOperationImpl(oper, binding, resDesc, inputs, operationInfo, conversation, perfData, retMap);
            } catch (Exception e) {
                Exception ex = e;
                // Exceptions are translated for the consumer's version only for versioned
                // operations, matching the input and result translation.
                if (isVersioned) {
                    ex = translateException(oper, operationInfo, ex);
                }

                throw ex;
            }
        }
		// Substitute default values for unset outputs
		simulation.defaultAndRequiredOutputs(res, oper, m_Session);

		if (isVersioned) {
			res = translateResults(oper, operationInfo, res);
		}

		if (isOrderedArray) {
			Map<String, Object> resMap = (Map<String, Object>) res;
			Output[] outParamDefs = oper.getOutputParameters();
			// With several outputs a handler may return a single OperationResults under $Result;
			// it is flattened so its fields map to the declared outputs by name.
			if(outParamDefs.length > 1){
				Object ret = resMap.get(KEY_RETURN);
				if (ret instanceof OperationResults) {
					OperationResults opRes = (OperationResults)ret;
					resMap = opRes.toMap();
				}
			}
			res = ConsumerUtil.paramsMapToArray(resMap, outParamDefs);
		}

		// The execution time recorded here spans the whole call from the operation lookup,
		// including defaults and translation, not just the backend.
		if (!doSimulation && m_JmxInfo.isEnabled() && oper != null && oper.getOperStat() != null) {

			oper.getOperStat().incNumberOfExecutions();
			oper.getOperStat().updateLastExecutionTime();
			oper.getOperStat().setTimeToExecute(System.currentTimeMillis() - operExecStartTime);

		}

		return res;
	}


	private Object executeOperationImpl(Operation oper, Binding binding, ResourceDesc deplDesc,
	                                    Object inputs, OperationInfo opInfo, Conversation conversation, OperPerfTimerData perfData,
	                                    boolean retMap)
	throws Exception, RequiredInputNotSuppliedException {
		// Create the input and output maps
		Map inputMap = new HashMap();
		HashMap outputMap = new HashMap();

		Input[] inParamDefs = oper.getInputParameters();
		Output[] outParamDefs = oper.getOutputParameters();
		BindingType bindingType = binding.getType();

		// Create inputs map
		if (inParamDefs.length > 0) {
			// Inputs maybe an OperationObject, HashMap or the operation input object.
			if (inputs instanceof Map) {
				// Map inputs are converted to the declared parameter types, and undeclared keys
				// are dropped.
				inputMap = convertParamTypes((Map) inputs, inParamDefs, oper);
			} else if (bindingType == BindingType.CUSTOM_ADAPTER ||
			           bindingType == BindingType.ADAPTER || bindingType == BindingType.COMPOSITE) {
				// This will be handled later
			} else {
				inputMap = ConsumerUtil.getMapFromParamBlock(inputs);
			}

			// Adapter, custom adapter and composite bindings also receive the whole input block
			// under $Input: built from the converted map, passed through as OperationInputs, or
			// built from any other object.
			if (bindingType == BindingType.CUSTOM_ADAPTER ||
			    bindingType == BindingType.ADAPTER ||
			    bindingType == BindingType.COMPOSITE) {
				// inputs references are used and converted to Map named params
				// for the adapter/custom adapter/composite service

				if (inputs instanceof Map) {
					Object inputObj = ConsumerUtil.getParamBlockFromMap(oper.getOperationInputsClassName(), inputMap);
					inputMap.put("$Input", inputObj);
				} else if (inputs instanceof OperationInputs) {
					inputMap.put("$Input", inputs);
				} else if (inputs != null) {
					Object inputObj = ConsumerUtil.
					getInputParamBlockFromObject(oper.getOperationInputsClassName(), oper, inputs);
					inputMap.put("$Input", inputObj);
				}

			}
		} else {
			// Place a void input param block in $Input for virtual
			// services
			if (bindingType == BindingType.CUSTOM_ADAPTER ||
			    bindingType == BindingType.ADAPTER ||
			    bindingType == BindingType.COMPOSITE) {
				// The shared void block gives virtual services a non-null $Input even for
				// operations without inputs.
				inputMap.put("$Input", s_VoidInputs);
			}
		}

		// Execute and Handle Retries
		executeWithRetries(oper, binding, deplDesc, inputMap, outputMap, opInfo, perfData, conversation);

		// Map outputs
		Object operResult = null;
		// $Result is removed so that, when no single result object is present, the remaining
		// output map holds only named outputs.
		Object outputObj = outputMap.remove(KEY_RETURN);

		// With a map requested: a param block becomes a map, a map is returned as is, any other
		// object is read by buildResultUsingObject, and without $Result the output map is
		// returned. Otherwise a map is wrapped in the operation's results class, and any other
		// non-block object yields null.
		boolean hasInnerResult = (outputObj != null);
		boolean hasInnerParamBlock = (outputObj != null &&
		                              outputObj instanceof OperationResults);
		boolean isVoidOperation = (outParamDefs.length == 0);
		// Void operations return an empty map when a map was requested and null otherwise.
		// APP_FRAMEWORK returns its output map only for the CRM framework with a map requested,
		// and null in every other case.
		if (isVoidOperation) {
			// for void operation we return an empty map, the output map or null
			if (bindingType == BindingType.APP_FRAMEWORK) {

				AppFrameworkBinding appBinding = (AppFrameworkBinding) binding;

				if (appBinding.getAppFramework() != null &&
				    appBinding.getAppFramework().getValue() ==
				    AppFramework.CRM.getValue()
					 && retMap) {
					operResult = outputMap;
				}
			} else {
				operResult = retMap ? new HashMap() : null;
			}
		} else {
			// for nonvoid operation we get from the BH either BusinessParamBlock
			// or Map that contains the $Result
			if (retMap) {
				// consumer requested for Map, and we prepare results accordingly
				if (hasInnerResult) {
					if (hasInnerParamBlock) {
						operResult = ConsumerUtil.getMapFromParamBlock(outputObj);
					} else if (outputObj instanceof Map) {
						operResult = outputObj;
					}else{
						operResult=buildResultUsingObject(oper, outputObj);
					}
				} else {
					operResult = outputMap;
				}

			} else {
				// consumer requested for OperationResults, we use internal function
				// to wrap results in the expected class in case it is possible.
				if (hasInnerResult) {
					if (hasInnerParamBlock) {
						operResult = outputObj;
					} else if (outputObj instanceof Map) {
						operResult =
						ConsumerUtil.getParamBlockFromMap(oper.getOperationResultsClassName(),
						                                  (Map) outputObj);
					} else {
						// any other result type cannot be wrapped
						operResult = null;
					}
				} else {
					operResult = ConsumerUtil.getParamBlockFromMap(oper.getOperationResultsClassName(),
					                                               outputMap);
				}
			}
		}

		return operResult;
	}
	/**
	 * Reads a result bean into a map only when its runtime class name equals the deployed results
	 * class name. A getter getX matches an output named exactly X or X fully lower-cased:
	 * getTotalAmount matches "TotalAmount" or "totalamount" but not "totalAmount". The property's
	 * type name must equal the declared data type exactly, such as "java.lang.String" or "int".
	 * Only "get" getters are considered, never "is".
	 */
	private Object buildResultUsingObject(Operation oper, Object outputObj) throws IntrospectionException {
		Object operResult=null;
		Map resultsMap = new HashMap();
		boolean isOutputMapComplete = false;



		String deployedResultsClassName = oper.getOperationResultsClassName();
		if (deployedResultsClassName == null) {
			//no class name
	}else
		if (outputObj == null) {
			//nothing to return

	}

	else if (deployedResultsClassName.equals(outputObj.getClass().getName())) {

			//we got the same class name and we can go through the get methods
			//because its the same class
			Output[] outputs = oper.getOutputParameters();
			Map<String, String> outputsMap = new HashMap<String, String>();
			for (Output out : outputs) {
				outputsMap.put(out.getName(), out.getDataType());
			}


			BeanInfo beanInfo = Introspector.getBeanInfo(outputObj.getClass());

			PropertyDescriptor[] props =
				beanInfo.getPropertyDescriptors();
			Method currentMethod = null;

			for (PropertyDescriptor prop : props) {
				currentMethod = prop.getReadMethod();
				String propTypeName = prop.getPropertyType().getName();// type name including package name





				if (currentMethod != null
						//we don't want getClass method
						&& !(currentMethod.getDeclaringClass() == Object.class)) {

					String methodName = currentMethod.getName();

					// only getter methods are considered
					if (methodName.startsWith("get")) {

						String aifFieldName = null;
						String fieldName = methodName.substring(3);


						if (outputsMap.containsKey(fieldName)) {
							aifFieldName = fieldName;
						} else if (outputsMap.containsKey(fieldName.toLowerCase())) {
							aifFieldName = fieldName.toLowerCase();
						} else {
							continue;
						}


						//now make sure the type is equal to the deployed one
						if (outputsMap.get(aifFieldName).equals(propTypeName)) {
						try {
							currentMethod.setAccessible(true);
								Object currentValue = currentMethod.invoke(outputObj);
								resultsMap.put(aifFieldName, currentValue);
							// Removing filled entries reduces the completeness check to an
							// emptiness test. The map is returned only if every declared output
							// was filled, so a getter that throws leaves its output unfilled and
							// makes the whole result null.
							outputsMap.remove(aifFieldName);
							} catch (Exception e) {
							}
						}
					}
				}
			}
			if (outputsMap.isEmpty()) {
				isOutputMapComplete = true;
			}
		}


		if (isOutputMapComplete) {
			operResult = resultsMap;
		}
		return operResult;
	}

	private void executeWithRetries(Operation oper, Binding binding,
																	ResourceDesc deplDesc, Map inputMap, Map outputMap, OperationInfo opInfo,
																	OperPerfTimerData perfData,
																	Conversation conversation)
	throws Exception {

		// Obtain required error handler and binding handler, instantiate them
		ConnectionBase conn = null;
		ConnectionError connErr = null;
		RuntimeException err = null;
		Exception exp = null;
		BindingHandler currBackEndInProcHdlr = null;
		BindingHandler svcHandler = null;
		// Defaults give a single attempt with no wait. Only a non-APP_FRAMEWORK descriptor
		// supplies retry count and interval, so APP_FRAMEWORK bindings get one attempt. Without a
		// descriptor no pooled connection is taken.
		int retryCount = 1;
		int retryInterval = 0;
		boolean bConnect = false;
		long startTime = 0;
		long execTime = 0;

		if (deplDesc != null) {
			if (binding.getType() != BindingType.APP_FRAMEWORK) { // APP_FRAMEWORK binding resolves its own handler
				svcHandler = deplDesc.getSvcHandler();
				retryCount = deplDesc.getConnRetryCount();
				retryInterval = deplDesc.getConnRetryInterval();
			}
			// no connection is taken when resource flag 4096 is set
			bConnect = (!deplDesc.getResourceDef().isFlagSet(4096));
		}

		// Perform connection retries
		for (int i = 0; i < retryCount; i++) {
			// Only a ConnectionError leads to another attempt. Success or any other failure leaves
			// the loop after this pass, and the last ConnectionError is thrown once the attempts
			// run out.
			err = null;
			connErr = null;

			try {
				// Get connection from pool
				if (bConnect) {
					conn = deplDesc.getConnectionFromPool(m_Session);
				}

				if (binding.getType() == BindingType.APP_FRAMEWORK) {

					AppFrameworkBinding appFrameworkBinding = (AppFrameworkBinding) binding;

					Service svc = appFrameworkBinding.getService();
					AppFrameworkService appFrameworkService =
						(svc instanceof AppFrameworkService) ? (AppFrameworkService) svc : null;
					AppFramework appFramework =
						(appFrameworkService != null) ? appFrameworkService.getAppFramework() : null;
					if (appFramework == null || appFramework.equals(AppFramework.UNKNOWN)) {
						// get the default appFw provider from operation's interface
						appFramework = oper.getInterface().getPrimaryProvider();
					}

					// no explicit appFw handler class is set, the resolver is used
					String handlerClsName = null;
					Class handlerCls = null;
					if (handlerClsName != null) {
						handlerCls = ClassUtil.safeForName(handlerClsName);
					} else {
						// get a resolver implementation
						LifeCycleManager<AppFrameworkResolver> lifeManager =
							LifeCycleManager.getLifeCycleManager();
						AppFrameworkResolver resolver =
							lifeManager.getInstance(AppFrameworkResolver.class);
						handlerCls = resolver.resolveAppFwHandler(appFramework);
					}

					// try loading the class
					if (handlerCls != null && BindingHandler.class.isAssignableFrom(handlerCls)) {
						// A new handler instance is created for every attempt.
						currBackEndInProcHdlr = (BindingHandler) handlerCls.newInstance();
					}

					if (currBackEndInProcHdlr == null) {
						// unsupported app framework!
						throw new CoreRuntimeException(LStr.
						make("expWrongProvider",
						     (appFramework == null) ? "appFramework is null" : appFramework.toString()));
					}
				}
				// We measure only actual operation execution time.
				startTime = System.currentTimeMillis();
				// Hand execution off to the binding handler
				if (currBackEndInProcHdlr != null) {
					currBackEndInProcHdlr.executeOperation(m_Session, conn, oper, binding,
					                                       inputMap, outputMap, opInfo, conversation, perfData);
				} else if (svcHandler != null) {
					svcHandler.executeOperation(m_Session, conn, oper, binding,
					                            inputMap, outputMap, opInfo, conversation, perfData);
				}
			} catch (Throwable e) {
				Throwable t = e;
				// A configured consumer error handler may replace the error, or return null to
				// suppress it. If loading the handler or handleError itself throws, handled stays
				// false, the connection goes back to the pool in finally, and that exception
				// leaves the method.
				String consumerErrorHandlerClassName =
				ConfigurationSource.getInstance().getConsumerErrorHandler();
				ConsumerErrorHandler consumerErrorHandler = null;
				boolean handled = false;
				try {
				if (consumerErrorHandlerClassName != null &&
				    consumerErrorHandlerClassName.length() > 0) {
					try {
						Class<?> consumerErrorHandlerClass =
						ClassUtil.safeForName(consumerErrorHandlerClassName);
						consumerErrorHandler =
						(ConsumerErrorHandler) consumerErrorHandlerClass.newInstance();
					} catch (Throwable throwable) {
						if (AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE)) {
							AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE,
							                         LStr.make("expLoadConsumerErrorHandler").toString(),
							                         throwable);
						}
						throw new ConfigurationException(LStr.make("expLoadConsumerErrorHandler",
						                                           consumerErrorHandlerClassName).toString(),
						                                 throwable);
					}
				}

				if (consumerErrorHandler != null) {
					t = consumerErrorHandler.handleError(t, m_Session, oper, binding, inputMap,
					                                     outputMap, opInfo);
				}
				handled = true;
				} finally {
					if (!handled && conn != null) {
						deplDesc.returnConnectionToPool(conn, false, false);
						conn = null;
					}
				}

				if (t != null) {
					// Separate connection errors from other failures
					Throwable targetError = getInnerException(t);

					// Errors are unwrapped first, so a wrapped ConnectionError still leads to a
					// retry; every other error is mapped to its innermost exception.
					if (targetError instanceof ConnectionError) {
						PerfStatsData.incConnectionErrors();
						if (AIF_EXCEP_CONNERROR_LOGGER.isLoggable(LogLevel.SEVERE)) {
							AIF_EXCEP_CONNERROR_LOGGER.log(LogLevel.SEVERE,
							                                LStr.make("expConnExpInExecutingService"), targetError);
						}
						connErr = (ConnectionError) targetError;
					} else {
						String resourceName = binding.getResourceName();
						if (resourceName == null ||
						    resourceName.length() == 0) {
							resourceName = binding.getService().getResourceName();
						}
						exp = mapInnerException(resourceName, t);
					}
				}
			}
			execTime = (System.currentTimeMillis() - startTime);
			perfData.setBindingHandlerTime(execTime);

			if (connErr == null) {
				break;
			}

			// Connection error, return connection to pool
			if (conn != null) {
				// The failed connection goes back to the pool before the wait, so it is not held
				// during the sleep.
				deplDesc.returnConnectionToPool(conn, false, true);
				conn = null;
			}

			// Wait before next retry
			try {
				// retryInterval is in seconds: an interval of 5 waits 5000 ms.
				Thread.sleep(retryInterval * 1000);
			} catch (Throwable t) {
			}
		}

		// Return connection to pool
		if (conn != null) {
			deplDesc.returnConnectionToPool(conn, err != null,
			                                connErr != null);
			conn = null;
		}

		// Throw exception
		if (err != null) {
			throw err;
		} else if (exp != null) {
			throw exp;
		} else if (connErr != null) {
			// The ConnectionError stack trace is stored in the resource statistics only when JMX
			// is enabled.
			if (m_JmxInfo.isEnabled() && deplDesc != null && deplDesc.getResStat() != null) {
				deplDesc.getResStat().setExceptionStacktrace(connErr);
			}
			throw connErr;
		}
	}

	private Map convertParamTypes(Map inputs, Input[] inParams, Operation oper) {
		// An empty map is returned as is. Otherwise only declared parameters are copied, converted
		// to their declared types; a null primitive becomes zero ('\0' for char), and required
		// parameters are converted even when null.
		if (inputs.size() == 0) {
			return inputs;
		}

		HashMap inConvertedParams = new HashMap();

		for (int i = 0; i < inParams.length; i++) {
			Input param = inParams[i];

			Class cls = null;
			// in case of effort save canonical names in descriptors,
			cls = ConvertType.getClassFromTypeName(param.getDataType());
			if (cls == null) { // in case it is not canonical, its customized
				// class
				try {
					cls = ClassUtil.safeForName(param.getDataType());
				} catch (ClassNotFoundException t) {
					throw new CoreRuntimeException(LStr.
					                               make("expInvalidParamCls",
					                                    new Object[] { param.getName(), param.getDataType() }
					                                   , t));
				}
			}

			// Get value for param
			Object obVal = inputs.get(param.getName());
			if (obVal == null && ConvertType.isPrimitiveType(cls.getName())) {
				if (cls == char.class) {
					obVal = new Character('\0');
				} else {
					obVal = ConvertType.convert(m_Session, "0", cls);
				}
			}

			if (param.isRequired() || obVal != null) {
				try {
					obVal = ConvertType.convert(m_Session, obVal, cls);
				} catch (RuntimeException e) {
					// Conversion failures are fatal unless the operation has a SAM service name;
					// then a warning is logged and the unconverted value is kept.
					if (oper.getSamServiceName().length()==0)
						throw e;
					SAM_WARNING_LOGGER.log(
							LogLevel.WARNING, 
							LStr.make("expSamInCorrectParamType",
									new Object[] {oper.getId(), 
											oper.getSamServiceName(), 
											param.getDataType(), 
											obVal.getClass().getName()}));
				}
				inConvertedParams.put(param.getName(), obVal);
			}
		}

		// Only the declared input parameters are passed on
		return inConvertedParams;
	}

	/**
	 * Matches on the binding's service name, ignoring case; the first match wins and no match
	 * yields null.
	 */
	private Binding getBinding(String bindingName, Operation oper) {
		if (bindingName == null || bindingName.length() == 0) {
			return null;
		}

		Binding binding = null;
		Binding bindings[] = oper.getBindings();
		for (int i = 0; i < bindings.length; i++) {
			if (bindings[i].getService().getName().
			    compareToIgnoreCase(bindingName) == 0) {
				binding = bindings[i];
				break;
			}
		}

		return binding;
	}

	private String getDefaultServiceName(Operation oper) {
		// Tries the name configured for the interface's primary provider, then the interface's
		// default; an empty result becomes null so the caller reports a missing service name.
		ServiceInfo si = ServiceInfo.get();
		String result = si.getConfiguredServiceName(oper.getInterface().
		                                            getPrimaryProvider(),
		                                            oper.getInterface());

		if (result.length() == 0) {
			// Fall back to the interface's default service
			result = oper.getInterface().getDefaultServiceName();
			if (result.length() == 0) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Maps the supplied target error with mapTargetError; the mapped
	 * exception is not thrown.
	 */
	static void throwError(Throwable targetError) {
		mapTargetError(null, null, targetError);
	}

	/**
	 * Maps the supplied target error to a ConnectionError
	 */
	static ConnectionError mapToConnectionError(String resourceName,
	                                            String connUrl, String user,
	                                            Throwable targetError) {

		ConnectionError e = null;
		// Remove reflection envelopes if present
		targetError = getInnerException(targetError);
		// A LoginException whose message mentions java.net.ConnectException counts as the system
		// being unreachable; other login failures count as security errors. Anything unrecognized
		// is treated as not available.
		if (targetError instanceof ConnectionError) {
			e = (ConnectionError) targetError;
		} else if (targetError instanceof LoginException) {
			String str = targetError.getMessage();
			if (str != null && str.indexOf("java.net.ConnectException") != -1) {
				e = new ExternalSystemNotAvailableException(resourceName, connUrl, user, targetError);
			} else {
				e = new ExternalSystemSecurityException(resourceName, connUrl, user, targetError);
			}
		} else if (targetError instanceof SecurityException ||
		           targetError instanceof NamingSecurityException ||
		           targetError instanceof GeneralSecurityException) {
			e = new ExternalSystemSecurityException(resourceName, connUrl, user, targetError);
		} else {
			e = new ExternalSystemNotAvailableException(resourceName, connUrl, user, targetError);
		}
		return e;
	}

	/**
	 * Discover inner exception of the given exception.
	 */
	static Throwable getInnerException(Throwable t) {
		return CoreException.getInnerException(t);
	}

	/**
	 * Maps the supplied target error to a CoreRuntimeException
	 */
	static CoreRuntimeException mapTargetError(String errorId, String[] params,
	                                           Throwable targetError) {
		// A CoreRuntimeException wrapping a NamingException is unwrapped first, so it maps to an
		// external-system exception instead of being returned as is.
		CoreRuntimeException e = null;
		// Remove reflection envelopes if present
                if ((targetError != null) && (targetError instanceof CoreRuntimeException) &&
                        (((CoreRuntimeException)targetError).getCause() instanceof NamingException) )
                {
                    targetError = ((CoreRuntimeException)targetError).getCause();
                }

		targetError = getInnerException(targetError);
		// The security checks come before the NamingException and JMSException check because
		// NamingSecurityException and JMSSecurityException are subclasses of those; reversing them
		// would report security failures as unavailability. Anything unmatched is wrapped in a
		// plain CoreRuntimeException.
		if (targetError instanceof CoreRuntimeException) {
			e = (CoreRuntimeException) targetError;
		} else if (targetError instanceof CoreException) {
			e = new CoreRuntimeException((CoreException) targetError);
		} else if (targetError instanceof SecurityException ||
		           targetError instanceof NamingSecurityException ||
		           targetError instanceof JMSSecurityException ||
		           targetError instanceof GeneralSecurityException) {
			e = new ExternalSystemSecurityException(errorId, params, targetError);
		} else if (targetError instanceof NamingException ||
		           targetError instanceof JMSException) {
			e = new ExternalSystemNotAvailableException(errorId, params, targetError);
		}
		// a RemoteException is wrapped with an operation invocation exception
		else if(targetError instanceof RemoteException) {
		e = new OperationInvocationException(errorId,  params,  targetError);
		}

		if (e == null) { // Wrap inner

			// throw a generic CoreRuntimeException wrapping the inner error
			e = new CoreRuntimeException(targetError);
		}
		return e;
	}

	/**
	 * Maps the supplied target exception to a either a declared exception or
	 * unified exception FW exception.
	 */
	static Exception mapInnerException(String resourceName, Throwable targetError) {
		Throwable t = null;
		Throwable tInner = targetError;
		Exception retException = null;

		// Peels reflection, RMI and EJB wrappers down to the first other throwable. A
		// RemoteException or EJBException without a cause is itself the result, and a
		// non-Exception such as an Error is wrapped in OperationInvocationException.
		while (tInner != null) {
			t = tInner;
			if (t instanceof UndeclaredThrowableException) {
				tInner = ((UndeclaredThrowableException) t).getUndeclaredThrowable();
			} else if (t instanceof InvocationTargetException) {
				tInner = ((InvocationTargetException) t).getTargetException();
			}  else if (t instanceof RemoteException) {
				Throwable temp = ((RemoteException)t).detail;
			if (temp != null) {
				tInner = temp;
			} else {
				break;
			}
			} else if(t instanceof EJBException) {
				Throwable temp = ((EJBException) t).getCausedByException();
			if (temp != null) {
				tInner = temp;
			} else {
				break;
			}
			} else {
				break;
			}
		}

		// return the innermost exception as is, wrap other throwables
		if (tInner instanceof Exception) {
			retException = (Exception) tInner;
		} else {
			retException = new OperationInvocationException(resourceName, tInner);
		}

		return retException;
	}


	void onInputs(String opId, Object inputs, Conversation conv, OperationInfo operationInfo) {
		if (CONSUMER_PARAMS_LOGGER.isLoggable(LogLevel.DEBUG)) {

			String str = null;
			// Formatting failures are ignored so that debug logging never fails the call. The
			// callback runs whatever the log level.
			try {
				str = VoUtil.object2String(inputs, 4);
			} catch (Exception e) {
			}
			CONSUMER_PARAMS_LOGGER.log(LogLevel.DEBUG,
			                           LStr.make("msgOperationInputs", opId, str));
		}
		ParamsCallback paramsCallback = ConfigurationSource.getInstance().getParamsCallback();
		if (paramsCallback != null) {
		paramsCallback.onInputs(opId, inputs, this, conv, operationInfo);
	}

	}

	void onResults(String opId, Object inputs, Object results, Conversation conv, OperationInfo operationInfo) {
		if (CONSUMER_PARAMS_LOGGER.isLoggable(LogLevel.DEBUG)) {
			String str = null;
			try {
				str = VoUtil.object2String(results, 4);
			} catch (Exception e) {
			}
			CONSUMER_PARAMS_LOGGER.log(LogLevel.DEBUG,
			                           LStr.make("msgOperationResults", opId,
			                                     str));
		}
		ParamsCallback paramsCallback = ConfigurationSource.getInstance().getParamsCallback();
		if (paramsCallback != null) {
		paramsCallback.onResults(opId, inputs, results, this, conv, operationInfo);
		}
	}

	void onError(String opId, Object inputs, Exception error, Conversation conv, OperationInfo operationInfo) {
		// Every failure is logged at SEVERE before the callback, independent of the params logger
		// level.
		AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, LStr.make("expInExecutingService", opId), error);
		// JMX
		if (m_JmxInfo.isEnabled()) {
			JmxInitializer.getInstance().setOperExceptionAttribute(opId, error);
		}

		ParamsCallback paramsCallback = ConfigurationSource.getInstance().getParamsCallback();
		if (paramsCallback != null) {
		paramsCallback.onError(opId, inputs, error, this, conv, operationInfo);
		}
	}
	static void printPerfData(String opId, OperPerfTimerData perfData) {
		if(CONSUMER_PERF_LOGGER.isLoggable(LogLevel.FINEST)) {
			CONSUMER_PERF_LOGGER.log(LogLevel.FINEST,
				LStr.make("msgPerf", opId, perfData.toString()));
		}

	}

	private Object translateInputs(Operation oper, OperationInfo operationInfo, Object inputs) {
		// No translation happens when the consumer's version equals the operation's or no custom
		// handler is set. Otherwise inputs become a map: for a single-parameter operation a raw
		// value is keyed by that parameter's name, and with several parameters it goes under
		// "$Unknown".
		String version = oper.getVersion();
		String consumerVersion = VersioningHelper.getConsumerVersion(oper, operationInfo);
		// check if there is need to translate
		if (version.equals(consumerVersion)) {
			return inputs;
		}
		CompatibilityHandler compatibilityHandler = oper.getCompatibilityHandler();
		// check if there is no custom compatibility handler
		if (compatibilityHandler == DefaultCompatibilityHandler.DEFAULT) {
			return inputs;
		}
		Map<String, Object> inputsMap;
		if (inputs instanceof Map) {
			inputsMap = (Map<String, Object>) inputs;
		} else if (inputs instanceof OperationInputs) {
			inputsMap = ((OperationInputs) inputs).toMap();
		} else {
			inputsMap = new HashMap<String, Object>(1);
			if (inputs != null) {
				Input[] inputParams = oper.getInputParameters();
				if (inputParams.length == 1) {
					inputsMap.put(inputParams[0].getName(), inputs);
				} else {
					inputsMap.put("$Unknown", inputs);
				}
			}
		}
		inputs = compatibilityHandler.translateInputs(m_Session, oper, inputsMap, consumerVersion);
		return inputs;
	}

	private Object translateResults(Operation oper, OperationInfo operationInfo, Object res) {
		// Same rules as translateInputs, applied to the outputs.
		String version = oper.getVersion();
		String consumerVersion = VersioningHelper.getConsumerVersion(oper, operationInfo);
		// check if there is need to translate
		if (version.equals(consumerVersion)) {
			return res;
		}
		CompatibilityHandler compatibilityHandler = oper.getCompatibilityHandler();
		// check if there is no custom compatibility handler
		if (compatibilityHandler == DefaultCompatibilityHandler.DEFAULT) {
			return res;
		}
		Map<String, Object> outputsMap;
		if (res instanceof Map) {
			outputsMap = (Map<String, Object>) res;
		} else if (res instanceof OperationResults) {
			outputsMap = ((OperationResults) res).toMap();
		} else {
			outputsMap = new HashMap<String, Object>(1);
			if (res != null) {
				Output[] outputParams = oper.getOutputParameters();
				if (outputParams.length == 1) {
					outputsMap.put(outputParams[0].getName(), res);
				} else {
					outputsMap.put("$Unknown", res);
				}
			}
		}
		res = compatibilityHandler.translateOutputs(m_Session, oper, outputsMap, consumerVersion);
		return res;
	}

	private Exception translateException(Operation oper, OperationInfo operationInfo, Exception ex) {
		String version = oper.getVersion();
		String consumerVersion = VersioningHelper.getConsumerVersion(oper, operationInfo);
		// check if there is need to translate
		if (version.equals(consumerVersion)) {
			return ex;
		}
		CompatibilityHandler compatibilityHandler = oper.getCompatibilityHandler();
		// check if there is no custom compatibility handler
		if (compatibilityHandler == DefaultCompatibilityHandler.DEFAULT) {
			return ex;
		}
		ex = compatibilityHandler.translateException(m_Session, oper, ex, consumerVersion);
		return ex;
	}
}
