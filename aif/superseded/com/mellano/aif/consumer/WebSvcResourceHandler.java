/*
 * Executes one web service operation call. The service URL and proxy class come from the
 * connection and the binding's WebService; both are swapped for versioned ones when the operation
 * is versioned, and the call goes to the SOAP monitor URL when one is set. A WebServiceConnector
 * from the factory creates the proxy, which is cached on the connection for reuse, and then
 * invokes the operation with the input and output maps. The caller's session is set on the
 * connection only for the call and cleared in finally. The handler also holds a security config
 * and a list of JAX-WS handlers set from outside.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.repository.VersionedException;
import com.mellano.aif.repository.VersioningHelper;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

public class WebSvcResourceHandler extends ResourceHandler
{
	
	private WebServicesSecurityConfig	m_WSSConfig				= null;
	
	private List<Handler<? extends MessageContext>>	m_JaxwsHandlers	= null;
	
	private Logger	LOGGER	= Logger.getLogger(WebSvcResourceHandler.class.getName());

	public void executeOperation(CoreSession session, ConnectionBase conn, Operation oper, Binding binding, Map inputs, Map outputs, OperationInfo opInfo, Conversation conversation, OperPerfTimerData timerHelper) throws Exception
	{
		// Counted before any work, so failed calls are counted too.
		PerfStatsData.incWsOpCount();
		WebServiceBinding wsBinding = (WebServiceBinding) binding;
		WebSvcConnection wSvcConn = (WebSvcConnection) conn;
		// In case the connection instace passed to this method is null i.e.
		// a new connection should be opened
		if (wSvcConn == null) {
			// A null connection is replaced with a fresh one named after this handler's resource.
			wSvcConn = new WebSvcConnection(getResourceName());
		}
		WebService wSvc = (WebService) wsBinding.getService();
		String strProxyCls = wSvc.getWSProxyClassName();
		URL serviceUrl = wSvcConn.getServiceUrl();
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgTargetUrlAndProxyClass").toString(),
					new Object[]{"found in AIF configuration", serviceUrl, strProxyCls});
		}
		boolean isVersioned = oper.isVersioned();
		// Set before the try so that the finally block clears it even when resolving the connector
		// or proxy fails.
		wSvcConn.setCurrentCoreSession(session);
		URL targetURL = null;
		try {
			if (isVersioned) {
				// Both the URL and the proxy class name are replaced according to the operation's
				// version.
				serviceUrl = VersioningHelper.getVersionedURL(oper, serviceUrl);
				strProxyCls = VersioningHelper.getVersionedWsProxyClass(oper, strProxyCls);
				if (LOGGER.isLoggable(LogLevel.DEBUG)) {
					LOGGER.log(LogLevel.DEBUG, LStr.make("msgTargetUrlAndProxyClass").toString(), new Object[]{
							"versioned", serviceUrl, strProxyCls});
				}
			}
			// The SOAP Monitor URL, when set, replaces the original target URL.
			URL soapMonitorUrl = opInfo.getSoapMonitorUrl();
			targetURL = (soapMonitorUrl != null) ? soapMonitorUrl : serviceUrl;
			WebServiceConnector wsConnector = WebServiceConnectorFactory.getInstance().getWebServiceConnector(
					strProxyCls, wSvcConn, opInfo, session, oper, wsBinding, wSvc, this, targetURL);
			if (wsConnector == null) {
				throw new CoreRuntimeException(LStr.make("errCantInitProxyClass", strProxyCls).toString());
			}
			// The proxy is created once per connection; later calls on the same connection skip
			// createWsProxyClassInstance.
			Object proxy = wSvcConn.getWS_Proxy();
			boolean hasProxy = proxy != null;
			if (!hasProxy)
			{
				proxy = wsConnector.createWsProxyClassInstance(session);
				wSvcConn.setWS_Proxy(proxy);
			}
			wsConnector.invokeOperation(proxy, isVersioned, inputs, wSvc, outputs, opInfo);
		}
		catch (Exception e) {
			Exception ex = e;
			if (LOGGER.isLoggable(LogLevel.DEBUG)) {
				LOGGER.log(LogLevel.DEBUG, LStr.make("msgTargetUrlAndProxyClass").toString(), new Object[]{
						"error", targetURL, strProxyCls});
			}
			// Reflection failures while loading or instantiating the proxy class are wrapped as
			// CoreRuntimeException.
			if (ex instanceof ClassNotFoundException ||
					ex instanceof NoSuchMethodException ||
					ex instanceof InstantiationException ||
					ex instanceof IllegalAccessException) {
				throw new CoreRuntimeException(ex);
			}
			// For versioned operations, a VersionedException thrown directly or wrapped in an
			// InvocationTargetException is replaced by its generic form; any other exception is
			// rethrown unchanged.
			if (isVersioned) {
				Throwable t = ex;
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) ex).getTargetException();
				}
				if (t instanceof VersionedException) {
					ex = ((VersionedException) t).toGeneric();
				}
			}
			throw ex;
		}
		finally {
			wSvcConn.setCurrentCoreSession(null);
		}
	}

	public void setWebServicesSecurityConfig(WebServicesSecurityConfig config)
	{
		m_WSSConfig = config;
	}

	public WebServicesSecurityConfig getSecurityConfig()
	{
		return m_WSSConfig;
	}

	public void setJaxwsHandlers(List<Handler<? extends MessageContext>> jaxwsHandlers)
	{
		m_JaxwsHandlers = jaxwsHandlers;
	}

	public List<Handler<? extends MessageContext>> getJaxwsHandlers()
	{
		return m_JaxwsHandlers;
	}

	/**
	 * Returns a new connection named after this handler's resource.
	 */
	public ConnectionBase createServiceConnection(CoreSession session, String hostId, String userName, String password, String domain)
	{
		return new WebSvcConnection(getResourceName());
	}
}
