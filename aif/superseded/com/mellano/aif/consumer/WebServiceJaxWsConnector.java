/*
 * Connects to a service through a JAX-WS proxy that is built from a WSDL location. On each
 * invocation it picks a configurator for the proxy's vendor, loads it with the resource handler,
 * the session, the target URL, the security config and the handlers, and attaches it to the proxy.
 * The shared invocation path in the parent then runs. For operations with several outputs, it
 * unpacks an OutputsWrapper result into one outputs entry per named output. This replaces the
 * single "$Result" entry that the parent would otherwise write.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsConfigurator;
import com.mellano.aif.consumer.jaxws.JaxWsConfiguratorFactory;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.repository.VersioningHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class WebServiceJaxWsConnector extends WebServiceConnector {

    private Logger LOGGER = Logger.getLogger(WebServiceConnector.class.getName());

    /**
     * Matched without regard to case against the end of the service location string.
     */
    private static final String WSDL_DEFAULT_SUFFIX = "?wsdl";

    /**
     * Used only by configureWebService; invokeOperation gives its own local configurator to the
     * proxy instead of this field.
     */
    protected JaxWsConfigurator configurator;



    public WebServiceJaxWsConnector(Class proxyClass, URL targetUrl, WebSvcConnection wsConnection, Operation oper,
            WebServiceBinding wsBinding, WebSvcResourceHandler handler) {
        super(proxyClass, targetUrl, wsConnection, oper, wsBinding, handler);
    }
    
	@Override
    protected WsConnectorType getWsConnectorType() {
        return WsConnectorType.JAXWS;
    }

    /**
     * Requires a public constructor on the proxy class that takes a single URL, and passes it the
     * WSDL location. getConstructor throws NoSuchMethodException if there is none.
     */
    @Override
	protected Object createWsProxyClassInstance(CoreSession session) throws Exception {
		Object proxy = null;
		Constructor ctr = null;   
		
        ctr = proxyClass.getConstructor(URL.class);
		
        if (ctr == null) {
            throw new NoSuchMethodException(LStr.make("errConstructorProxyNotFound").toString());
        }

        URL wsdlUrl = getWsdlLocation(targetUrl, wsConnection);
        proxy = ctr.newInstance(wsdlUrl);

        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgCreatingWSProxy").toString(), new Object[] {
					proxyClass.getName(), targetUrl, getWsConnectorType() });
        }

		return proxy;
	}

    /**
     * Returns null for a null location. A location already ending in "?wsdl" in any letter case is
     * kept as it is, for example one ending in "?WSDL". Any other location gets "?wsdl" appended.
     */
    protected URL getDefaultWsdlLocation(URL serviceLocation) throws MalformedURLException {
        URL wsdlLocation = null;
        if (serviceLocation != null) {
            String wsdlLocationString = null;
            String serviceLocationString = serviceLocation.toExternalForm();
            if (serviceLocationString.toLowerCase().endsWith(WSDL_DEFAULT_SUFFIX)) {
                wsdlLocationString = serviceLocationString;
            }
            else {
                wsdlLocationString = serviceLocationString + WSDL_DEFAULT_SUFFIX;
            }
            wsdlLocation = new URL(wsdlLocationString);
        }
        return wsdlLocation;
    }

    /**
     * An explicit WSDL location on the connection takes precedence over the one derived from the
     * service location.
     */
    protected URL getWsdlLocation(URL serviceLocation, WebSvcConnection wsConn) throws MalformedURLException {
        if (wsConn != null && wsConn.getWsdlLocation() != null) {
            return wsConn.getWsdlLocation();
        }
        return getDefaultWsdlLocation(serviceLocation);
    }

    public void configureWebService(Object stub) {
        if (configurator != null) {
            configurator.configureWebService(stub);
        }
    }

    @Override
    public void invokeOperation(Object proxy, boolean isVersioned, Map inputs, WebService wSvc, Map outputs, OperationInfo opInfo) throws Exception {
        // A null proxy passes this check.
        if (proxy != null && !(proxy instanceof JaxWsProxy)) {
            throw new CoreRuntimeException(LStr.make("errCantInitProxyClass", proxy.getClass().getName()).toString());
        }
        CoreSession session = null;
        if (wsConnection != null) {
            session = wsConnection.getCurrentCoreSession();
        }
        JaxWsProxy jaxWsProxy = (JaxWsProxy) proxy;
        JaxWsProxy.JaxWsVendor vendor = jaxWsProxy.getVendor();
        // The configurator is chosen by the proxy's vendor and filled with this call's handler,
        // session, location, security config and JAX-WS handlers. It is attached before the parent
        // performs the reflective call, so that call runs with this setup.
        JaxWsConfigurator configurator = JaxWsConfiguratorFactory.getInstance().getJaxWsConfigurator(vendor);
        configurator.setResourceHandler(handler);
        configurator.setCoreSession(session);
        configurator.setServiceLocation(targetUrl);
        configurator.setWssConfig(handler.getSecurityConfig());
        configurator.setJaxwsHandlers(handler.getJaxwsHandlers());
        jaxWsProxy.setConfigurator(configurator);
        super.invokeOperation(jaxWsProxy, isVersioned, inputs, wSvc, outputs, opInfo);
    }


    /**
     * When there are several outputs and the result is an OutputsWrapper, it returns null after
     * writing outputs, so the parent skips handleResult and no "$Result" entry is written.
     */
    @Override
    protected Object handleReturnValue(Object sourceVal, boolean isVersioned, Map outputs) {
        Object retVal = super.handleReturnValue(sourceVal, isVersioned, outputs);
        Output[] outParams = operation.getOutputParameters();
        if (outParams.length > 1) {
           boolean handled = handleWrappedResult(operation, outParams, outputs, isVersioned, retVal);
           if (handled) {
               return null;
           }
        }
        return retVal;
    }

    @Override
    protected void handleSoapOverJMS(CoreSession session, Operation oper, Map inputs, OperationInfo opInfo,
        WebServiceBinding wsBinding, Object proxy) throws IllegalAccessException, InvocationTargetException {
        // not relevant for jax-ws
    }

    /**
     * Copies only non-null wrapper values, each under its output's name; versioned values are
     * converted first. For example, with outputs "a" and "b" and a wrapper holding a=1 and b=null,
     * only "a" is written. Any other result type leaves outputs unchanged and returns false.
     */
    private boolean handleWrappedResult(Operation oper, Output[] outParams, Map outputs, boolean isVersioned, Object retVal) {
        boolean handled = false;
        if (retVal instanceof OutputsWrapper) {
           OutputsWrapper wrapper = (OutputsWrapper) retVal;
           for (Output outParam : outParams) {
               String name = outParam.getName();
               Object value = wrapper.get(name);
               if (value != null) {
                   if (isVersioned) {
                       value = VersioningHelper.getGenericReturn(oper, value);
                   }
                   outputs.put(name, value);
               }

           }
           handled = true;
        }
        return handled;
    }

}
