/*
 * Publishes a calculator SOAP service whose messages pass one handler, UsernameTokenCheck, before
 * and after the Provider's invoke. On the way in, the handler decides which kind of security the
 * request carries and checks it with WSS4J on a DOM copy of the message. It records that kind in
 * its m_last field and in the message context, and faults the request when the check fails. invoke
 * then reads the operation's wrapper element, computes the answer and builds a new response. On
 * the way out, the handler reads the recorded kind back from the context and signs, encrypts or
 * adds a token to that response.
 */
package com.acme.calc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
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

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.util.KeyUtils;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDataRef;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A calculator web service published with the JAX-WS RI: add(a, b) answers the sum a + b, greet(name) the greeting
 * "Hello, name!". It serves its WSDL (see {@link #wsdl}) at its address + "?wsdl". A request must carry a WS-Security
 * UsernameToken (password as text or digest) of the user and password it was started with, or, without a token,
 * their HTTP basic authentication, or, when it has a key store, a signature of the body made with a key whose
 * certificate is in the key store or a body encrypted for the key store's key, else it is answered with the fault
 * wsse:FailedAuthentication. The security is checked by Apache WSS4J. A signed request is answered signed, an
 * encrypted one encrypted for the certificate of the key store's key; every other response carries a UsernameToken
 * of the user "calculator" with the same password (text).
 *
 * <pre>java -cp classes:aif.jar com.acme.calc.CalculatorEndpoint &lt;port&gt; &lt;user&gt; &lt;password&gt; [&lt;key store&gt; &lt;its password&gt;]</pre>
 * The key store's password is also its key's.
 */
@WebServiceProvider(serviceName = "CalculatorService", portName = "CalculatorPort",
        targetNamespace = CalculatorEndpoint.NS)
@ServiceMode(Service.Mode.MESSAGE)
public class CalculatorEndpoint implements Provider<SOAPMessage> {

    /**
     * This namespace is both the WSDL's target namespace and the namespace of the response
     * elements, which use the prefix c.
     */
    public static final String NS = "http://acme.com/ws/calc";
    /** The user of the UsernameToken on the responses. */
    public static final String SERVICE_USER = "calculator";

    /**
     * Namespace of wsse:Security, its UsernameToken and the FailedAuthentication fault code.
     */
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** Starts the service at http://127.0.0.1:port/calc and keeps it running. */
    public static void main(String[] args) throws Exception {
        // A key store is loaded only when there are more than four arguments, from the file in the
        // fourth and with the password in the fifth; with exactly four, the fourth is ignored.
        KeyStore keys = args.length > 4 ? KeyStore.getInstance(new File(args[3]), args[4].toCharArray()) : null;
        publish(Integer.parseInt(args[0]), args[1], args[2], keys, args.length > 4 ? args[4] : null);
        System.out.println("Calculator service at http://127.0.0.1:" + args[0] + "/calc");
    }

    /** Publishes the service at http://127.0.0.1:port/calc; stop it with the endpoint's stop(). */
    public static Endpoint publish(int port, String user, String password) {
        return publish(port, user, password, null, null);
    }

    /**
     * Publishes the service, which also takes requests signed with a key whose certificate is in the key store, and
     * requests encrypted for the key store's key (whose password is keyPassword).
     */
    public static Endpoint publish(int port, String user, String password, KeyStore keys, String keyPassword) {
        // The endpoint is created rather than published at once, so its metadata and handler chain
        // are in place before publish starts serving.
        Endpoint endpoint = Endpoint.create(new CalculatorEndpoint());
        // The WSDL is built with this port's address and supplied as the endpoint's metadata.
        endpoint.setMetadata(Collections.singletonList(new StreamSource(new StringReader(wsdl("http://127.0.0.1:" + port
                + "/calc")), "http://127.0.0.1/calc.wsdl")));
        // The chain holds exactly one handler, and lastAuthentication relies on it being at index
        // 0.
        List<Handler> chain = Collections.<Handler>singletonList(new UsernameTokenCheck(user, password, keys, keyPassword));
        endpoint.getBinding().setHandlerChain(chain);
        endpoint.publish("http://127.0.0.1:" + port + "/calc");
        return endpoint;
    }

    /** How the last request tried to authenticate: UsernameToken, basic, signature or encryption. */
    public static String lastAuthentication(Endpoint endpoint) {
        // The field is read straight from the handler and stays null until the first request
        // arrives.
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

    /**
     * children come in name and type pairs, so their count must be even; element("greet", "name",
     * "string") gives a sequence with one xsd:string element named name.
     */
    private static String element(String name, String... children) {
        StringBuilder e = new StringBuilder("<xsd:element name=\"" + name + "\"><xsd:complexType><xsd:sequence>");
        for (int i = 0; i < children.length; i += 2) {
            e.append("<xsd:element name=\"" + children[i] + "\" type=\"xsd:" + children[i + 1] + "\"/>");
        }
        return e + "</xsd:sequence></xsd:complexType></xsd:element>";
    }

    /**
     * Each message has a single part, parameters, that refers to the element of the same name,
     * which is the document/literal wrapped form.
     */
    private static String message(String name) {
        return "<message name=\"" + name + "\"><part name=\"parameters\" element=\"tns:" + name + "\"/></message>";
    }

    private static String operation(String name, String binding) {
        // An empty binding yields the abstract portType operation, whose output message is the
        // name plus Response; any other value yields the SOAP binding operation, and its text does
        // not use that value.
        if (binding.isEmpty()) {
            return "<operation name=\"" + name + "\"><input message=\"tns:" + name + "\"/><output message=\"tns:" + name
                    + "Response\"/></operation>";
        }
        return "<operation name=\"" + name + "\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\"/></input>"
                + "<output><soap:body use=\"literal\"/></output></operation>";
    }

    public SOAPMessage invoke(SOAPMessage request) {
        try {
            // The first child of the body is taken as the operation's wrapper, and its local name
            // selects the operation.
            SOAPElement operation = (SOAPElement) request.getSOAPBody().getChildElements().next();
            Map<String, String> in = new HashMap<String, String>();
            // Only element children become inputs, keyed by local name with their text value;
            // other nodes, such as white space, are skipped.
            for (Iterator<?> i = operation.getChildElements(); i.hasNext();) {
                Object child = i.next();
                if (child instanceof SOAPElement) {
                    in.put(((SOAPElement) child).getLocalName(), ((SOAPElement) child).getValue());
                }
            }
            // The response is a new message, so nothing of the request's header, its security
            // included, carries over; the outbound handler adds that.
            SOAPMessage response = javax.xml.soap.MessageFactory.newInstance().createMessage();
            SOAPBody body = response.getSOAPBody();
            String name = operation.getLocalName();
            SOAPElement result = body.addChildElement(name + "Response", "c", NS);
            if (name.equals("add")) {
                // Values are trimmed before parsing, so " 2 " and "3" give a sum of 5; a missing
                // or non-numeric input ends in the WebServiceException below.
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
            // The fault gets the code as its QName and the text as its fault string; if it cannot
            // be built, that also becomes a WebServiceException.
            SOAPFault fault = SOAPFactory.newInstance().createFault(text, code);
            return new SOAPFaultException(fault);
        } catch (Exception e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * Checks the security of the requests with WSS4J (it understands their wsse:Security header) and adds a
     * UsernameToken, a signature or encryption to the responses.
     */
    static class UsernameTokenCheck implements SOAPHandler<SOAPMessageContext> {
        private final String m_user;
        private final String m_password;
        private final Merlin m_crypto;
        private final String m_keyPassword;
        /**
         * volatile, because lastAuthentication may read the field on a thread other than the one
         * handling the request.
         */
        private volatile String m_last;

        UsernameTokenCheck(String user, String password, KeyStore keys, String keyPassword) {
            m_user = user;
            m_password = password;
            m_keyPassword = keyPassword;
            if (keys == null) {
                m_crypto = null;
            } else {
                // One Merlin instance is both key store and trust store: it holds the private key
                // for decrypting and signing, and the certificates that signatures are verified
                // against.
                m_crypto = new Merlin();
                m_crypto.setKeyStore(keys);
                m_crypto.setTrustStore(keys);
            }
        }

        /**
         * Declaring wsse:Security as understood keeps the runtime from rejecting requests that
         * mark that header mustUnderstand.
         */
        public Set<QName> getHeaders() {
            return Collections.singleton(new QName(WSSE, "Security"));
        }

        public boolean handleMessage(SOAPMessageContext context) {
            try {
                // Outbound, the kind recorded for this exchange's request selects how the response
                // is secured; a null kind gets the UsernameToken.
                if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                    secure(context.getMessage(), (String) context.get(UsernameTokenCheck.class.getName()));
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
            // The first match in this order wins, so a header with both a signature and a token
            // counts as signature; with no Security header, the kind is basic.
            String kind = child(security, WSConstants.SIG_NS, "Signature") != null ? "signature"
                    : child(security, WSConstants.ENC_NS, "EncryptedKey") != null ? "encryption"
                    : child(security, WSSE, "UsernameToken") != null ? "UsernameToken" : "basic";
            // The kind is recorded before any check, so lastAuthentication reports it even for a
            // rejected request; the context entry is what secure reads for the response.
            m_last = kind;
            context.put(UsernameTokenCheck.class.getName(), kind);
            // WSS4J works on a namespace-aware DOM copy, so the SOAP message stays as it was
            // unless the encryption branch writes the copy back.
            Document doc = document(message);
            Map<Integer, List<WSSecurityEngineResult>> actions;
            try {
                // No actor is given, and this::password answers the password callbacks; any failed
                // check surfaces as WSSecurityException and rejects the request.
                WSHandlerResult result = new WSSecurityEngine().processSecurityHeader(doc, null, this::password, m_crypto);
                // Without a security header the result is null, handled as an empty action map.
                actions = result == null ? Collections.emptyMap() : result.getActionResults();
            } catch (WSSecurityException e) {
                return false;
            }
            if (kind.equals("signature")) {
                // A valid signature is not enough: one of its references must protect the body
                // element of this same DOM, compared by identity.
                Element body = WSSecurityUtil.findBodyElement(doc);
                for (WSSecurityEngineResult signature : actions.getOrDefault(WSConstants.SIGN, Collections.emptyList())) {
                    for (Object ref : (List<?>) signature.get(WSSecurityEngineResult.TAG_DATA_REF_URIS)) {
                        if (((WSDataRef) ref).getProtectedElement() == body) {
                            return true;
                        }
                    }
                }
                return false;
            }
            if (kind.equals("encryption")) {
                // The decrypted DOM replaces the message's content, so invoke reads the plain
                // body.
                message.getSOAPPart().setContent(new DOMSource(doc));
                message.saveChanges();
                return actions.containsKey(WSConstants.ENCR);
            }
            if (kind.equals("UsernameToken")) {
                // A token passes only if WSS4J processed it; the callback gives a token of any
                // other user no password.
                return actions.containsKey(WSConstants.UT);
            }
            // A header list prints as its elements in brackets, so a single matching header
            // compares equal; for example, user u with password p must give [Basic dTpw].
            Map<?, ?> http = (Map<?, ?>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
            String basic = "Basic " + Base64.getEncoder().encodeToString((m_user + ":" + m_password)
                    .getBytes(StandardCharsets.UTF_8));
            m_last = "basic";
            return http != null && String.valueOf(http.get("Authorization")).equals("[" + basic + "]");
        }

        /** The password of a UsernameToken's user (only the service's user has one) or of the key store's key. */
        private void password(Callback[] callbacks) {
            for (Callback callback : callbacks) {
                WSPasswordCallback password = (WSPasswordCallback) callback;
                // Only the service's user gets a password, and only for a UsernameToken; DECRYPT
                // callbacks get the key password, and any other callback is left without one.
                if (password.getUsage() == WSPasswordCallback.USERNAME_TOKEN && m_user.equals(password.getIdentifier())) {
                    password.setPassword(m_password);
                } else if (password.getUsage() == WSPasswordCallback.DECRYPT) {
                    password.setPassword(m_keyPassword);
                }
            }
        }

        /** Answers a signed request signed, an encrypted one encrypted, any other with a UsernameToken. */
        private void secure(SOAPMessage message, String request) throws Exception {
            Document doc = document(message);
            WSSecHeader header = new WSSecHeader(doc);
            // mustUnderstand is off, so a client need not process the response's Security header.
            header.setMustUnderstand(false);
            header.insertSecurityHeader();
            if ("signature".equals(request)) {
                WSSecSignature signature = new WSSecSignature(header);
                // The response is signed with the key store's first key entry, using RSA with
                // SHA-256 and a SHA-256 digest.
                signature.setUserInfo(keyAlias(), m_keyPassword);
                signature.setSignatureAlgorithm(WSConstants.RSA_SHA256);
                signature.setDigestAlgo(WSConstants.SHA256);
                signature.build(m_crypto);
            } else if ("encryption".equals(request)) {
                WSSecEncrypt encrypt = new WSSecEncrypt(header);
                // The response is encrypted for the certificate under that same alias, with a
                // fresh AES-128 key for each response.
                encrypt.setUserInfo(keyAlias());
                encrypt.setSymmetricEncAlgorithm(WSConstants.AES_128);
                encrypt.build(m_crypto, KeyUtils.getKeyGenerator(WSConstants.AES_128).generateKey());
            } else {
                WSSecUsernameToken token = new WSSecUsernameToken(header);
                // The token names the fixed service user but carries the password the service was
                // started with, as plain text.
                token.setUserInfo(SERVICE_USER, m_password);
                token.setPasswordType(WSConstants.PASSWORD_TEXT);
                token.build();
            }
            // The secured DOM replaces the message content, and saveChanges makes the updated
            // message the one that is sent.
            message.getSOAPPart().setContent(new DOMSource(doc));
            message.saveChanges();
        }

        private String keyAlias() throws Exception {
            // The first alias that is a key entry, in the key store's enumeration order, is used
            // for both signing and encryption; certificate-only entries are skipped.
            for (String alias : Collections.list(m_crypto.getKeyStore().aliases())) {
                if (m_crypto.getKeyStore().isKeyEntry(alias)) {
                    return alias;
                }
            }
            throw new IllegalStateException("The key store has no key");
        }

        /** A plain DOM copy of a message's SOAP part. */
        private static Document document(SOAPMessage message) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An identity transform writes the SOAP part to bytes, which are parsed again
            // namespace-aware because WSS4J and the element lookups match by namespace URI.
            TransformerFactory.newInstance().newTransformer().transform(message.getSOAPPart().getContent(),
                    new StreamResult(bytes));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
        }

        private static SOAPElement child(SOAPElement parent, String ns, String name) {
            // A null parent, as for a message without a header, gives null instead of failing,
            // which lets the kind detection chain its lookups.
            for (Iterator<?> i = parent == null ? Collections.emptyIterator() : parent.getChildElements(); i.hasNext();) {
                Node n = (Node) i.next();
                if (n instanceof SOAPElement && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                    return (SOAPElement) n;
                }
            }
            return null;
        }

        /**
         * Faults, FailedAuthentication included, go out unchanged, with no security added.
         */
        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        public void close(MessageContext context) {
        }
    }
}
