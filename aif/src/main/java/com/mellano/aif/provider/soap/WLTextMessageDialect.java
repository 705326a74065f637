package com.mellano.aif.provider.soap;

import com.mellano.aif.consumer.JmsConnectionBase;

import java.text.MessageFormat;

import javax.jms.JMSException;
import javax.jms.Message;

import org.w3c.dom.Element;

public class WLTextMessageDialect extends W3CTextMessageDialect {

    public static final String WLS_Content_Type_PN = "_wls_mimehdrContent_Type";
    public static final String WLS_SOAPAction_PN = "_wls_mimehdrSOAPAction";
    public static final String WLS_URI_PN = "URI";
    public static final String WLS_FACTORY_PN = "FACTORY";


    public String getJmsTransportURI()  {
        return "http://www.openuri.org/2002/04/soap/jms/";
    }


    public void addJmsDialectSpecific(Element jmsPortElement, JmsConnectionData queueData) {
        StringBuilder sb = new StringBuilder();
        sb.append("jms://");
        String url = queueData.getJndiProviderURL();
        if(url != null) {
            // drop the scheme part of the provider URL
            int inx = url.indexOf("://");
            int start = inx == -1 ? 0 : inx + "://".length();
            String s = url.substring(start);
            sb.append(s);
        }
        String path = queueData.getContextPath();
        if(path == null)
            path = "";
        if(!path.startsWith("/"))
            sb.append('/');
        sb.append(path);
        if(path.length() > 0 && !path.endsWith("/"))
            sb.append('/');
        String name = queueData.getServiceName();
        sb.append(name);
        // The '?' is written even when neither queue nor factory is set, leaving the query empty.
        sb.append('?');
        String qn = queueData.getQJNDI();
        if(qn != null)
            sb.append(WLS_URI_PN).append('=').append(qn);
        String cf = queueData.getConnectionFactoryJNDI();
        if(cf != null)  {
            // '&' is written only when the URI pair precedes the factory pair.
            if(qn != null)
                sb.append("&");
            sb.append(WLS_FACTORY_PN).append('=').append(cf);
        }
        String locationUri = sb.toString();
        Element addressElement = findCreateAddressElement(jmsPortElement);
        addressElement.setAttribute("location", locationUri);
    }

    /**
     * Null when the port has no location; otherwise whatever parseLocation yields. Empty data is
     * not turned into null here.
     */
    public JmsConnectionData extractJmsConnectionData(Element jmsPortElement)  {
        String location = super.findAddressLocationAttribute(jmsPortElement);
        if(location == null)
            return null;
        JmsConnectionData data = parseLocation(location);
        return data;
    }

    protected String getContentType(Message msg) throws JMSException {
        return msg.getStringProperty(WLS_Content_Type_PN);
    }

    protected void setContentType(Message msg, String contentType) throws JMSException {
        msg.setStringProperty(WLS_Content_Type_PN, contentType);
    }

    protected String getSoapAction(Message msg) throws JMSException {
        return msg.getStringProperty(WLS_SOAPAction_PN);
    }

    protected void setSoapAction(Message msg, String soapAction) throws JMSException {
        msg.setStringProperty(WLS_SOAPAction_PN, soapAction);
    }

    protected String getTargetService(Message msg) throws JMSException {
        return msg.getStringProperty(WLS_URI_PN);
    }

    protected void setTargetService(Message msg, String targetService) throws JMSException {
        msg.setStringProperty(WLS_URI_PN, targetService);
    }

    protected String getRequestURI(Message msg) throws JMSException {
        // Request URI and target service are the same URI property in this dialect, so setting
        // either overwrites the other.
        return getTargetService(msg);
    }

    protected void setRequestURI(Message msg, String uri) throws JMSException {
        setTargetService(msg, uri);
    }

    protected String makeRequestURI(JmsConnectionBase jmsConnection, SoapRequest soapRequest, Message msg) throws JMSException {
        // The request's service name becomes the request URI; the connection and message play no
        // part.
        return soapRequest.getServiceName();
    }

    protected JmsConnectionData parseLocation(String location) {
        MessageFormat fmt = new MessageFormat("jms://{0}/{1}?{2}");
        JmsConnectionData data = new JmsConnectionData();
        try {
            Object[] objs = fmt.parse(location);
            data.setJndiProviderURL((String)objs[0]);
            String path = (String)objs[1];
            String[] s = parseSvcName(path);
            data.setContextPath(s[0]);
            data.setServiceName(s[1]);
            String args = (String)objs[2];
            // pairs may be separated by an XML-escaped or a plain ampersand
            String ptrn = "(&amp;)|&";
            // Both separators split alike, and names other than URI and FACTORY are ignored.
            String[] pairs = args.split(ptrn);
            int len = pairs == null ? 0 : pairs.length;
            for(int i = 0; i < len; i++)  {
                String pair = pairs[i];
                String[] parts = pair.split("=");
                String name = parts[0];
                String val = parts[1];
                if(WLS_URI_PN.equals(name))
                    data.setQJNDI(val);
                else if(WLS_FACTORY_PN.equals(name))
                    data.setConnectionFactoryJNDI(val);
            }
        }  catch(Throwable th) {
            // A non-matching location or a pair without '=' throws, so the whole result becomes
            // null rather than partly filled.
            data = null;
        }
        return data;
    }
}
