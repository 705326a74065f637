/* Stand-in for the maker's library mellano.awsi (AWSI web-service runtime; not the real product): written from how AIF calls it. */
package mellano.awsi.common.enhancement.wssecurity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mellano.awsi.tools.configuration.addons.wss4j.KeyIdentifier;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM and certificate helpers of the WS-Security processing: copying a SOAP part to a plain DOM
 * and back, namespaces and ids, and security token references to X.509 certificates.
 */
final class SecurityDom {

    static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String DS_NS = XMLSignature.XMLNS;
    static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    static final String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    static final String X509_SKI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier";
    static final String THUMBPRINT_SHA1 = "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#ThumbprintSHA1";
    static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    private SecurityDom() {
    }

    // ---------------------------------------------------------------- SOAP part <-> DOM

    /** A plain, namespace-aware DOM copy of the SOAP part of a message. */
    static Document toDocument(SOAPMessage message) throws Exception {
        Source content = message.getSOAPPart().getContent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(content, new StreamResult(bytes));
        return parse(new InputSource(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Replaces the SOAP part of a message by a DOM document. */
    static void setDocument(SOAPMessage message, Document doc) throws Exception {
        message.getSOAPPart().setContent(new DOMSource(doc));
        message.saveChanges();
    }

    static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder().parse(source);
    }

    /** Serializes a node (without XML declaration). */
    static String serialize(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    /**
     * Parses an XML fragment that is to replace <code>context</code>, with the namespace
     * declarations in scope at <code>context</code>, and returns its top nodes imported into the
     * document of <code>context</code>.
     */
    static List<Node> parseFragment(String fragment, Element context) throws Exception {
        Map<String, String> declarations = new LinkedHashMap<>();
        for (Node n = context.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                    declarations.putIfAbsent(attr.getName(), attr.getValue());
                }
            }
        }
        StringBuilder wrapper = new StringBuilder("<wrapper");
        for (Map.Entry<String, String> declaration : declarations.entrySet()) {
            wrapper.append(' ').append(declaration.getKey()).append("=\"").append(escape(declaration.getValue())).append('"');
        }
        wrapper.append('>').append(fragment).append("</wrapper>");
        Document parsed = parse(new InputSource(new StringReader(wrapper.toString())));
        List<Node> nodes = new ArrayList<>();
        for (Node n = parsed.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            nodes.add(context.getOwnerDocument().importNode(n, true));
        }
        return nodes;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- elements

    static Element create(Document doc, String ns, String qualifiedName) {
        return doc.createElementNS(ns, qualifiedName);
    }

    static Element append(Element parent, String ns, String qualifiedName) {
        Element child = parent.getOwnerDocument().createElementNS(ns, qualifiedName);
        parent.appendChild(child);
        return child;
    }

    static Element appendText(Element parent, String ns, String qualifiedName, String text) {
        Element child = append(parent, ns, qualifiedName);
        child.appendChild(parent.getOwnerDocument().createTextNode(text));
        return child;
    }

    static void declare(Element element, String prefix, String ns) {
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
    }

    static Element child(Element parent, String ns, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> descendants(Node root, String ns, String localName) {
        NodeList list = root instanceof Document ? ((Document) root).getElementsByTagNameNS(ns, localName)
                : ((Element) root).getElementsByTagNameNS(ns, localName);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /** The SOAP body of an envelope document (SOAP 1.1 or 1.2). */
    static Element body(Document doc) {
        Element envelope = doc.getDocumentElement();
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("The SOAP envelope has no body");
    }

    /** The wsu:Id (or Id) of an element; a new wsu:Id is set when it has none. */
    static String ensureId(Element element) {
        String id = element.getAttributeNS(WSU_NS, "Id");
        if (id.length() == 0) {
            id = element.getAttribute("Id");
        }
        if (id.length() == 0) {
            id = newId("id");
            declare(element, "wsu", WSU_NS);
            element.setAttributeNS(WSU_NS, "wsu:Id", id);
        }
        return id;
    }

    static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /** The element whose wsu:Id or Id is the given id (a leading '#' is ignored). */
    static Element findById(Document doc, String id) {
        String plain = id.startsWith("#") ? id.substring(1) : id;
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (plain.equals(e.getAttributeNS(WSU_NS, "Id")) || plain.equals(e.getAttribute("Id"))) {
                return e;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- security token references

    /**
     * Builds a wsse:SecurityTokenReference to a certificate. For a direct reference the
     * certificate is added to the security header as a wsse:BinarySecurityToken.
     */
    static Element tokenReference(Element security, X509Certificate cert, KeyIdentifier type) throws Exception {
        Document doc = security.getOwnerDocument();
        Element str = create(doc, WSSE_NS, "wsse:SecurityTokenReference");
        declare(str, "wsse", WSSE_NS);
        KeyIdentifier kind = type == null ? KeyIdentifier.IssuerSerial : type;
        switch (kind) {
        case IssuerSerial: {
            Element data = append(str, DS_NS, "ds:X509Data");
            declare(data, "ds", DS_NS);
            Element issuerSerial = append(data, DS_NS, "ds:X509IssuerSerial");
            appendText(issuerSerial, DS_NS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
            appendText(issuerSerial, DS_NS, "ds:X509SerialNumber", cert.getSerialNumber().toString());
            break;
        }
        case DirectReference: {
            Element token = create(doc, WSSE_NS, "wsse:BinarySecurityToken");
            String id = newId("X509");
            token.setAttributeNS(WSU_NS, "wsu:Id", id);
            token.setAttribute("ValueType", X509V3);
            token.setAttribute("EncodingType", BASE64_BINARY);
            token.appendChild(doc.createTextNode(base64(cert.getEncoded())));
            security.insertBefore(token, security.getFirstChild());
            Element reference = append(str, WSSE_NS, "wsse:Reference");
            reference.setAttribute("URI", "#" + id);
            reference.setAttribute("ValueType", X509V3);
            break;
        }
        case X509KeyIdentifier:
            keyIdentifier(str, X509V3, cert.getEncoded());
            break;
        case SKIKeyIdentifier:
            keyIdentifier(str, X509_SKI, subjectKeyIdentifier(cert));
            break;
        case Thumbprint:
            keyIdentifier(str, THUMBPRINT_SHA1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
            break;
        default:
            throw new UnsupportedOperationException("Key identifier " + kind + " is not supported");
        }
        return str;
    }

    private static void keyIdentifier(Element str, String valueType, byte[] value) {
        Element id = appendText(str, WSSE_NS, "wsse:KeyIdentifier", base64(value));
        id.setAttribute("ValueType", valueType);
        id.setAttribute("EncodingType", BASE64_BINARY);
    }

    /**
     * The certificate a security token reference (or a ds:X509Data) points to, looked up in the
     * message and in the key store; null if it cannot be found.
     */
    static X509Certificate resolve(Element reference, KeyStore keyStore) throws Exception {
        Element direct = child(reference, WSSE_NS, "Reference");
        if (direct != null) {
            Element token = findById(reference.getOwnerDocument(), direct.getAttribute("URI"));
            return token == null ? null : certificate(unbase64(text(token)));
        }
        Element keyId = child(reference, WSSE_NS, "KeyIdentifier");
        if (keyId != null) {
            byte[] value = unbase64(text(keyId));
            String valueType = keyId.getAttribute("ValueType");
            if (valueType.endsWith("#X509v3")) {
                return certificate(value);
            }
            for (X509Certificate cert : certificates(keyStore)) {
                byte[] candidate = valueType.endsWith("#X509SubjectKeyIdentifier") ? subjectKeyIdentifierOrNull(cert)
                        : valueType.endsWith("#ThumbprintSHA1") ? MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())
                        : null;
                if (candidate != null && Arrays.equals(candidate, value)) {
                    return cert;
                }
            }
            return null;
        }
        Element data = "X509Data".equals(reference.getLocalName()) ? reference : child(reference, DS_NS, "X509Data");
        if (data != null) {
            Element embedded = child(data, DS_NS, "X509Certificate");
            if (embedded != null) {
                return certificate(unbase64(text(embedded)));
            }
            Element issuerSerial = child(data, DS_NS, "X509IssuerSerial");
            if (issuerSerial != null) {
                X500Principal issuer = new X500Principal(text(child(issuerSerial, DS_NS, "X509IssuerName")));
                BigInteger serial = new BigInteger(text(child(issuerSerial, DS_NS, "X509SerialNumber")));
                for (X509Certificate cert : certificates(keyStore)) {
                    if (issuer.equals(cert.getIssuerX500Principal()) && serial.equals(cert.getSerialNumber())) {
                        return cert;
                    }
                }
            }
        }
        return null;
    }

    /** Whether a certificate is in the key store or issued by a certificate in it. */
    static boolean isTrusted(X509Certificate cert, KeyStore keyStore) throws Exception {
        if (keyStore == null) {
            return false;
        }
        if (keyStore.getCertificateAlias(cert) != null) {
            return true;
        }
        for (X509Certificate candidate : certificates(keyStore)) {
            if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(candidate.getPublicKey());
                    cert.checkValidity();
                    return true;
                } catch (Exception notThisOne) {
                    // try the next certificate
                }
            }
        }
        return false;
    }

    static List<X509Certificate> certificates(KeyStore keyStore) throws Exception {
        List<X509Certificate> result = new ArrayList<>();
        if (keyStore == null) {
            return result;
        }
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            java.security.cert.Certificate cert = keyStore.getCertificate(aliases.nextElement());
            if (cert instanceof X509Certificate) {
                result.add((X509Certificate) cert);
            }
        }
        return result;
    }

    static X509Certificate certificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    static byte[] subjectKeyIdentifier(X509Certificate cert) {
        byte[] ski = subjectKeyIdentifierOrNull(cert);
        if (ski == null) {
            throw new IllegalArgumentException("The certificate " + cert.getSubjectX500Principal()
                    + " has no subject key identifier");
        }
        return ski;
    }

    /** The subject key identifier extension value: an OCTET STRING inside an OCTET STRING. */
    private static byte[] subjectKeyIdentifierOrNull(X509Certificate cert) {
        byte[] extension = cert.getExtensionValue("2.5.29.14");
        return extension == null ? null : derOctets(derOctets(extension));
    }

    private static byte[] derOctets(byte[] der) {
        int length = der[1] & 0xff;
        int offset = 2;
        if (length > 0x7f) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[2 + i] & 0xff);
            }
            offset += count;
        }
        return Arrays.copyOfRange(der, offset, offset + length);
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] unbase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
