package com.acme.calc;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Node;

/**
 * A calculator web service published with the JAX-WS RI: add(a, b) answers the sum a + b, greet(name) the greeting
 * "Hello, name!". It serves its WSDL (see {@link #wsdl}) at its address + "?wsdl". A request must carry a WS-Security
 * UsernameToken (password as text or digest) of the user and password it was started with, or, without a token,
 * their HTTP basic authentication, or a signature of the body made with the key of a trusted certificate (when it
 * has one), else it is answered with the fault wsse:FailedAuthentication; each response
 * carries a UsernameToken of the user "calculator" with the same password (text).
 *
 * <pre>java -cp classes:aif.jar com.acme.calc.CalculatorEndpoint &lt;port&gt; &lt;user&gt; &lt;password&gt;</pre>
 */
@WebServiceProvider(serviceName = "CalculatorService", portName = "CalculatorPort",
        targetNamespace = CalculatorEndpoint.NS)
@ServiceMode(Service.Mode.MESSAGE)
public class CalculatorEndpoint implements Provider<SOAPMessage> {

    public static final String NS = "http://acme.com/ws/calc";
    /** The user of the UsernameToken on the responses. */
    public static final String SERVICE_USER = "calculator";

    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /** Starts the service at http://127.0.0.1:port/calc and keeps it running. */
    public static void main(String[] args) {
        publish(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Calculator service at http://127.0.0.1:" + args[0] + "/calc");
    }

    /** Publishes the service at http://127.0.0.1:port/calc; stop it with the endpoint's stop(). */
    public static Endpoint publish(int port, String user, String password) {
        return publish(port, user, password, null);
    }

    /** Publishes the service, which also takes requests signed with the key of the trusted certificate. */
    public static Endpoint publish(int port, String user, String password, Certificate trusted) {
        Endpoint endpoint = Endpoint.create(new CalculatorEndpoint());
        endpoint.setMetadata(Collections.singletonList(new StreamSource(new StringReader(wsdl("http://127.0.0.1:" + port
                + "/calc")), "http://127.0.0.1/calc.wsdl")));
        List<Handler> chain = Collections.<Handler>singletonList(new UsernameTokenCheck(user, password, trusted));
        endpoint.getBinding().setHandlerChain(chain);
        endpoint.publish("http://127.0.0.1:" + port + "/calc");
        return endpoint;
    }

    /** How the last request tried to authenticate: UsernameToken, basic or signature. */
    public static String lastAuthentication(Endpoint endpoint) {
        return ((UsernameTokenCheck) endpoint.getBinding().getHandlerChain().get(0)).m_last;
    }

    /** The service's WSDL (document/literal wrapped), with the address of its port. */
    public static String wsdl(String address) {
        return "<definitions name=\"Calculator\" targetNamespace=\"" + NS + "\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"" + NS + "\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<types><xsd:schema targetNamespace=\"" + NS + "\" elementFormDefault=\"qualified\">"
                + element("add", "a", "int", "b", "int") + element("addResponse", "sum", "int")
                + element("greet", "name", "string") + element("greetResponse", "greeting", "string")
                + "</xsd:schema></types>"
                + message("add") + message("addResponse") + message("greet") + message("greetResponse")
                + "<portType name=\"Calculator\">" + operation("add", "") + operation("greet", "") + "</portType>"
                + "<binding name=\"CalculatorBinding\" type=\"tns:Calculator\"><soap:binding style=\"document\""
                + " transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + operation("add", "soap") + operation("greet", "soap")
                + "</binding><service name=\"CalculatorService\"><port name=\"CalculatorPort\" binding=\"tns:CalculatorBinding\">"
                + "<soap:address location=\"" + address + "\"/></port></service></definitions>";
    }

    private static String element(String name, String... children) {
        StringBuilder e = new StringBuilder("<xsd:element name=\"" + name + "\"><xsd:complexType><xsd:sequence>");
        for (int i = 0; i < children.length; i += 2) {
            e.append("<xsd:element name=\"" + children[i] + "\" type=\"xsd:" + children[i + 1] + "\"/>");
        }
        return e + "</xsd:sequence></xsd:complexType></xsd:element>";
    }

    private static String message(String name) {
        return "<message name=\"" + name + "\"><part name=\"parameters\" element=\"tns:" + name + "\"/></message>";
    }

    private static String operation(String name, String binding) {
        if (binding.isEmpty()) {
            return "<operation name=\"" + name + "\"><input message=\"tns:" + name + "\"/><output message=\"tns:" + name
                    + "Response\"/></operation>";
        }
        return "<operation name=\"" + name + "\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\"/></input>"
                + "<output><soap:body use=\"literal\"/></output></operation>";
    }

    public SOAPMessage invoke(SOAPMessage request) {
        try {
            SOAPElement operation = (SOAPElement) request.getSOAPBody().getChildElements().next();
            Map<String, String> in = new HashMap<String, String>();
            for (Iterator<?> i = operation.getChildElements(); i.hasNext();) {
                Object child = i.next();
                if (child instanceof SOAPElement) {
                    in.put(((SOAPElement) child).getLocalName(), ((SOAPElement) child).getValue());
                }
            }
            SOAPMessage response = javax.xml.soap.MessageFactory.newInstance().createMessage();
            SOAPBody body = response.getSOAPBody();
            String name = operation.getLocalName();
            SOAPElement result = body.addChildElement(name + "Response", "c", NS);
            if (name.equals("add")) {
                int sum = Integer.parseInt(in.get("a").trim()) + Integer.parseInt(in.get("b").trim());
                result.addChildElement("sum", "c").addTextNode(String.valueOf(sum));
            } else if (name.equals("greet")) {
                result.addChildElement("greeting", "c").addTextNode("Hello, " + in.get("name") + "!");
            } else {
                throw fault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"), "No operation " + name);
            }
            return response;
        } catch (SOAPFaultException e) {
            throw e;
        } catch (Exception e) {
            throw new WebServiceException(e);
        }
    }

    private static SOAPFaultException fault(QName code, String text) {
        try {
            SOAPFault fault = SOAPFactory.newInstance().createFault(text, code);
            return new SOAPFaultException(fault);
        } catch (Exception e) {
            throw new WebServiceException(e);
        }
    }

    /** Checks the UsernameToken of the requests (it understands their wsse:Security header) and adds one to responses. */
    static class UsernameTokenCheck implements SOAPHandler<SOAPMessageContext> {
        private final String m_user;
        private final String m_password;
        private final Certificate m_trusted;
        private volatile String m_last;

        UsernameTokenCheck(String user, String password, Certificate trusted) {
            m_user = user;
            m_password = password;
            m_trusted = trusted;
        }

        public Set<QName> getHeaders() {
            return Collections.singleton(new QName(WSSE, "Security"));
        }

        public boolean handleMessage(SOAPMessageContext context) {
            try {
                if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                    SOAPMessage message = context.getMessage();
                    SOAPHeader header = message.getSOAPHeader() != null ? message.getSOAPHeader()
                            : message.getSOAPPart().getEnvelope().addHeader();
                    SOAPElement token = header.addChildElement("Security", "wsse", WSSE).addChildElement("UsernameToken", "wsse");
                    token.addChildElement("Username", "wsse").addTextNode(SERVICE_USER);
                    token.addChildElement("Password", "wsse").addTextNode(m_password);
                    message.saveChanges();
                } else if (!authenticated(context.getMessage(), context)) {
                    throw fault(new QName(WSSE, "FailedAuthentication", "wsse"),
                            "The security token could not be authenticated or authorized");
                }
                return true;
            } catch (SOAPFaultException e) {
                throw e;
            } catch (Exception e) {
                throw new WebServiceException(e);
            }
        }

        private boolean authenticated(SOAPMessage message, MessageContext context) throws Exception {
            SOAPElement security = child(message.getSOAPHeader(), WSSE, "Security");
            SOAPElement token = child(security, WSSE, "UsernameToken");
            SOAPElement password = child(token, WSSE, "Password");
            SOAPElement signature = child(security, XMLSignature.XMLNS, "Signature");
            if (signature != null && m_trusted != null) {
                SOAPBody body = message.getSOAPBody();
                DOMValidateContext validation = new DOMValidateContext(m_trusted.getPublicKey(), signature);
                validation.setIdAttributeNS(body, WSU, "Id");
                XMLSignature xml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation);
                Object reference = xml.getSignedInfo().getReferences().get(0);
                m_last = "signature";
                return xml.validate(validation) && ((Reference) reference).getURI().equals("#" + body.getAttributeNS(WSU, "Id"));
            }
            if (token == null) {
                Map<?, ?> http = (Map<?, ?>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
                String basic = "Basic " + Base64.getEncoder().encodeToString((m_user + ":" + m_password)
                        .getBytes(StandardCharsets.UTF_8));
                m_last = "basic";
                return http != null && String.valueOf(http.get("Authorization")).equals("[" + basic + "]");
            }
            m_last = "UsernameToken";
            if (password == null || !m_user.equals(child(token, WSSE, "Username").getValue())) {
                return false;
            }
            String expected = m_password;
            if (password.getAttribute("Type").endsWith("#PasswordDigest")) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(Base64.getDecoder().decode(child(token, WSSE, "Nonce").getValue().trim()));
                sha1.update(child(token, WSU, "Created").getValue().getBytes(StandardCharsets.UTF_8));
                sha1.update(m_password.getBytes(StandardCharsets.UTF_8));
                expected = Base64.getEncoder().encodeToString(sha1.digest());
            }
            return expected.equals(password.getValue());
        }

        private static SOAPElement child(SOAPElement parent, String ns, String name) {
            for (Iterator<?> i = parent == null ? Collections.emptyIterator() : parent.getChildElements(); i.hasNext();) {
                Node n = (Node) i.next();
                if (n instanceof SOAPElement && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                    return (SOAPElement) n;
                }
            }
            return null;
        }

        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        public void close(MessageContext context) {
        }
    }
}
