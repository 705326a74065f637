package com.mellano.aif.provider.soap;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.ConnectionAwareJmsMessageHandler;
import com.mellano.aif.consumer.JmsConnectionBase;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeBeginExecuteInputs;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteInputs;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteResults;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.mail.internet.ContentType;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SOAP over JMS dialect following the W3C SOAP/JMS binding. Reads and writes
 * the JMS port description of a WSDL and encodes SOAP requests and responses
 * as JMS text messages carrying the SOAPJMS_* properties.
 */
public class W3CTextMessageDialect implements
                                      SoapOverJmsDialect,
                                      ConnectionAwareJmsMessageHandler
{
   // constants
   public static final String SOAPJMS_NS                          = "http://www.w3.org/2008/07/soap/bindings/JMS/";
   /**
    * These are the JMS property names set on every request and response.
    */
   public static final String SOAPJMS_requestURI_PN               = "SOAPJMS_requestURI";
   public static final String SOAPJMS_targetService_PN            = "SOAPJMS_targetService";
   public static final String SOAPJMS_soapAction_PN               = "SOAPJMS_soapAction";
   public static final String SOAPJMS_contentType_PN              = "SOAPJMS_contentType";
   public static final String SOAPJMS_isFault_PN                  = "SOAPJMS_isFault";
   public static final String SOAPJMS_bindingVersion_PN           = "SOAPJMS_bindingVersion";

   /**
    * These are the query parameter names inside the request URI.
    */
   public static final String URI_targetService                   = "targetService";
   public static final String URI_jms_variant                     = "jms-variant";
   public static final String URI_jms_dest                        = "jms-dest";

   /**
    * These names serve both as location URI parameters and as local names of WSDL child elements.
    */
   public static final String SOAPJMS_destinationName             = "destinationName";
   public static final String SOAPJMS_jndiConnectionFactoryName   = "jndiConnectionFactoryName";
   public static final String SOAPJMS_jndiURL                     = "jndiURL";

   // fields
   public final String        SOAPADDRESS_TAG                     = "address";
   public final String        SOAPLOCATION_ATTR                   = "location";
   public final String        SOAPBINDING_ATTR                   = "binding";
   public final String        TRANSPORT_ATTR                     = "transport";
   public final String        NAME_ATTR                          = "name";
   
   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#getJmsTransportURI()
    */
   public String getJmsTransportURI()
   {
      // The namespace also serves as the transport URI compared with soapbinding/@transport.
      return SOAPJMS_NS;
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#canUnderstand(org.w3c.dom.Element)
    */
   public boolean canUnderstand(Element jmsPortElement)
   {
      // The soapbinding transport check runs only when getJmsTransportURI gives a value. An
      // override returning null skips it and relies on the connection data alone.
      String supportedTransport = getJmsTransportURI();
      if (supportedTransport != null) {
         // find the binding
         Element wsdlBinding = findBindingElement(jmsPortElement);
         if (wsdlBinding == null) {
            return false;
         }
         // look for soapbinding/transport URI attribute
         List<Element> list = findChildren(wsdlBinding, "binding");
         // The first child named binding under the WSDL binding is taken as the soap binding,
         // whatever its prefix.
         if (list == null || list.isEmpty()) {
            return false;
         }
         // get soapbinding/@transport
         Element soapBinding = list.get(0);
         String transport = soapBinding.getAttribute(TRANSPORT_ATTR);
         if (!supportedTransport.equals(transport)) {
            return false;
         }
      }

      // the SOAP/JMS dialect descriptions can be found in the port, service
      // or binding
      JmsConnectionData data = extractJmsConnectionData(jmsPortElement);
      // require at least jndi connection factory and jndi queue
      boolean res = data != null && data.getQJNDI() != null && data.getConnectionFactoryJNDI() != null;
      return res;
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#extractJmsConnectionData(org.w3c.dom.Element)
    */
   public JmsConnectionData extractJmsConnectionData(Element jmsPortElement)
   {
      Element address = findAddressElement(jmsPortElement);
      if (address == null) {
         return null;
      }
      String location = address.getAttribute(SOAPLOCATION_ATTR);
      if (location == null) {
         return null;
      }
      // now detect which kind of location we have
      JmsConnectionData data = new JmsConnectionData();

      MessageFormat fmt = new MessageFormat("jms:jndi:{0}?{1}"); // jms:jndi:queue?...
      try {
         // The pattern "jms:jndi:{0}?{1}" splits at the first '?'. For example,
         // "jms:jndi:Q?targetService=ctx/Svc&jndiURL=u" gives "Q" and
         // "targetService=ctx/Svc&jndiURL=u". A location without the prefix or without '?' throws
         // ParseException. The catch below then leaves data to be filled from child elements only.
         // A failure part way keeps the fields that were already set, such as QJNDI.
         Object[] vals = fmt.parse(location);
         String queue = (String)vals[0];
         data.setQJNDI(queue);
         String queryParams = (String)vals[1];
         Map<String, String> params = parseQueryParams(queryParams);
         String service = params.get(URI_targetService);
         String[] svcParts = parseSvcName(service);
         data.setContextPath(svcParts[0]);
         data.setServiceName(svcParts[1]);
         String url = params.get(SOAPJMS_jndiURL);
         data.setJndiProviderURL(url);
         String cfName = params.get(SOAPJMS_jndiConnectionFactoryName);
         data.setConnectionFactoryJNDI(cfName);
      }
      catch (Throwable th)
      {
         // thats ok
      }

      // ok, but maybe it is undone?
      scan(jmsPortElement,data);
      // The lookup order is port, then service, then binding. scan only fills fields that are
      // still null, so values from the location URI win over child elements, and nearer elements
      // win over farther ones.
      if (!data.isComplete()){
         // try search in the parent service
         Element serviceElt = (Element)jmsPortElement.getParentNode();
         if (serviceElt != null){
            scan(serviceElt,data);
         }
      }
      if (!data.isComplete()){
         // try search in the binding
         String bindingName = jmsPortElement.getAttribute(SOAPBINDING_ATTR);
         // Only the binding element of the WSDL definitions is searched, found through the port's
         // binding attribute.
         Element bindingElt = bindingName != null 
                            ? findBindingElement(jmsPortElement)
                            : null;
         if (bindingElt != null){
            scan(bindingElt,data);
         }
      }
      // An empty holder becomes null, so callers such as canUnderstand see "no JMS description".
      if (data.isEmpty()){
         data = null;
      }
      return data;
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#addJmsDialectSpecific(org.w3c.dom.Element,
    *      com.mellano.aif.provider.soap.JmsConnectionData)
    */
   public void addJmsDialectSpecific(Element jmsPortElement, JmsConnectionData queueData)
   {
      if (queueData == null){
         return;
      }
      String prefix = "w3csoapjms";
      // The children below are created through non-namespace createElement with prefixed names.
      // This xmlns declaration on the port is what binds the prefix in the serialized WSDL.
      jmsPortElement.setAttribute("xmlns:" + prefix, SOAPJMS_NS);
      Element addressElement = findCreateAddressElement(jmsPortElement);
      // add address.location
      String locationUri = makeLocationURI(queueData);
      addressElement.setAttribute(SOAPLOCATION_ATTR, locationUri);
      if (queueData.getJndiProviderURL() != null){
         String name = prefix + ':' + SOAPJMS_jndiURL;
         Element urlElt = jmsPortElement.getOwnerDocument().createElement(name);
         Text txt = jmsPortElement.getOwnerDocument().createTextNode(queueData.getJndiProviderURL());
         urlElt.appendChild(txt);
         jmsPortElement.appendChild(urlElt);
      }
      if (queueData.getConnectionFactoryJNDI() != null){
         String name = prefix + ':' + SOAPJMS_jndiConnectionFactoryName;
         Element cfElt = jmsPortElement.getOwnerDocument().createElement(name);
         cfElt.setTextContent(queueData.getConnectionFactoryJNDI());
         jmsPortElement.appendChild(cfElt);
      }
      if (queueData.getQJNDI() != null){
         String name = prefix + ':' + SOAPJMS_destinationName;
         Element destElt = jmsPortElement.getOwnerDocument().createElement(name);
         destElt.setTextContent(queueData.getQJNDI());
         jmsPortElement.appendChild(destElt);
      }
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#getMessageType()
    */
   public Class getMessageType()
   {
      return TextMessage.class;
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#canUnderstand(javax.jms.Message)
    */
   public boolean canUnderstand(Message soapMessage)
   {
      // All of these must hold: the message is a TextMessage, SOAPJMS_requestURI and
      // SOAPJMS_targetService are present, the text is non-null, and the text opens with an
      // element.
      boolean understands = getMessageType().isInstance(soapMessage);
      if (understands) {
         try
         {
            // get the request URI
            understands = getRequestURI(soapMessage) != null;
            if (understands) {
               understands = getTargetService(soapMessage) != null;
            }
            String envelop = null;
            if (understands) {
               envelop = getSoapEnvelop(soapMessage);
               understands = envelop != null;
            }
            if (understands) {
               understands = envelop != null;
            }
            if (understands) {
               // try parse
               class CheckerHandler extends DefaultHandler
               {
                  protected boolean itsXML = false;

                  @Override
                  public void startElement(String uri, String localName, String name,
                           Attributes attributes) throws SAXException
                  {
                     itsXML = true;
                     // Raising a fatal error from the first start tag stops the parse at once, so
                     // only the opening of the envelope is read. itsXML is set before the throw,
                     // so the flag survives the exception the parser raises.
                     super.fatalError(new SAXParseException("done", null));
                  }

               }
               CheckerHandler handler = new CheckerHandler();
               SAXParserFactory parserFactory = SAXParserFactory.newInstance();
               // do not resolve external entities of incoming messages
               parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               SAXParser parser = parserFactory.newSAXParser();
               parser.getParser().setErrorHandler(null);
               InputSource envelopeSource = new InputSource(new StringReader(envelop));
               try
               {
                  // Every exception is swallowed here, including the one thrown on purpose by the
                  // handler. The verdict rests only on whether a start tag was reached, so a body
                  // that is XML at first and broken further on still counts as understood.
                  parser.parse(envelopeSource, handler);
               }
               catch (Throwable th)
               {
                  // it doesnt matter, should be stoped by the handler on first
                  // element
               }
               understands = handler.itsXML;
            }
         }
         catch (Throwable th)
         {
            // JMS property errors and parser setup failures mean "not understood" instead of
            // reaching the caller.
            understands = false;
         }
      }
      return understands;
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#formatMessage(mellano.core.CoreSession,
    *      java.lang.String, com.mellano.aif.consumer.OperationInputs,
    *      com.mellano.aif.consumer.OperationInfo, javax.jms.Message)
    */
   public void formatMessage(CoreSession session, String operationId, OperationInputs inputs,
                             OperationInfo operationInfo, Message msg) throws Exception
   {
      // Without a connection, the request URI carries only the service name and jms-variant.
      formatMessage(null, session, operationId, inputs, operationInfo, msg);
   }

   /**
    * @see com.mellano.aif.consumer.ConnectionAwareJmsMessageHandler#formatMessage(com.mellano.aif.consumer.JmsConnectionBase,
    *      mellano.core.CoreSession, java.lang.String,
    *      com.mellano.aif.consumer.OperationInputs, com.mellano.aif.consumer.OperationInfo,
    *      javax.jms.Message)
    */
   public void formatMessage(JmsConnectionBase jmsConnection, CoreSession session,
                             String operationId, OperationInputs inputs, OperationInfo operationInfo,
                             Message msg) throws Exception
   {
      SoapRequest request = null;
      // check the input type
      if (inputs instanceof SoapInvokeExecuteInputs) {
         SoapInvokeExecuteInputs soapinputs = (SoapInvokeExecuteInputs)inputs;
         request = soapinputs.getRequest();
      }
      else if (inputs instanceof SoapInvokeBeginExecuteInputs) {
         SoapInvokeBeginExecuteInputs soapinputs = (SoapInvokeBeginExecuteInputs)inputs;
         request = soapinputs.getRequest();
      }
      else {
         // Only these two input types carry a SoapRequest. Anything else, including null, is
         // rejected with its class name.
         throw new CoreRuntimeException(LStr.make("expUnexpectedTunnelingOpInputsType", inputs == null
                  ? "null" : inputs.getClass().getCanonicalName()));
      }
      if (request == null) {
         throw new CoreRuntimeException(LStr.make("expSoapRequestMissing"));
      }
      String svcname = request.getServiceName();
      if (svcname == null) {
         throw new CoreRuntimeException(LStr.make("expServiceNameMissing"));
      }
      // set the service name
      setTargetService(msg, svcname);
      // check/extract soap action
      String soapAction = request.getSoapAction();
      setSoapAction(msg, soapAction);
      setContentType(msg, getDefaultContentType());
      setSoapJmsBindingVersion(msg, getDefaultSoapJmsBindingVersion());
      // set request URI
      String requestURI = makeRequestURI(jmsConnection, request, msg);
      setRequestURI(msg, requestURI);
      setIsFaultMessage(msg, false);
      // set the body
      String soapBody = request.getSoapBody();
      // setSoapEnvelop throws if the body is null, after all properties are already set on msg. It
      // casts msg to TextMessage.
      setSoapEnvelop(msg, request);
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#decodeMessage(javax.jms.Message,
    *      com.mellano.aif.consumer.OperationResults)
    */
   public void decodeMessage(Message msg, OperationResults results) throws Exception
   {
      if (!(results instanceof SoapInvokeExecuteResults)) {
         throw new CoreRuntimeException(LStr.make("expUnexpectedTunnelingOpInputsType", results == null
                  ? "null" : results.getClass().getCanonicalName()));
      }
      SoapInvokeExecuteResults soapresult = (SoapInvokeExecuteResults)results;
      // extract the response
      String envelop = getSoapEnvelop(msg);
      // The whole envelope text is returned. SOAPJMS_isFault is not consulted.
      soapresult.setResponse(envelop);
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#extractRequest(javax.jms.Message)
    */
   public SoapRequest extractRequest(Message soapMessage) throws Exception
   {
      String requestURI = getRequestURI(soapMessage);
      if (requestURI == null) {
         throw new CoreRuntimeException(LStr.make("expRequestURIMissing"));
      }
      String svcname = getTargetService(soapMessage);
      if (svcname == null) {
         // try look in the URI
         svcname = getTargetService(requestURI);
      }
      if (svcname == null) {
         throw new CoreRuntimeException(LStr.make("expServiceNameMissing"));
      }
      // get the soap action
      SoapRequest request = new SoapRequest();
      request.setServiceName(svcname);
      String soapAction = getSoapAction(soapMessage);
      // get the body
      String soapBody = getSoapEnvelop(soapMessage);
      request.setSoapAction(soapAction);
      request.setSoapBody(soapBody);
      return request;
   }

   /**
    * @see com.mellano.aif.provider.soap.SoapOverJmsDialect#formatResponseMessage(mellano.core.CoreSession,
    *      com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteResults,
    *      javax.jms.Message, javax.jms.Message)
    */
   public void formatResponseMessage(CoreSession session, SoapInvokeExecuteResults soapResult,
                                     Message requestMessage, Message responseMessage) throws Exception
   {
      setContentType(responseMessage, getDefaultContentType());
      String reqURI = getRequestURI(requestMessage);
      setRequestURI(responseMessage, reqURI);
      // The binding version is echoed from the request rather than the default. It is null when
      // the request carried none.
      String bindingVersion = getSoapJmsBindingVersion(requestMessage);
      setSoapJmsBindingVersion(responseMessage, bindingVersion);
      boolean isfault = isFault(soapResult);
      setIsFaultMessage(responseMessage, isfault);
      setSoapEnvelop(responseMessage, soapResult);
   }

   /**
    * parses a URI query string to a name->value map
    * 
    * @param query the query string
    * @return the parameters by name
    */
   @SuppressWarnings("unused")
   protected Map<String, String> parseQueryParams(String query)
   {
      Map<String, String> params = new HashMap<String, String>();
      // The split accepts "&amp;" or "&". The alternation tries "&amp;" first, so
      // "a=1&amp;b=2&c=3" splits into "a=1", "b=2" and "c=3".
      String ptrn = "(&amp;)|&"; // accepts XML-escaped ampersands too
      String[] pairs = query.split(ptrn);
      int len = pairs == null ? 0 : pairs.length;
      for (int i = 0; i < len; i++)
      {
         String pair = pairs[i];
         // A value is only what lies between the first and second '=': "k=a=b" stores "a". A pair
         // without '=' throws ArrayIndexOutOfBoundsException.
         String[] keyValue = pair.split("=");
         String name = keyValue[0];
         String val = keyValue[1];
         // If a name repeats, the last value wins.
         params.put(name, val);
      }
      return params;
   }

   /**
    * scans the element for standard parameters of the queue data and sets
    * unset values in the queueData param
    * 
    * @param element - an element to scan
    * @param to - the data to complete
    */
   protected void scan(Element element, JmsConnectionData to)
   {
      // A child element whose text trims to "" still sets the field, and this blocks the service
      // and binding elements from supplying it.
      if (to.getJndiProviderURL() == null) {
         String url = findValue(element, SOAPJMS_jndiURL);
         to.setJndiProviderURL(url);
      }
      if (to.getConnectionFactoryJNDI() == null) {
         String cf = findValue(element, SOAPJMS_jndiConnectionFactoryName);
         to.setConnectionFactoryJNDI(cf);
      }
      if (to.getQJNDI() == null) {
         String q = findValue(element, SOAPJMS_destinationName);
         to.setQJNDI(q);
      }
   }

   /**
    * find's the binding element referenced by the soap:port element within the
    * dom model
    * 
    * @param jmsPortElement - the referencing element
    * @return an element or <code>null</code> if not found
    */
   protected Element findBindingElement(Element jmsPortElement)
   {
      Element binding = null;
      String bindingName = jmsPortElement.getAttribute(SOAPBINDING_ATTR);
      if (bindingName == null) {
         return null;
      }
      // The prefix is stripped, so "tns:MyBinding" becomes "MyBinding". A name without ':' is kept
      // whole, because indexOf gives -1.
      bindingName = bindingName.substring(bindingName.indexOf(':') + 1); //remove prefix
      // get the service
      Element serviceElement = (Element)jmsPortElement.getParentNode();
      if (serviceElement == null) {
         return null;
      }
      // get the definitions
      Element definitionsElement = (Element)serviceElement.getParentNode();
      if (definitionsElement == null) {
         return null;
      }
      List<Element> list = findChildren(definitionsElement, "binding");
      // Bindings are matched by name only, without namespace, and the first match wins.
      for (int i = 0; i < list.size() && binding == null; i++)
      {
         Element candidate = list.get(i);
         // check the name
         String bndname = candidate.getAttribute(NAME_ATTR);
         if (bindingName.equals(bndname)) {
            binding = candidate;
         }
      }
      return binding;
   }

   /**
    * gives the text content of the first child element of parent tagged with
    * the <code>entryName</code>
    * 
    * @param parent - the parent element
    * @param entryName - the name of the child element
    * @return the trimmed text content of the first matching child or
    *         <code>null</code> if not found
    */
   protected String findValue(Element parent, String entryName)
   {
      List<Element> list = findChildren(parent, entryName);
      // Only the first matching child counts, and its text is trimmed.
      Element elt = list != null && list.size() > 0 ? list.get(0) : null;

      String val = elt == null ? null : elt.getTextContent();
      if (val != null) {
         val = val.trim();
      }
      return val;
   }

   /**
    * gets the list of all direct children having localname withing the parent
    * 
    * @param parent
    * @param localChildName, if <code>null</code>, then all elements are
    *           returned.
    * @return i.e. all children having the localname
    */
   protected List<Element> findChildren(Element parent, String localChildName)
   {
      List<Element> list = new ArrayList<Element>();
      if (parent == null) {
         return list;
      }
      NodeList childrenList = parent.getChildNodes();
      for (int i = 0; i < childrenList.getLength(); i++) {
         Node node = childrenList.item(i);
         if (node instanceof Element) {
            Element childElement = (Element)node;
            String eltname = childElement.getTagName();
            // The local name is taken from the tag name, not from getLocalName. Elements made with
            // createElement, as this class does, have no local name. Any prefix matches, and the
            // namespace URI is ignored.
            int pfxinx = eltname.indexOf(':');
            eltname = eltname.substring(pfxinx + 1);
            if (localChildName == null || localChildName.equals(eltname)) {
               list.add(childElement);
            }
         }
      }
      return list;
   }

   /**
    * gets the contents type specified in the message
    * 
    * @param msg - the message
    * @return the value
    * @throws JMSException
    */
   protected String getContentType(Message msg) throws JMSException
   {
      return msg.getStringProperty(SOAPJMS_contentType_PN);
   }

   /**
    * sets the contents type
    * 
    * @param msg
    * @param contentType
    * @throws JMSException
    */
   protected void setContentType(Message msg, String contentType) throws JMSException
   {
      msg.setStringProperty(SOAPJMS_contentType_PN, contentType);
   }

   /**
    * gives the default contents type
    * 
    * @return the value
    */
   protected String getDefaultContentType()
   {
      return "text/xml; charset=utf-8";
   }

   /**
    * extracts the charset field of the content type
    * 
    * @param soapMessage
    * @return the charset or <code>null</code>
    */
   protected String getCharset(Message soapMessage) throws Exception
   {
      String contentType = getContentType(soapMessage);
      if (contentType == null) {
         throw new CoreRuntimeException(LStr.make("expContentTypeMissing"));
      }
      // The ContentType constructor throws ParseException for a malformed value. getParameter
      // gives null when there is no charset.
      ContentType type = new ContentType(contentType);
      String charset = type.getParameter("charset");
      return charset;
   }

   /**
    * gives the soap action property value
    * 
    * @param msg - the message
    * @return the action or NULL
    * @throws JMSException
    */
   protected String getSoapAction(Message msg) throws JMSException
   {
      return msg.getStringProperty(SOAPJMS_soapAction_PN);
   }

   /**
    * sets the soap action property value
    * 
    * @param msg - the message
    * @param soapAction - the action
    * @throws JMSException
    */
   protected void setSoapAction(Message msg, String soapAction) throws JMSException
   {
      msg.setStringProperty(SOAPJMS_soapAction_PN, soapAction);
   }

   /**
    * gives the binding version
    * 
    * @param msg - the message
    * @return the value or NULL
    * @throws JMSException
    */
   @SuppressWarnings("unused")
   protected String getSoapJmsBindingVersion(Message msg) throws JMSException
   {
      return msg.getStringProperty(SOAPJMS_bindingVersion_PN);
   }

   /**
    * set the binding version
    * 
    * @param msg - the message
    * @throws JMSException
    */
   protected void setSoapJmsBindingVersion(Message msg, String bindingVersion) throws JMSException
   {
      msg.setStringProperty(SOAPJMS_bindingVersion_PN, bindingVersion);
   }

   /**
    * gives the default binding version
    * 
    * @return the version
    */
   protected String getDefaultSoapJmsBindingVersion()
   {
      // Requests send this version, and responses echo the one from the request.
      return "1.0";
   }

   /**
    * extracts the target service name
    * 
    * @param msg the message
    * @return the service name or <code>null</code>
    * @throws JMSException if encountered
    */
   protected String getTargetService(Message msg) throws JMSException
   {
      return msg.getStringProperty(SOAPJMS_targetService_PN);
   }

   /**
    * sets the target service name
    * 
    * @param msg the message
    * @param targetService the service name
    * @throws JMSException if encountered
    */
   protected void setTargetService(Message msg, String targetService) throws JMSException
   {
      msg.setStringProperty(SOAPJMS_targetService_PN, targetService);
   }

   /**
    * parses the target service out of the request URI
    * 
    * @param requestURI
    * @return the service name or <code>null</code>
    */
   protected String getTargetService(String requestURI)
   {
      String svcname = null;
      // For example, "jms:jndi:Q?targetService=ctx/Svc&jndiURL=u" gives "ctx/Svc". Without a '?'
      // the result is null. Only '&' separates here, not "&amp;", and the first targetService=
      // wins.
      int argsInx = requestURI.indexOf('?');
      if (argsInx == -1) {
         // the service name can't be found
         return svcname;
      }
      String args = requestURI.substring(argsInx + 1);
      String prefix = URI_targetService + "=";
      StringTokenizer st = new StringTokenizer(args, "&");
      while (st.hasMoreElements() && svcname == null) {
         String arg = (String)st.nextToken();
         if (arg.startsWith(prefix)) {
            svcname = arg.substring(prefix.length());
         }
      }
      return svcname;
   }

   /**
    * extracts the request URI
    * 
    * @param msg the message
    * @return URI or <code>null</code>
    * @throws JMSException if encountered
    */
   protected String getRequestURI(Message msg) throws JMSException
   {
      return msg.getStringProperty(SOAPJMS_requestURI_PN);
   }

   /**
    * sets the request URI
    * 
    * @param msg the message
    * @param uri the uri
    * @throws JMSException if encountered
    */
   protected void setRequestURI(Message msg, String uri) throws JMSException
   {
      msg.setStringProperty(SOAPJMS_requestURI_PN, uri);
   }

   /**
    * extracts the is fault property. If absent, returns false.
    * 
    * @param msg the message
    * @return true or false.
    * @throws JMSException if encountered
    */
   protected boolean getIsFaultMessage(Message msg) throws JMSException
   {
      return msg.getBooleanProperty(SOAPJMS_isFault_PN);
   }

   /**
    * sets the is fault property.
    * 
    * @param msg the message
    * @param isfault the flag
    * @throws JMSException if encountered
    */
   protected void setIsFaultMessage(Message msg, boolean isfault) throws JMSException
   {
      msg.setBooleanProperty(SOAPJMS_isFault_PN, isfault);
   }

   /**
    * determines whether a SoapInvokeExecuteResults contains soap fault
    * 
    * @param soapResults to check
    * @return true if there is a soap fault in the soapResults
    */
   protected boolean isFault(SoapInvokeExecuteResults soapResult)
   {
      String faultTag = ":Fault>";
      String response = soapResult.getResponse();
      // look for a Fault element
      boolean fault = response == null || response.indexOf(faultTag) > -1;
      return fault;
   }

   /**
    * gives the SOAP envelop
    * 
    * @param soapMessage the message
    * @return value
    * @throws Exception if encounterred
    */
   protected String getSoapEnvelop(Message soapMessage) throws Exception
   {
      if (!(soapMessage instanceof TextMessage)) {
         throw new CoreRuntimeException(LStr.make("expUnexpectedMessageType",
                  soapMessage == null ? "null" : soapMessage.getClass().getCanonicalName(),
                  getClass().getCanonicalName()));
      }
      // getText may give null. canUnderstand treats a null body as not understood.
      return ((TextMessage)soapMessage).getText();
   }

   /**
    * sets the soap envelop
    * 
    * @param soapMessage
    * @param request
    * @throws Exception
    */
   protected void setSoapEnvelop(Message soapMessage, SoapRequest request) throws Exception
   {
      String envelop = request.getSoapBody();
      setSoapEnvelop(soapMessage, envelop);
   }

   /**
    * sets the soap envelop
    * 
    * @param soapMessage
    * @param soapResult
    * @throws Exception
    */
   protected void setSoapEnvelop(Message soapMessage, SoapInvokeExecuteResults soapResult)
            throws Exception
   {
      String envelop = soapResult.getResponse();
      setSoapEnvelop(soapMessage, envelop);
   }

   /**
    * sets the soap envelop
    * 
    * @param soapMessage the message
    * @param envelop extracted from the request or result
    * @throws Exception in case of error
    */
   protected void setSoapEnvelop(Message soapMessage, String envelop) throws Exception
   {
      if (envelop == null) {
         throw new CoreRuntimeException(LStr.make("expSoapEnvelopMissing"));
      }
      ((TextMessage)soapMessage).setText(envelop);
   }

   /**
    * composes the request URI from the known information
    * 
    * @param jmsConnection the connection, may be <code>null</code>
    * @param soapRequest the request prepared by the caller
    * @param msg the output message
    * @return a request URI
    * @throws JMSException if encountered
    */
   protected String makeRequestURI(JmsConnectionBase jmsConnection, SoapRequest soapRequest,
                                   Message msg) throws JMSException
   {
      String svcname = soapRequest.getServiceName();
      if (svcname == null) {
         throw new CoreRuntimeException(LStr.make("expServiceNameMissing"));
      }
      // set the service name
      setTargetService(msg, svcname);
      JmsConnectionData data = new JmsConnectionData();
      data.setServiceName(svcname);
      // Empty strings from the connection are treated as absent. makeLocationURI turns a null
      // queue into "".
      if (jmsConnection != null){
         String connFactory = jmsConnection.getConnectionFactoryJndiName();
         if (connFactory != null && !"".equals(connFactory)){
            data.setConnectionFactoryJNDI(connFactory);
         }
         String dest = jmsConnection.getDestinationJndiName();
         if (dest != null && !"".equals(dest)){
            data.setQJNDI(dest);
         }
         String providerURL = jmsConnection.getProviderURL();
         if (providerURL != null && !"".equals(providerURL)){
            data.setJndiProviderURL(providerURL);
         }
      }
      String locationURL = makeLocationURI(data);
      // The '&' relies on makeLocationURI having written the '?' for targetService, which happens
      // only for a non-blank service name. With no connection the result is
      // "jms:jndi:?targetService=Svc&jms-variant=jndi".
      String requestURI = locationURL + '&' + URI_jms_variant + "=" + "jndi";
      return requestURI;
   }

   /**
    * writes the location URI for accessing a service via the w3c JMS binding
    * for SOAP
    * 
    * @param data to render as a URI
    * @return uri
    */
   protected String makeLocationURI(JmsConnectionData data)
   {
      // With queue "Q", path "ctx", service "Svc", url "u" and factory "CF", the result is
      // "jms:jndi:Q?targetService=ctx/Svc&jndiURL=u&jndiConnectionFactoryName=CF". A null queue
      // gives "jms:jndi:?...". Values are appended without escaping, and the parsing side splits
      // on '&' and '=', so values containing them do not round-trip.
      StringBuilder sb = new StringBuilder("jms:jndi:");
      String qName = data.getQJNDI();
      if (qName == null) {
         qName = "";
      }
      sb.append(qName);
      String svcName = data.getServiceName();
      String path = data.getContextPath();
      String fullName = makeFullSvcName(path, svcName);
      // The '?' is written only together with targetService. If the full name is blank, the later
      // parameters start with '&' directly after the queue.
      addQueryParameter(sb, '?', URI_targetService, fullName);
      addQueryParameter(sb, SOAPJMS_jndiURL, data.getJndiProviderURL());
      addQueryParameter(sb, SOAPJMS_jndiConnectionFactoryName, data.getConnectionFactoryJNDI());
      String requestURI = sb.toString();
      return requestURI;
   }

   /**
    * adds a query parameter to the string buffer, using the delimiter '&'
    * 
    * @param sb
    * @param name name of the query parameter
    * @param value associated with the query parameter
    */
   protected void addQueryParameter(StringBuilder sb, String name, String value)
   {
      addQueryParameter(sb, '&', name, value);
   }

   /**
    * adds a query parameter to the string buffer, using the delimiter
    * 
    * @param sb
    * @param delimiter to use
    * @param name name of the query parameter
    * @param value associated with the query parameter
    */
   protected void addQueryParameter(StringBuilder sb, char delimiter, String name, String value)
   {
      // Null, empty and whitespace-only values write nothing, not even "name=".
      String trimmed = value == null ? null : value.trim();
      if ("".equals(trimmed)) {
         trimmed = null;
      }
      if (trimmed == null) {
         return;
      }
      sb.append(delimiter).append(name).append('=').append(trimmed);
   }

   /**
    * extracts the soap:address element from the port
    * 
    * @param jmsPortElement - the port
    * @return an existing element or <code>null</code>
    */
   protected Element findAddressElement(Element jmsPortElement)
   {
      Element address = null;
      NodeList childs = jmsPortElement.getChildNodes();
      // The first child with local name address is used, whatever its prefix.
      for (int i = 0; i < childs.getLength() && address == null; i++) {
         Node child = childs.item(i);
         if (child instanceof Element) {
            // check the name
            Element elt = (Element)child;
            String name = elt.getTagName();
            int inx = name.indexOf(':');
            String local = name.substring(inx + 1);
            if (SOAPADDRESS_TAG.equals(local)) {
               address = elt;
            }
         }
      }
      return address;
   }

   /**
    * create's, if not already existing, the SOAPADDRESS element as the last
    * child of the <code>jmsPortElement</code>
    * 
    * @param jmsPortElement
    * @return the existing or created address element
    */
   protected Element findCreateAddressElement(Element jmsPortElement)
   {
      Element addressElement = findAddressElement(jmsPortElement);
      if (addressElement == null) {
         Document wsdlDoc = jmsPortElement.getOwnerDocument();
         String name = "soap:" + SOAPADDRESS_TAG;
         addressElement = wsdlDoc.createElement(name);
         // The element carries its own xmlns:soap declaration, so the prefix resolves when
         // serialized, even if the document does not declare it.
         addressElement.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/wsdl/soap/");
         jmsPortElement.appendChild(addressElement);
      }
      return addressElement;
   }

   /**
    * finds the address element of the jmsPortElement and retrieves it's location
    * attribute
    * 
    * @param jmsPortElement
    * @return the location attribute or <code>null</code> if the service
    *         address is not present
    */
   protected String findAddressLocationAttribute(Element jmsPortElement)
   {
      Element address = findAddressElement(jmsPortElement);
      if (address == null) {
         return null;
      }
      String location = address.getAttribute(SOAPLOCATION_ATTR);
      return location;
   }

   /**
    * splits the service name into the name, and the context path.
    * 
    * @param serviceName name to split.
    * @return array of two elements - the path and the svc name. For the null
    *         input name, both elements are <code>null</code>.
    */
   protected String[] parseSvcName(String serviceName)
   {
      // "ctx/sub/Svc" gives ["ctx/sub", "Svc"], "Svc" gives ["", "Svc"], and "ctx/Svc?x" is cut at
      // '?' to give ["ctx", "Svc"]. A slash at index 0, as in "/Svc", gives path "" and name
      // "/Svc".
      String[] parts = new String[2];
      if (serviceName != null) {
         // try locate the '?'
         int inx = serviceName.indexOf('?');
         if (inx == -1) {
            inx = serviceName.indexOf('&');
         }
         // try cut before the '?'
         if (inx == -1) {
            inx = serviceName.length();
         }
         String substr = serviceName.substring(0, inx);
         // try locate last slash
         int inx2 = substr.lastIndexOf('/');
         if (inx2 == -1) {
            // no path
            inx2 = 0;
         }
         String path = substr.substring(0, inx2);
         // start where either the slash is, or from the start of the string
         String name = inx2 == 0
            ? substr
            : substr.substring(inx2 + 1, inx);
         parts[0] = path;
         parts[1] = name;
      }
      return parts;
   }

   /**
    * composes the full service name - a path and simple name.
    * 
    * @param path
    * @param name
    * @return the path and name joined by '/'
    */
   protected String makeFullSvcName(String path, String name)
   {
      // ("ctx", "Svc") and ("ctx/", "Svc") both give "ctx/Svc". A null or empty path gives "Svc".
      if (path == null) {
         path = "";
      }
      if (!"".equals(path)) {
         if (!path.endsWith("/")) {
            path = path + '/';
         }
      }
      String fullName = path + name;
      return fullName;
   }

}
