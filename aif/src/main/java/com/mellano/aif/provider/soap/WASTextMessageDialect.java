/*
 * Maps SOAP-over-JMS details to the WAS form: the SOAP headers travel in string properties named
 * soapAction, contentType, targetService and endpointURL, and the WSDL port address carries a
 * jms:/queue location made of name=value pairs. addJmsDialectSpecific builds that location from
 * JmsConnectionData and stores it on the address element. extractJmsConnectionData reads it back,
 * preferring the location attribute and falling back to the address element's own attributes and
 * propertyValue children. Writing and reading share the pair-name constants, so renaming one
 * changes both directions. The message body is not handled here but comes from the parent class.
 */
package com.mellano.aif.provider.soap;

import java.text.MessageFormat;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

import org.w3c.dom.Element;

public class WASTextMessageDialect extends W3CTextMessageDialect {


    public final String JMS_NS = "http://schemas.xmlsoap.org/wsdl/jms/";
    public final String JMS_NS_PREFIX = "wasjms";

    /**
     * Attribute names that parseJmsAddressElement reads from the address element when no usable
     * location exists.
     */
    public final String WAS_DESTINATIONSTYLE_ATTR = "destinationStyle";
    public final String WAS_QUEUE_DESTINATIONSTYLE = "queue";
    public final String WAS_DESTINATION_ATTR = "jndiDestinationName";
    public final String WAS_CONNFACTORY_ATTR = "jndiConnectionFactoryName";
    public final String WAS_PROVIDER_URL_ATTR = "jndiProviderURL";

    /**
     * Child tag and attribute names for propertyValue entries; only name and value are read, in
     * parseJmsAddressElement.
     */
    public final String WAS_PROPERTY_TAG = "propertyValue";
    public final String WAS_PROPERTY_TYPE_ATTR = "type";
    public final String WAS_PROPERTY_NAME_ATTR = "name";
    public final String WAS_PROPERTY_VALUE_ATTR = "value";
    public final String WAS_TARGETSVC_ATTR = "targetService";
    /**
     * Pair names inside the location URI; makeLocationURI writes them and parseLocationString
     * matches them, and WAS_TARGETSVC_PN also names the targetService message property.
     */
    public final String WAS_CONNFACTORY_PN = "connectionFactory";
    public final String WAS_PROVIDER_URL_PN = "jndiProviderURL";
    public final String WAS_DESTINATION_PN = "destination";
    public final String WAS_TARGETSVC_PN = "targetService";
    public static final String WAS_soapAction_PN = "soapAction";
    public static final String WAS_contentType_PN = "contentType";
    public static final String WAS_requestURI_PN = "endpointURL";



    public String getJmsTransportURI()   {
        return "http://schemas.xmlsoap.org/soap/jms";
    }


    public void addJmsDialectSpecific(Element jmsPortElement, JmsConnectionData queueData)   {
        // Without connection data the method returns early and leaves any existing location
        // untouched; otherwise the location attribute is overwritten.
        if(queueData == null)
            return;
        String locationUri = makeLocationURI(queueData);
        Element addressElement = findCreateAddressElement(jmsPortElement);
        addressElement.setAttribute("location", locationUri);
    }


    /**
     * Returns null both when the port has no usable address and when the address holds no values.
     */
    public JmsConnectionData extractJmsConnectionData(Element jmsPortElement)    {
        JmsConnectionData data = null;
        String location = findAddressLocationAttribute(jmsPortElement);
        if(location != null)
            data = parseLocationString(location);
        // A location that is missing or fails to parse falls through to the attribute form of the
        // address.
        if(data == null)    {
            Element address = findAddressElement(jmsPortElement);
            if(address != null) {
                data = parseJmsAddressElement(address);
            }
        }
        // Data that reports isEmpty is turned into null, so callers need only a null check.
        if(data != null && data.isEmpty())
            data = null;
        return data;
    }


    protected String getContentType(Message msg) throws JMSException {
        return msg.getStringProperty(WAS_contentType_PN);
    }

    protected void setContentType(Message msg, String contentType) throws JMSException {
        msg.setStringProperty(WAS_contentType_PN, contentType);
    }

    protected String getSoapAction(Message msg) throws JMSException {
        return msg.getStringProperty(WAS_soapAction_PN);
    }

    protected void setSoapAction(Message msg, String soapAction) throws JMSException {
        msg.setStringProperty(WAS_soapAction_PN, soapAction);
    }

    protected String getTargetService(Message msg) throws JMSException {
        return msg.getStringProperty(WAS_TARGETSVC_PN);
    }

    protected void setTargetService(Message msg, String targetService) throws JMSException {
        msg.setStringProperty(WAS_TARGETSVC_PN, targetService);
    }

    protected String getRequestURI(Message msg) throws JMSException {
        return msg.getStringProperty(WAS_requestURI_PN);
    }

    protected void setRequestURI(Message msg, String uri) throws JMSException {
        msg.setStringProperty(WAS_requestURI_PN, uri);
    }

