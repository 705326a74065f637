/*
 * Calls one operation of a remote web service through a generated proxy object, using Java
 * reflection to find and call the proxy method. invokeOperation drives each call: it runs the
 * SOAP-over-JMS hook, builds parallel parameter value and type arrays from the inputs map, and
 * invokes the method named by the binding. It then lets handleReturnValue adapt the result and has
 * handleResult decide the key under which the result goes into the caller's outputs map.
 * Subclasses supply proxy creation, the connector type and the JMS hook, and may override the
 * protected steps.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.ConvertType;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.repository.VersioningHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

public abstract class WebServiceConnector {

    public enum WsConnectorType {
        AWSI, JAXWS;
    }

    /**
     * Class searched by reflection for the public method named by the binding; the proxy passed to
     * invokeOperation is expected to be an instance of it.
     */
    protected Class			proxyClass	= null;
	protected URL			targetUrl	= null;
	/**
	 * May be null, in which case invokeOperation runs with a null session.
	 */
	protected WebSvcConnection		wsConnection = null;
	protected Operation		operation	= null;
	protected WebServiceBinding	wsBinding	= null;
	/**
	 * Source of the security configuration; hasWebServicesSecurityConfig dereferences it without a
	 * null check, so it must be set before that call.
	 */
	protected WebSvcResourceHandler		handler		= null;

    private Logger LOGGER = Logger.getLogger(WebServiceConnector.class.getName());
	public WebServiceConnector(Class proxyClass, URL targetUrl, WebSvcConnection wsConnection, Operation oper,
			WebServiceBinding wsBinding, WebSvcResourceHandler handler) {
        this.proxyClass = proxyClass;
		this.targetUrl = targetUrl;
		this.wsConnection = wsConnection;
		this.operation = oper;
		this.wsBinding = wsBinding;
		this.handler = handler;
	}

	public WebSvcResourceHandler getResourceHandler() {
		return handler;
	}

    /**
     * Subclasses build the proxy instance that is later passed to invokeOperation.
     */
    protected abstract Object createWsProxyClassInstance(CoreSession session) throws Exception;

    protected abstract WsConnectorType getWsConnectorType();

    /**
     * Hook run at the start of invokeOperation, before the inputs map is read to build parameters.
     */
    protected abstract void handleSoapOverJMS(CoreSession session, Operation oper, Map inputs, OperationInfo opInfo,
        WebServiceBinding wsBinding, Object proxy) throws IllegalAccessException, InvocationTargetException;

    public Class getProxyClass() {
        return proxyClass;
    }

    public void setProxyClass(Class proxyClass) {
        this.proxyClass = proxyClass;
    }

	public URL getTargetUrl() {
		return targetUrl;
	}

    public void setTargetUrl(URL targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * True only when a security config exists and has a sender part, a receiver part or both.
	 */
	protected boolean hasWebServicesSecurityConfig() {
		WebServicesSecurityConfig secConfig = handler.getSecurityConfig();
		return (secConfig != null && (secConfig.hasSenderConfig() || secConfig
				.hasReceiverConfig()));
	}

    /**
     * Writes at most one entry into outputs, keyed as handleResult decides, unless an overridden
     * handleReturnValue returns null after writing outputs itself.
     */
    public void invokeOperation(Object proxy, boolean isVersioned, Map inputs, WebService wSvc, Map outputs, OperationInfo opInfo)
            throws Exception {
        Object retVal = null;
        CoreSession session = null;
        if (wsConnection != null) {
            session = wsConnection.getCurrentCoreSession();
        }

        handleSoapOverJMS(session, operation, inputs, opInfo, wsBinding, proxy);

        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgTargetUrlAndProxyClass").toString(),
				new Object[] {"before execute", targetUrl, proxyClass});
		}

		// The base method always returns an info object; if an override returns null, no method is
		// invoked, retVal stays null and nothing is written.
		OperationInputsInfo inputsInfo = initInputParameters(operation, inputs, isVersioned);
        if (inputsInfo != null) {
            retVal = invokeWSProxyMethod(proxyClass, proxy, wsBinding.getMethodName(), inputsInfo.getParamTypes(), inputsInfo
                    .getParams(), wSvc);
		}

		Object handledValue = handleReturnValue(retVal, isVersioned, outputs);
        // A null value, such as a void method's result, skips handleResult, so outputs is left
        // untouched.
        if (handledValue != null) {
			OperationResultsInfo resultsInfo = handleResult(handledValue, isVersioned);

            if (resultsInfo != null) {
                outputs.put(resultsInfo.getOutputKey(), resultsInfo.getValue());
			}
		}
	}

    /**
     * Builds params and paramTypes as arrays of the same length as the operation's input list, so
     * index i of each describes the same argument.
     */
    protected OperationInputsInfo initInputParameters(Operation oper, Map inputs, boolean isVersioned) {
		Input[] inpts = operation.getInputParameters();
		Class[] paramTypes = new Class[inpts.length];
		Object[] params = new Object[inpts.length];
		OperationInputsInfo info = new OperationInputsInfo();

        if (isVersioned) {
			// Versioned operations let VersioningHelper fill both arrays from the inputs map.
			VersioningHelper.fillVersionedParams(oper, inputs, params, paramTypes);
        }
        else {
            for (int i = 0; i < inpts.length; i++) {
                // A missing input yields a null argument; rpc-encoded services may later replace
                // it with a primitive default.
                params[i] = inputs.get(inpts[i].getName());

				paramTypes[i] = ConvertType.getClassFromTypeName(inpts[i]
						.getDataType());
			}
		}

		info.setParams(params);
		info.setParamTypes(paramTypes);
		return info;
	}

    /**
     * In the base class the outputs map is not used; overrides may write to it and return null to
     * stop further result handling.
     */
    protected Object handleReturnValue(Object sourceVal, boolean isVersioned, Map outputs) {
        Object retVal = sourceVal;
        if (isVersioned) {
			retVal = VersioningHelper.getGenericReturn(operation, sourceVal);            
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgAssignRetValGenericReturn").toString(),
					new Object[] { operation.getName(), 
						(retVal == null) ? "void" : retVal.getClass().getCanonicalName(), retVal });
			}
		}
		
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgHandleReturnValueReturn").toString(),
					new Object[] {operation.getName(),
						(retVal == null) ? "void" : retVal.getClass().getCanonicalName(), retVal});
		}

		return retVal;
	}

    protected OperationResultsInfo handleResult(Object retVal, boolean isVersioned) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
		// The output list decides the key: with one output the result goes under that output's
		// name. With none, the info is returned with neither key nor value set.
		Output[] outParams = operation.getOutputParameters();

        OperationResultsInfo resultsInfo = new OperationResultsInfo();

        if (outParams.length > 0) {
            if (outParams.length == 1) {
				resultsInfo.setOutputKey(outParams[0].getName());
                resultsInfo.setValue(retVal);
                if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG, LStr.make("msgSettingOutParams").toString(),
							new Object[] { outParams[0].getName(), retVal.getClass().getCanonicalName(), retVal });
				}
			}

            else {
                // more than one output parameter: the whole result goes
                // under $Result
				String outKey = "$Result";
				Object value = retVal;

				resultsInfo.setOutputKey(outKey);
				resultsInfo.setValue(value);
				
                if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG, LStr.make("msgSettingOutParams").toString(), new Object[] {outKey,
							value.getClass().getCanonicalName(), value});
				}

			}
		}

		return resultsInfo;
	}

    /**
     * Looks the method up using the declared parameter types. For rpc-encoded services only, when
     * no match is found it retries with primitive types.
     */
    private Object invokeWSProxyMethod(Class proxyClass, Object proxy, String name, Class[] paramTypes, Object[] params,
            WebService svc) throws Exception {
		Object retVal = null;
		Method mtd = null;
		try{
			mtd = proxyClass.getMethod(name, paramTypes);
        }
        catch (NoSuchMethodException e) {
            // Any style other than rpc-encoded rethrows the original lookup failure.
            if (!"rpc-encoded".equals(svc.getWebServiceStyle())) {
				throw e;
			}
			// Only Boolean, Float, Integer, Byte, Double and Short are swapped for primitives, and
			// null values in the shared params array become false or zero. For example, types
			// Integer and String with values null and "x" are looked up as int and String and
			// invoked with 0 and "x".
			Class[] newPramTypes = new Class[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++) {
				newPramTypes[i] = paramTypes[i];
				//handle primitive java types
                if (Boolean.class.equals(paramTypes[i])) {
					newPramTypes[i] =  boolean.class;
					params[i] = params[i] == null ? false : params[i];
                }
                else if (Float.class.equals(paramTypes[i])) {
					newPramTypes[i] = float.class;
					params[i] = params[i] == null ? (float)0 : params[i];
                }
                else if (Integer.class.equals(paramTypes[i])) {
					newPramTypes[i] = int.class;
					params[i] = params[i] == null ? (int)0 : params[i];
                }
                else if (Byte.class.equals(paramTypes[i])) {
					newPramTypes[i] = byte.class;
					params[i] = params[i] == null ?  (byte)0 : params[i];
                }
                else if (Double.class.equals(paramTypes[i])) {
					newPramTypes[i] = double.class;
					params[i] = params[i] == null ? (double)0 : params[i];
                }
                else if (Short.class.equals(paramTypes[i])) {
					newPramTypes[i] = short.class;
					params[i] = params[i] == null ? (short)0 : params[i];
				}
			}
			// If the primitive signature is also absent, this throws NoSuchMethodException to the
			// caller.
			mtd = proxyClass.getMethod(name, newPramTypes);
        }

		// Exceptions thrown by the service method arrive wrapped in InvocationTargetException and
		// propagate.
		retVal = mtd.invoke(proxy, params);
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgWebServiceMethodInvoke").toString(),
					new Object[] {operation.getName(), 
						(retVal == null) ? "void" : retVal.getClass().getCanonicalName(), retVal });
		}
		return retVal;
	}

	
	/**
	 * Holds the argument values and their types, filled index for index by initInputParameters.
	 */
	static class OperationInputsInfo {
		private Object[]	params;
		private Class[]		paramTypes;

		public Object[] getParams() {
			return params;
		}

        public void setParams(Object[] params) {
			this.params = params;
		}

		public Class[] getParamTypes() {
			return paramTypes;
		}

        public void setParamTypes(Class[] paramTypes) {
			this.paramTypes = paramTypes;
		}
	}

	/**
	 * Pairs the outputs-map key with the value to store under it.
	 */
	static class OperationResultsInfo {
		private String	outputKey;
		private Object	value;

		public String getOutputKey() {
			return outputKey;
		}

        public void setOutputKey(String outputKey) {
			this.outputKey = outputKey;
		}

		public Object getValue() {
			return value;
		}

        public void setValue(Object v) {
			value = v;
		}

	}

}
