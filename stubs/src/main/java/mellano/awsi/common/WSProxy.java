/* Stand-in for the maker's library mellano.awsi (AWSI web-service runtime; not the real product): written from how AIF calls it. */
package mellano.awsi.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jws.WebService;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.soap.SOAPFaultException;

import mellano.awsi.common.enhancement.WSStarHeaders;
import mellano.awsi.wstunneling.InitiableTargetConnectionInvoker;
import mellano.awsi.wstunneling.InstallProtocol;
import mellano.awsi.wstunneling.TargetConnectionInvoker;
import mellano.awsi.wstunneling.TargetConnectionSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base class of the client proxies the AWSI generator writes. A generated proxy extends this
 * class and implements its service endpoint interface (SEI); it has the constructors
 * <code>(URL endpoint)</code> and <code>(URL endpoint, WSStarHeaders headers)</code>, and each
 * SEI method calls {@link #invoke} with the operation name, SOAP action, part names, arguments
 * and return type. The service namespace and binding style come from the proxy's
 * {@link ServiceInfo}.
 * <p>
 * A call builds a SOAP 1.1 envelope with SAAJ, lets the {@link WSStarHeaders} add the
 * WS-Security header, and sends it with a {@link SOAPConnection} to the endpoint (with the
 * timeout, in milliseconds, as connect and read timeout). When the endpoint uses the tunneling
 * protocol ({@link InstallProtocol#getProtocolName()}) and a {@link TargetConnectionSpec} is
 * set, the request is handed to the spec's {@link TargetConnectionInvoker} instead, with the
 * endpoint URL without its "protocol://" prefix as the request URI. The response is checked by
 * the WS-* headers; a SOAP fault is thrown as a {@link SOAPFaultException}.
 * <p>
 * Values of simple types (strings, numbers, booleans, characters, enums, dates, byte arrays) are
 * written as text; other values are bound with JAXB.
 */
public abstract class WSProxy {

    private static final String s_xsiNs = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    private static final String s_xsdNs = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final Map<Class<?>, JAXBContext> s_contexts = new ConcurrentHashMap<>();
    private static ScheduledExecutorService s_watchdog;

    private final URL m_endpoint;
    private final WSStarHeaders m_wsStarHeaders;
    private volatile int m_timeout;
    private volatile TargetConnectionSpec m_targetConnectionSpec;

    protected WSProxy(URL endpoint) {
        this(endpoint, null);
    }

    protected WSProxy(URL endpoint, WSStarHeaders wsStarHeaders) {
        m_endpoint = endpoint;
        m_wsStarHeaders = wsStarHeaders;
    }

    /** Connect and read timeout of the calls, in milliseconds; 0 means none. */
    public void setTimeout(int timeout) {
        m_timeout = timeout;
    }

    /** The connection spec used when the endpoint is a tunneling URL. */
    public void setTargetConnectionSpec(TargetConnectionSpec targetConnectionSpec) {
        m_targetConnectionSpec = targetConnectionSpec;
    }

    /**
     * The service endpoint interface a proxy class implements: the first interface annotated
     * with <code>&#64;WebService</code>, else the first interface outside java.* and javax.*;
     * the class itself when it implements none.
     */
    public static Class getSEI(Class proxyClass) {
        Class<?> candidate = null;
        for (Class<?> c = proxyClass; c != null && c != WSProxy.class && c != Object.class; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.isAnnotationPresent(WebService.class)) {
                    return i;
                }
                if (candidate == null && !i.getName().startsWith("java.") && !i.getName().startsWith("javax.")) {
                    candidate = i;
                }
            }
        }
        return candidate != null ? candidate : proxyClass;
    }

    /**
     * Calls an operation of the service.
     *
     * @param operationName the operation (the local name of the wrapper element; "{ns}name" to
     *        give its namespace)
     * @param soapAction the SOAP action, or null
     * @param partNames one name per argument ("{ns}name" for a qualified name); a null name
     *        sends the argument as a SOAP header block (a JAXB root element, e.g. the common
     *        header), a null argument in that place sends nothing
     * @param args the arguments
     * @param returnType the type of the result; null or void for none
     * @return the result, or null
     */
    protected Object invoke(String operationName, String soapAction, String[] partNames, Object[] args,
            Class<?> returnType) throws Exception {
        ServiceInfo info = ServiceInfo.getServiceInfo(getClass());
        String ns = info == null || info.getServiceQName() == null ? "" : info.getServiceQName().getNamespaceURI();
        ServiceInfo.ServiceStyle style = info == null ? ServiceInfo.ServiceStyle.WRAPPED_DOCUMENT_LITERAL
                : info.getServiceStyle();
        boolean rpc = style == ServiceInfo.ServiceStyle.RPC_ENCODED;

        SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
        SOAPEnvelope envelope = request.getSOAPPart().getEnvelope();
        envelope.addNamespaceDeclaration("xsi", s_xsiNs);
        envelope.addNamespaceDeclaration("xsd", s_xsdNs);
        SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
        SOAPBody body = envelope.getBody();
        SOAPElement parent = body;
        if (style != ServiceInfo.ServiceStyle.DOCUMENT_LITERAL) {
            QName wrapper = qualify(operationName, ns);
            parent = body.addChildElement(wrapper.getLocalPart(), "ns1", wrapper.getNamespaceURI());
            if (rpc) {
                parent.setEncodingStyle(SOAPConstants.URI_NS_SOAP_ENCODING);
            }
        }
        for (int i = 0; args != null && i < args.length; i++) {
            String partName = partNames == null || i >= partNames.length ? null : partNames[i];
            if (partName == null) {
                if (args[i] != null) {
                    addJaxb(header, null, args[i], ns);
                }
            } else {
                QName name = rpc && !partName.startsWith("{") ? new QName(partName) : qualify(partName, ns);
                addValue(parent, name, args[i], rpc, ns);
            }
        }
        if (!header.getChildElements().hasNext()) {
            header.detachNode();
        }
        if (soapAction != null) {
            request.getMimeHeaders().setHeader("SOAPAction", "\"" + soapAction + "\"");
        }
        request.saveChanges();
        if (m_wsStarHeaders != null) {
            m_wsStarHeaders.addHeaders(request);
        }

        SOAPMessage response = send(request, soapAction);
        if (response == null || response.getSOAPPart().getEnvelope().getBody() == null) {
            return null;
        }
        if (response.getSOAPBody().hasFault()) {
            throw new SOAPFaultException(response.getSOAPBody().getFault());
        }
        if (m_wsStarHeaders != null) {
            m_wsStarHeaders.checkHeaders(response);
        }
        if (returnType == null || returnType == void.class || returnType == Void.class) {
            return null;
        }
        Element result = firstChildElement(responseBody(response));
        if (result != null && style != ServiceInfo.ServiceStyle.DOCUMENT_LITERAL) {
            result = firstChildElement(result);
        }
        if (result != null && result.hasAttribute("href")) {
            result = multiRef(result);
        }
        return result == null ? null : readValue(result, returnType);
    }

    // ---------------------------------------------------------------- transport

    private SOAPMessage send(SOAPMessage request, String soapAction) throws Exception {
        if (m_endpoint == null) {
            throw new IllegalStateException("The proxy " + getClass().getName() + " has no endpoint");
        }
        if (InstallProtocol.getProtocolName().equalsIgnoreCase(m_endpoint.getProtocol())) {
            TargetConnectionSpec spec = m_targetConnectionSpec;
            if (spec == null) {
                throw new IllegalStateException("The tunneling endpoint " + m_endpoint + " needs a target connection spec");
            }
            return sendTunneled(request, soapAction, spec);
        }
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        int timeout = m_timeout;
        if (timeout <= 0) {
            try {
                return connection.call(request, m_endpoint);
            } finally {
                connection.close();
            }
        }
        TimeoutHandler handler = new TimeoutHandler(timeout);
        ScheduledFuture<?> watchdog = watchdog().schedule(handler::abort, timeout, TimeUnit.MILLISECONDS);
        try {
            return connection.call(request, new URL(null, m_endpoint.toExternalForm(), handler));
        } catch (SOAPException e) {
            if (handler.isAborted()) {
                SocketTimeoutException timedOut = new SocketTimeoutException("No response from " + m_endpoint
                        + " within " + timeout + " ms");
                timedOut.initCause(e);
                throw timedOut;
            }
            throw e;
        } finally {
            watchdog.cancel(false);
            connection.close();
        }
    }

    private static synchronized ScheduledExecutorService watchdog() {
        if (s_watchdog == null) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "WSProxy-timeout");
                thread.setDaemon(true);
                return thread;
            });
            executor.setRemoveOnCancelPolicy(true);
            s_watchdog = executor;
        }
        return s_watchdog;
    }

    private SOAPMessage sendTunneled(SOAPMessage request, String soapAction, TargetConnectionSpec spec) throws Exception {
        Class<?> invokerClass = Class.forName(spec.getConnectionInvokerClassName(), true, spec.getClass().getClassLoader());
        TargetConnectionInvoker invoker = (TargetConnectionInvoker) invokerClass.getDeclaredConstructor().newInstance();
        if (invoker instanceof InitiableTargetConnectionInvoker) {
            ((InitiableTargetConnectionInvoker) invoker).init(spec);
        }
        String url = m_endpoint.toExternalForm();
        String reqURI = url.substring(url.indexOf("://") + 3);
        String[] contentType = request.getMimeHeaders().getHeader("Content-Type");
        Map<String, String> attributes = new HashMap<>();
        if (contentType != null && contentType.length > 0) {
            attributes.put("Content-Type", contentType[0]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        request.writeTo(bytes);
        InputStream in = invoker.invokeRequest(reqURI, soapAction == null ? "" : soapAction, attributes,
                new ByteArrayInputStream(bytes.toByteArray()));
        if (in == null) {
            return null;
        }
        byte[] response = in.readAllBytes();
        in.close();
        if (response.length == 0) {
            return null;
        }
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", contentType != null && contentType.length > 0 ? contentType[0]
                : "text/xml; charset=utf-8");
        return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(headers,
                new ByteArrayInputStream(response));
    }

    /**
     * Opens the HTTP connections of one call with connect and read timeouts, and can abort them:
     * a SOAPConnection implementation may reset the timeouts, so a watchdog disconnects the
     * connection when the call takes longer than the timeout.
     */
    private static final class TimeoutHandler extends URLStreamHandler {

        private final int m_timeout;
        private final List<URLConnection> m_connections = new ArrayList<>();
        private boolean m_aborted;

        TimeoutHandler(int timeout) {
            m_timeout = timeout;
        }

        protected URLConnection openConnection(URL url) throws IOException {
            return register(new URL(url.toExternalForm()).openConnection());
        }

        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return register(new URL(url.toExternalForm()).openConnection(proxy));
        }

        private synchronized URLConnection register(URLConnection connection) {
            connection.setConnectTimeout(m_timeout);
            connection.setReadTimeout(m_timeout);
            m_connections.add(connection);
            return connection;
        }

        synchronized void abort() {
            m_aborted = true;
            for (URLConnection connection : m_connections) {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        synchronized boolean isAborted() {
            return m_aborted;
        }
    }

    // ---------------------------------------------------------------- writing values

    private static QName qualify(String name, String ns) {
        return name.startsWith("{") ? QName.valueOf(name) : new QName(ns, name);
    }

    private static void addValue(SOAPElement parent, QName name, Object value, boolean rpc, String ns) throws Exception {
        if (value != null && !isSimple(value.getClass())) {
            addJaxb(parent, name, value, ns);
            return;
        }
        SOAPElement element = name.getNamespaceURI().length() == 0 ? parent.addChildElement(name.getLocalPart())
                : parent.addChildElement(name.getLocalPart(), prefixFor(parent, name.getNamespaceURI()), name.getNamespaceURI());
        if (value == null) {
            element.addAttribute(new QName(s_xsiNs, "nil", "xsi"), "true");
            return;
        }
        if (rpc) {
            element.addAttribute(new QName(s_xsiNs, "type", "xsi"), "xsd:" + xsdType(value.getClass()));
        }
        element.addTextNode(format(value));
    }

    /** The wrapper's prefix ns1 when the namespace is the wrapper's, else ns2 (declared on the element). */
    private static String prefixFor(SOAPElement parent, String ns) {
        return ns.equals(parent.getNamespaceURI("ns1")) ? "ns1" : "ns2";
    }

    /** Marshals a value with JAXB and adds it under the parent (a header block when name is null). */
    private static void addJaxb(SOAPElement parent, QName name, Object value, String ns) throws Exception {
        Class<?> type = value.getClass();
        JAXBContext context = context(type);
        Object root = value;
        JAXBIntrospector introspector = context.createJAXBIntrospector();
        if (name != null || !introspector.isElement(value)) {
            QName elementName = name != null ? name : new QName(ns, type.getSimpleName());
            root = new JAXBElement(elementName, type, value);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        marshaller.marshal(root, doc);
        Node imported = parent.getOwnerDocument().importNode(doc.getDocumentElement(), true);
        parent.appendChild(imported);
    }

    private static JAXBContext context(Class<?> type) throws Exception {
        JAXBContext context = s_contexts.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            s_contexts.put(type, context);
        }
        return context;
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || CharSequence.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class || type.isEnum() || Calendar.class.isAssignableFrom(type)
                || Date.class.isAssignableFrom(type) || type == byte[].class;
    }

    private static String xsdType(Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return "int";
        } else if (type == Long.class || type == long.class) {
            return "long";
        } else if (type == Short.class || type == short.class) {
            return "short";
        } else if (type == Byte.class || type == byte.class) {
            return "byte";
        } else if (type == Double.class || type == double.class) {
            return "double";
        } else if (type == Float.class || type == float.class) {
            return "float";
        } else if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        } else if (type == BigDecimal.class) {
            return "decimal";
        } else if (type == BigInteger.class) {
            return "integer";
        } else if (Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
            return "dateTime";
        } else if (type == byte[].class) {
            return "base64Binary";
        }
        return "string";
    }

    private static String format(Object value) throws Exception {
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isInfinite(d)) {
                return d > 0 ? "INF" : "-INF";
            }
            return Double.isNaN(d) ? "NaN" : value.toString();
        } else if (value instanceof Calendar || value instanceof Date) {
            GregorianCalendar calendar = new GregorianCalendar();
            if (value instanceof Calendar) {
                calendar.setTimeZone(((Calendar) value).getTimeZone());
                calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
            } else {
                calendar.setTime((Date) value);
            }
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat();
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    // ---------------------------------------------------------------- reading values

    /** A plain DOM copy of the body of a response. */
    private static Element responseBody(SOAPMessage response) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(response.getSOAPPart().getContent(),
                new StreamResult(bytes));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(bytes.toByteArray())));
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The multiRef element (SOAP encoding) an href points to. */
    private static Element multiRef(Element reference) {
        String id = reference.getAttribute("href").substring(1);
        Node body = reference.getParentNode().getParentNode();
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && id.equals(((Element) n).getAttribute("id"))) {
                return (Element) n;
            }
        }
        return reference;
    }

    private static Object readValue(Element element, Class<?> type) throws Exception {
        String nil = element.getAttributeNS(s_xsiNs, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        Class<?> boxed = box(type);
        if (!isSimple(boxed)) {
            return context(boxed).createUnmarshaller().unmarshal(element, boxed).getValue();
        }
        String text = element.getTextContent();
        if (boxed == String.class || boxed == CharSequence.class) {
            return text;
        }
        text = text.trim();
        if (boxed == Integer.class) {
            return Integer.valueOf(text);
        } else if (boxed == Long.class) {
            return Long.valueOf(text);
        } else if (boxed == Short.class) {
            return Short.valueOf(text);
        } else if (boxed == Byte.class) {
            return Byte.valueOf(text);
        } else if (boxed == Double.class) {
            return Double.valueOf(xsdFloat(text));
        } else if (boxed == Float.class) {
            return Float.valueOf(xsdFloat(text));
        } else if (boxed == Boolean.class) {
            return Boolean.valueOf("true".equals(text) || "1".equals(text));
        } else if (boxed == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (boxed == BigInteger.class) {
            return new BigInteger(text);
        } else if (boxed == Character.class) {
            return text.length() == 0 ? null : Character.valueOf(text.charAt(0));
        } else if (boxed == byte[].class) {
            return Base64.getMimeDecoder().decode(text);
        } else if (boxed.isEnum()) {
            return Enum.valueOf((Class) boxed, text);
        } else if (Calendar.class.isAssignableFrom(boxed)) {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar();
        } else if (Date.class.isAssignableFrom(boxed)) {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
        }
        return text;
    }

    private static String xsdFloat(String text) {
        return text.equals("INF") ? "Infinity" : text.equals("-INF") ? "-Infinity" : text;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return Array.get(Array.newInstance(type, 1), 0).getClass();
    }
}