    /**
     * Pairs go in fixed order: provider URL, factory, destination, service. A null value is
     * skipped, the first written pair takes '?' and later ones '&'. Example: URL null, factory
     * cf1, queue q1 and empty service name give jms:/queue?connectionFactory=cf1&destination=q1,
     * and if all are absent only jms:/queue remains. Values are appended without escaping.
     */
    protected String makeLocationURI(JmsConnectionData queueData)  {
        StringBuilder sb = new StringBuilder();
        sb.append("jms:/").append(WAS_QUEUE_DESTINATIONSTYLE);
        String delimiter = "?";
        String ampersand = "&";
        String url = queueData.getJndiProviderURL();
        if(url != null) {
            sb.append(delimiter).append(WAS_PROVIDER_URL_PN).append('=').append(url);
            delimiter = ampersand;
        }
        String cf = queueData.getConnectionFactoryJNDI();
        if(cf != null) {
            sb.append(delimiter).append(WAS_CONNFACTORY_PN).append('=').append(cf);
            delimiter = ampersand;
        }
        String queue = queueData.getQJNDI();
        if(queue != null) {
            sb.append(delimiter).append(WAS_DESTINATION_PN).append('=').append(queue);
            delimiter = ampersand;
        }
        // targetService is written only when the combined context path and service name is
        // non-empty.
        String fullName = makeFullSvcName(queueData.getContextPath(), queueData.getServiceName());
        if(fullName.length() > 0)  {
            sb.append(delimiter).append(WAS_TARGETSVC_PN).append('=').append(fullName);
            delimiter = ampersand;
        }
        String locationUri = sb.toString();
        return locationUri;
    }

    /**
     * The MessageFormat pattern accepts only locations starting with jms:/queue? and captures the
     * rest as the pair list. Any exception, from a non-matching prefix or from a pair without '='
     * that leaves parts[1] out of range, turns the whole result into null, which lets
     * extractJmsConnectionData fall back to the element attributes. Unknown pair names are
     * ignored.
     */
    protected JmsConnectionData parseLocationString(String location)  {
        MessageFormat fmt = new MessageFormat("jms:/" + WAS_QUEUE_DESTINATIONSTYLE + "?{0}");
        JmsConnectionData data = new JmsConnectionData();
        try {
            Object[] objs = fmt.parse(location);
            String args = (String)objs[0];
            // pairs may be separated by an XML-escaped or a plain ampersand
            String ptrn = "(&amp;)|&";
            // The &amp; alternative is tried first, so connectionFactory=cf1&amp;destination=q1
            // and connectionFactory=cf1&destination=q1 both split into the same two pairs.
            String[] pairs = args.split(ptrn);
            int len = pairs == null ? 0 : pairs.length;
            for(int i = 0; i < len; i++)  {
                String pair = pairs[i];
                String[] parts = pair.split("=");
                String name = parts[0];
                String val = parts[1];
                if(WAS_CONNFACTORY_PN.equals(name))
                    data.setConnectionFactoryJNDI(val);
                else if(WAS_PROVIDER_URL_PN.equals(name))
                    data.setJndiProviderURL(val);
                else if(WAS_DESTINATION_PN.equals(name))
                    data.setQJNDI(val);
                else if(WAS_TARGETSVC_PN.equals(name))  {
                    // Index 0 of parseSvcName's result is stored as the context path and index 1
                    // as the service name.
                    String[] s = parseSvcName(val);
                    data.setContextPath(s[0]);
                    data.setServiceName(s[1]);
                }
            }
        }  catch (Throwable th)  {
            data = null;
        }
        return data;
    }

    /**
     * A destinationStyle other than queue rejects the element. With a standard DOM, getAttribute
     * returns an empty string for an absent attribute, so an element lacking destinationStyle is
     * rejected too, and absent URL, factory or destination attributes are stored as empty strings.
     */
    protected JmsConnectionData parseJmsAddressElement(Element jmsAddress) {
        if(jmsAddress == null)
            return null;
        String style = jmsAddress.getAttribute(WAS_DESTINATIONSTYLE_ATTR);
        if(style != null && !WAS_QUEUE_DESTINATIONSTYLE.equals(style))
            return null;
        JmsConnectionData data = new JmsConnectionData();
        String url = jmsAddress.getAttribute(WAS_PROVIDER_URL_ATTR);
        data.setJndiProviderURL(url);
        String connFC = jmsAddress.getAttribute(WAS_CONNFACTORY_ATTR);
        data.setConnectionFactoryJNDI(connFC);
        String targetQ = jmsAddress.getAttribute(WAS_DESTINATION_ATTR);
        data.setQJNDI(targetQ);
        // Only the first propertyValue child named targetService with a value sets the context
        // path and service name; the loop stops there.
        List<Element> props = findChildren(jmsAddress, WAS_PROPERTY_TAG);
        for(int q = 0; q < props.size(); q++) {
            Element propElt = props.get(q);
            String propName = propElt.getAttribute(WAS_PROPERTY_NAME_ATTR);
            if(WAS_TARGETSVC_ATTR.equals(propName)) {
                String tgtSvc = propElt.getAttribute(WAS_PROPERTY_VALUE_ATTR);
                if(tgtSvc != null)  {
                    String[] s = parseSvcName(tgtSvc);
                    data.setContextPath(s[0]);
                    data.setServiceName(s[1]);
                    break;
                }
            }
        }
        return data;
    }
}
