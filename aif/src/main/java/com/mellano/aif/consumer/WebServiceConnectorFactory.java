/*
 * Builds the connector used to call one web service operation, choosing the implementation from
 * the proxy class. Proxy classes that implement JaxWsProxy get a JAX-WS connector. Every other
 * class, including a name that cannot be loaded, gets an AWSI connector together with a common
 * header. getCommonHeader builds that header at most once per OperationInfo and caches it there,
 * so later calls reuse it.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.util.ClassUtil;
import com.mellano.awsi.CommonHeader.v1.CHCredentials;
import com.mellano.awsi.CommonHeader.v1.CommonHeader;

import java.net.URL;

public class WebServiceConnectorFactory {

    private Logger LOGGER = Logger.getLogger(WebServiceConnectorFactory.class.getName());

	/**
	 * Created lazily by getInstance using a check, then a lock, then a second check.
	 */
	private static WebServiceConnectorFactory	instance;
	

	private WebServiceConnectorFactory() {
	}

	public static WebServiceConnectorFactory getInstance() {
        if (instance == null) {
			synchronized (WebServiceConnectorFactory.class) {
                if (instance == null) {
					instance = new WebServiceConnectorFactory();
				}
			}
		}
		
		return instance;
	}

    public WebServiceConnector getWebServiceConnector(String proxyClassName, WebSvcConnection svcConn,
            OperationInfo opInfo, CoreSession session, Operation oper, WebServiceBinding wsBinding, WebService webSvc,
            WebSvcResourceHandler handler, URL targetUrl) throws ClassNotFoundException {
		WebServiceConnector connector = null;
        // The result is checked for null below, so a name that cannot be loaded falls through to
        // the AWSI branch with a null proxy class.
        Class proxyClass = ClassUtil.safeForName(proxyClassName);
		
        // True only for a loaded class that implements or extends JaxWsProxy.
        boolean isVendorBased = proxyClass != null && JaxWsProxy.class.isAssignableFrom(proxyClass);

         // not a JAX-WS proxy
        if (!isVendorBased) {
           // Only AWSI connectors carry a common header; the JAX-WS branch never computes one.
           Object commonHeader = getCommonHeader(webSvc, opInfo, session);
           connector = new WebServiceAwsiConnector(proxyClass, targetUrl, svcConn, oper, wsBinding, handler, commonHeader);
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgAssigningWsConnector").toString(), new Object[] { "AWSI",
						oper.getName() });
           }
       }
       else {
            connector = new WebServiceJaxWsConnector(proxyClass, targetUrl, svcConn, oper, wsBinding, handler);
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgAssigningWsConnector").toString(), new Object[] { "JAX-WS",
						oper.getName() });
           }
       }
   
        if (connector == null) {
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgNoWsConnectorFound").toString(), new Object[] { oper
						.getName() });
           }
        }
        else if (LOGGER.isLoggable(LogLevel.DEBUG)){
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgWsConnectorFound").toString(), new Object[] { oper.getName(),
					connector.getClass().getCanonicalName() });
        }
		
		return connector;
	}
    /**
     * Returns null when the service declares no header class name. Otherwise it returns the header
     * already cached on opInfo, or it builds and caches a CommonHeader holding the session's
     * ticket value.
     */
    private Object getCommonHeader(WebService svc, OperationInfo opInfo, CoreSession session) {
        if (!isNotEmpty(svc.getCommonHeader())) {
		return null;
	}
		Object header = opInfo.getCommonHeader();
        if (header != null) {
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgCommonHeaderFound").toString(), new Object[] { svc.getName(),
						header.getClass().getCanonicalName() });
			}
			return header;
		}
		String asmTicket = session.getAsmTicket();
        // A header is built only when the session yields a non-null ticket and the declared class
        // name is exactly CommonHeader's fully qualified name; any other declared class name gets
        // null.
        if (asmTicket != null && CommonHeader.class.getName().equals(svc.getCommonHeader())) {
			CommonHeader commonHeader = new CommonHeader();
			CHCredentials cred = new CHCredentials();
			cred.setTicket(asmTicket);
			commonHeader.setCredentials(cred);
			// Caching on opInfo means later calls with the same OperationInfo return this same
			// header object from the earlier check.
			opInfo.setCommonHeader(commonHeader);
			return commonHeader;
		}
		return null;
	}
    private boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
	}
}
