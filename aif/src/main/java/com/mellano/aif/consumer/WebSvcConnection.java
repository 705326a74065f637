/*
 * Represents a connection to a named web service resource. The constructor scans the Resources
 * children of the AIF configuration for a WebService entry whose Name matches, then reads its
 * ServiceUrl, WsdlLocation and Timeout. Both URLs are parsed by updateUrl, which leaves null for a
 * missing or malformed value and logs only at debug level. Callers can also cache a proxy object
 * and the current session on the connection. close releases nothing.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Implementation class of connection interface for Web Services
 *
 */
class WebSvcConnection extends ConnectionBase
{
	private Logger LOGGER = Logger.getLogger(WebSvcConnection.class.getName());
	private URL m_ServiceUrl = null;
	private URL m_wsdlLocation;
	private int m_Timeout = 0;
	/**
	 * Package-private cache slot, normally filled through setWS_Proxy.
	 */
	Object m_WS_Proxy;
	private CoreSession currentCoreSession;
	
	WebSvcConnection(String resName)
	{
		// A null or empty name leaves both URLs null and the timeout at 0.
		if(resName == null || resName.length() < 1)
		{
			return;
		}
		String svcUrl = null;
        String wsdlLocation = null;
		int timeout = 0;
		try
		{
			//Read parameters from ASC
        	CNode resources = AifInitializer.getConfigNode().getNode("Resources");
        	if(resources != null)
        	{
        		List lstRes = resources.getChildren();
        		for(int i=0; i<lstRes.size(); i++)
        		{
        			CNode curNode = (CNode)lstRes.get(i);
        			// The first matching WebService child wins, and the remaining resources are
        			// not examined.
        			if("WebService".compareTo(curNode.getName()) == 0 && resName.compareTo(curNode.getString("Name", "")) == 0)
        			{
        				svcUrl = curNode.getString("ServiceUrl", null);
                        wsdlLocation = curNode.getString("WsdlLocation", null);
        				timeout = curNode.getInt("Timeout", 0);
        				break;
        			}
        		}
        	}
		}
		catch(ConfigException cex)
		{
			svcUrl = null;
            wsdlLocation = null;
			timeout = 0;

			if(LOGGER.isLoggable(LogLevel.DEBUG))
			{
				LOGGER.log(LogLevel.DEBUG, LStr.make("msgServiceUrlError").toString(), new Object[]{resName, svcUrl});
			}		
		}
		
        m_Timeout = timeout;
        m_ServiceUrl = updateUrl(svcUrl, resName, "msgServiceUrlSet", "msgServiceUrlError");
        m_wsdlLocation = updateUrl(wsdlLocation, resName, "msgWsdlLocSet", "msgWsdlLocError");
	}

    private URL updateUrl(String src, String resName, String okMsg, String errMsg) {
        URL target = null;
        // Null or empty input returns null without logging. A malformed URL also returns null, and
        // that failure is reported only at debug level.
        if (src != null && src.length() > 0)
        {
            try
            {
                target = new URL(src);
                if (LOGGER.isLoggable(LogLevel.DEBUG))
                {
                    LOGGER.log(LogLevel.DEBUG, LStr.make(okMsg).toString(), new Object[]{resName, src});
                }
            }
            catch(MalformedURLException e)
            {
                target = null;
                if (LOGGER.isLoggable(LogLevel.DEBUG))
                {
                    LOGGER.log(LogLevel.DEBUG, LStr.make(errMsg, resName, src).toString(), e);
                }
            }
        }
        return target;
    }

    @Override
    public void close()
	{

    }

	URL getServiceUrl()
	{
		return m_ServiceUrl;
	}

	URL getWsdlLocation() {
		return m_wsdlLocation;
	}

	int getTimeout()
	{
		return m_Timeout;
	}

	// get the proxy class from the connection cache
	Object getWS_Proxy()
	{
		if(LOGGER.isLoggable(LogLevel.DEBUG))
		{
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgProxyClassReturned").toString(), new Object[]{m_WS_Proxy == null ? "null" : m_WS_Proxy});
		}		
		return m_WS_Proxy;
	}

	// set the proxy class
	void setWS_Proxy(Object proxy)
	{
		if(LOGGER.isLoggable(LogLevel.DEBUG))
		{
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgProxyClassCached").toString(), new Object[]{proxy == null ? "null" : proxy});
		}		
		m_WS_Proxy = proxy;
	}
	
    CoreSession getCurrentCoreSession() 
    {
      return currentCoreSession;
    }

    void setCurrentCoreSession(CoreSession coreSession) 
    {
       this.currentCoreSession = coreSession;
    }

}
