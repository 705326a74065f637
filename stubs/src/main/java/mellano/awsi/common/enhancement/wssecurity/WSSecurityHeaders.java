/* Stand-in for the maker's library mellano.awsi (AWSI web-service runtime; not the real product): written from how AIF calls it. */
package mellano.awsi.common.enhancement.wssecurity;

import static mellano.awsi.common.enhancement.wssecurity.SecurityDom.*;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import mellano.awsi.tools.configuration.addons.wss4j.AppliedSecurity;
import mellano.awsi.tools.configuration.addons.wss4j.EncryptionPart;
import mellano.awsi.tools.configuration.addons.wss4j.KeyStoreConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.LocalUserConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.LocalUsersPasswordCallback;
import mellano.awsi.tools.configuration.addons.wss4j.ReceiverConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.SenderConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The WS-Security (OASIS WSS 1.0) processing of a client proxy: the sender configuration says
 * what is added to each request, the receiver configuration what each response must carry.
 * <ul>
 * <li>UsernameToken: a wsse:UsernameToken with the local user's name and a password digest
 * (nonce and creation time); on a response the token's password is checked against the password
 * the password callback (or the local users) gives for the user name.</li>
 * <li>Signature: an XML signature (exclusive c14n, SHA-256) of the SOAP body with the private
 * key of the local user's alias; on a response the signature is validated with a certificate
 * that must be in (or be issued by a certificate in) the key store.</li>
 * <li>Encrypt: the body content, or the configured parts, encrypted with AES-128-CBC under a key
 * that is encrypted (RSA-OAEP) for the addressee's certificate; on a response the data is
 * decrypted with the private key of the referenced (or the local user's) alias, whose password
 * the password callback answers.</li>
 * </ul>
 * A password callback is a {@link CallbackHandler} asked with a {@link NameCallback} (the user
 * name or key alias) and a {@link PasswordCallback}.
 */
public class WSSecurityHeaders {

    private static final String s_pwDigest = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
    private static final String s_aes128Cbc = XENC_NS + "aes128-cbc";
    private static final String s_rsaOaep = XENC_NS + "rsa-oaep-mgf1p";
    private static final SecureRandom s_random = new SecureRandom();

    private SenderConfiguration m_senderConfiguration;
    private ReceiverConfiguration m_receiverConfiguration;

    public SenderConfiguration getSenderConfiguration() {
        return m_senderConfiguration;
    }

    public void setSenderConfiguration(SenderConfiguration senderConfiguration) {
        m_senderConfiguration = senderConfiguration;
    }

    public ReceiverConfiguration getReceiverConfiguration() {
        return m_receiverConfiguration;
    }

    public void setReceiverConfiguration(ReceiverConfiguration receiverConfiguration) {
        m_receiverConfiguration = receiverConfiguration;
    }

    /** Adds the wsse:Security header the sender configuration asks for to a request. */
    public void secureRequest(SOAPMessage request) throws Exception {
        SenderConfiguration config = m_senderConfiguration;
        AppliedSecurity action = config == null ? null : config.getAppliedSecurity();
        if (action == null || action == AppliedSecurity.NoSecurity) {
            return;
        }
        Document doc = toDocument(request);
        Element security = securityHeader(doc);
        switch (action) {
        case UsernameToken:
            addUsernameToken(security, config);
            break;
        case Signature:
            sign(doc, security, config);
            break;
        case Encrypt:
            encrypt(doc, security, config);
            break;
        default:
            throw new UnsupportedOperationException("WS-Security action " + action + " is not supported");
        }
        setDocument(request, doc);
    }

    /**
     * Checks a response against the receiver configuration, decrypting it if it is encrypted.
     *
     * @throws SOAPException if the response lacks the expected security or fails the check
     */
    public void verifyResponse(SOAPMessage response) throws Exception {
        ReceiverConfiguration config = m_receiverConfiguration;
        AppliedSecurity action = config == null ? null : config.getAppliedSecurity();
        if (action == null || action == AppliedSecurity.NoSecurity) {
            return;
        }
        Document doc = toDocument(response);
        Element security = findSecurityHeader(doc);
        if (security == null) {
            throw new SOAPException("The response has no WS-Security header; expected " + action);
        }
        switch (action) {
        case UsernameToken:
            checkUsernameToken(security, config);
            break;
        case Signature:
            verifySignature(doc, security, config);
            break;
        case Encrypt:
            decrypt(doc, security, config);
            setDocument(response, doc);
            break;
        default:
            throw new UnsupportedOperationException("WS-Security action " + action + " is not supported");
        }
    }

    // ---------------------------------------------------------------- header

    private static Element findSecurityHeader(Document doc) {
        Element envelope = doc.getDocumentElement();
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Header".equals(n.getLocalName())) {
                return child((Element) n, WSSE_NS, "Security");
            }
        }
        return null;
    }

    private static Element securityHeader(Document doc) {
        Element security = findSecurityHeader(doc);
        if (security != null) {
            return security;
        }
        Element envelope = doc.getDocumentElement();
        String soapNs = envelope.getNamespaceURI();
        String soapPrefix = envelope.getPrefix();
        Element header = null;
        for (Node n = envelope.getFirstChild(); n != null && header == null; n = n.getNextSibling()) {
            if (n instanceof Element && "Header".equals(n.getLocalName())) {
                header = (Element) n;
            }
        }
        if (header == null) {
            header = doc.createElementNS(soapNs, soapPrefix == null ? "Header" : soapPrefix + ":Header");
            envelope.insertBefore(header, body(doc));
        }
        security = create(doc, WSSE_NS, "wsse:Security");
        declare(security, "wsse", WSSE_NS);
        declare(security, "wsu", WSU_NS);
        String mustUnderstand = soapNs.equals("http://www.w3.org/2003/05/soap-envelope") ? "true" : "1";
        security.setAttributeNS(soapNs, (soapPrefix == null ? "" : soapPrefix + ":") + "mustUnderstand", mustUnderstand);
        header.insertBefore(security, header.getFirstChild());
        return security;
    }

    // ---------------------------------------------------------------- UsernameToken

    private static void addUsernameToken(Element security, SenderConfiguration config) throws Exception {
        LocalUserConfiguration user = config.getLocalUser();
        String name = user == null ? null : user.getName();
        if (name == null) {
            throw new IllegalStateException("No user is configured for the UsernameToken");
        }
        String password = senderPassword(config, user);
        if (password == null) {
            throw new IllegalStateException("No password is known for the user " + name);
        }
        byte[] nonce = new byte[16];
        s_random.nextBytes(nonce);
        String created = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();

        Element token = append(security, WSSE_NS, "wsse:UsernameToken");
        token.setAttributeNS(WSU_NS, "wsu:Id", newId("UsernameToken"));
        appendText(token, WSSE_NS, "wsse:Username", name);
        Element pw = appendText(token, WSSE_NS, "wsse:Password", passwordDigest(nonce, created, password));
        pw.setAttribute("Type", s_pwDigest);
        Element nonceElement = appendText(token, WSSE_NS, "wsse:Nonce", base64(nonce));
        nonceElement.setAttribute("EncodingType", BASE64_BINARY);
        appendText(token, WSU_NS, "wsu:Created", created);
    }

    private static void checkUsernameToken(Element security, ReceiverConfiguration config) throws Exception {
        Element token = child(security, WSSE_NS, "UsernameToken");
        if (token == null) {
            throw new SOAPException("The response carries no UsernameToken");
        }
        String name = text(child(token, WSSE_NS, "Username"));
        Element pw = child(token, WSSE_NS, "Password");
        String expected = receiverPassword(config, name);
        if (name == null || pw == null || expected == null) {
            throw new SOAPException("The UsernameToken of the response names an unknown user: " + name);
        }
        boolean ok;
        if (pw.getAttribute("Type").endsWith("#PasswordDigest")) {
            Element nonce = child(token, WSSE_NS, "Nonce");
            String created = text(child(token, WSU_NS, "Created"));
            String digest = passwordDigest(nonce == null ? new byte[0] : unbase64(text(nonce)),
                    created == null ? "" : created, expected);
            ok = MessageDigest.isEqual(utf8(digest), utf8(text(pw)));
        } else {
            ok = MessageDigest.isEqual(utf8(expected), utf8(text(pw)));
        }
        if (!ok) {
            throw new SOAPException("The UsernameToken of the response has a wrong password for the user " + name);
        }
    }

    private static String passwordDigest(byte[] nonce, String created, String password) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(utf8(created));
        sha1.update(utf8(password));
        return base64(sha1.digest());
    }

    // ---------------------------------------------------------------- Signature

    private static void sign(Document doc, Element security, SenderConfiguration config) throws Exception {
        KeyStore keyStore = keyStore(config.getKeyStoreConfig());
        LocalUserConfiguration user = config.getLocalUser();
        String alias = user == null ? null : user.getName();
        if (alias == null || !keyStore.isKeyEntry(alias)) {
            throw new IllegalStateException("The key store has no private key for the alias " + alias);
        }
        String password = senderPassword(config, user);
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password == null ? new char[0] : password.toCharArray());
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

        Element body = body(doc);
        String bodyId = ensureId(body);
        Element str = tokenReference(security, cert, config.getSignatureKeyIdentifier());

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Transform c14n = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        Reference reference = factory.newReference("#" + bodyId, factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(c14n), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(signatureMethod(key), null), Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(new DOMStructure(str)));
        XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo);

        DOMSignContext context = new DOMSignContext(key, security);
        context.setDefaultNamespacePrefix("ds");
        context.setIdAttributeNS(body, WSU_NS, "Id");
        signature.sign(context);
        // the JDK wraps the base64 signature value with CR LF; the line breaks are not signed
        for (Element value : descendants(security, DS_NS, "SignatureValue")) {
            value.setTextContent(value.getTextContent().replaceAll("\\s", ""));
        }
    }

    private static String signatureMethod(Key key) {
        switch (key.getAlgorithm()) {
        case "EC":
            return SignatureMethod.ECDSA_SHA256;
        case "DSA":
            return SignatureMethod.DSA_SHA256;
        default:
            return SignatureMethod.RSA_SHA256;
        }
    }

    private static void verifySignature(Document doc, Element security, ReceiverConfiguration config) throws Exception {
        Element signatureElement = child(security, DS_NS, "Signature");
        if (signatureElement == null) {
            throw new SOAPException("The response carries no signature");
        }
        KeyStore keyStore = config.getKeyStoreConfig() == null ? null : keyStore(config.getKeyStoreConfig());
        X509Certificate fallback = null;
        LocalUserConfiguration[] users = config.getLocalUsers();
        if (keyStore != null && users != null && users.length > 0 && users[0] != null && users[0].getName() != null) {
            fallback = (X509Certificate) keyStore.getCertificate(users[0].getName());
        }
        DOMValidateContext context = new DOMValidateContext(new TokenKeySelector(keyStore, fallback), signatureElement);
        for (Element e : descendants(doc, "*", "*")) {
            if (e.hasAttributeNS(WSU_NS, "Id")) {
                context.setIdAttributeNS(e, WSU_NS, "Id");
            } else if (e.hasAttribute("Id")) {
                context.setIdAttributeNS(e, null, "Id");
            }
        }
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        if (!signature.validate(context)) {
            throw new SOAPException("The signature of the response is not valid");
        }
        Element body = body(doc);
        String bodyId = body.hasAttributeNS(WSU_NS, "Id") ? body.getAttributeNS(WSU_NS, "Id") : body.getAttribute("Id");
        boolean bodySigned = false;
        for (Object o : signature.getSignedInfo().getReferences()) {
            bodySigned |= bodyId.length() > 0 && ("#" + bodyId).equals(((Reference) o).getURI());
        }
        if (!bodySigned) {
            throw new SOAPException("The signature of the response does not cover the SOAP body");
        }
    }

    /** Finds the validation key from the security token reference of a signature. */
    private static final class TokenKeySelector extends KeySelector {

        private final KeyStore m_keyStore;
        private final X509Certificate m_fallback;

        TokenKeySelector(KeyStore keyStore, X509Certificate fallback) {
            m_keyStore = keyStore;
            m_fallback = fallback;
        }

        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            try {
                X509Certificate cert = null;
                if (keyInfo != null) {
                    for (Object content : keyInfo.getContent()) {
                        if (cert == null && content instanceof DOMStructure) {
                            Node node = ((DOMStructure) content).getNode();
                            if (node instanceof Element) {
                                cert = resolve((Element) node, m_keyStore);
                            }
                        } else if (cert == null && content instanceof javax.xml.crypto.dsig.keyinfo.X509Data) {
                            for (Object item : ((javax.xml.crypto.dsig.keyinfo.X509Data) content).getContent()) {
                                if (cert == null && item instanceof X509Certificate) {
                                    cert = (X509Certificate) item;
                                }
                            }
                        }
                    }
                }
                if (cert == null) {
                    cert = m_fallback;
                }
                if (cert == null) {
                    throw new KeySelectorException("The signing certificate of the response cannot be found");
                }
                if (!isTrusted(cert, m_keyStore)) {
                    throw new KeySelectorException("The signing certificate " + cert.getSubjectX500Principal()
                            + " is not trusted by the key store");
                }
                PublicKey key = cert.getPublicKey();
                return () -> key;
            } catch (KeySelectorException e) {
                throw e;
            } catch (Exception e) {
                throw new KeySelectorException(e);
            }
        }
    }

    // ---------------------------------------------------------------- Encrypt

    private static void encrypt(Document doc, Element security, SenderConfiguration config) throws Exception {
        KeyStore keyStore = keyStore(config.getKeyStoreConfig());
        String alias = config.getAddresseeCertificateAlias();
        if (alias == null && config.getLocalUser() != null) {
            alias = config.getLocalUser().getName();
        }
        X509Certificate cert = alias == null ? null : (X509Certificate) keyStore.getCertificate(alias);
        if (cert == null) {
            throw new IllegalStateException("The key store has no certificate for the alias " + alias);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey dataKey = generator.generateKey();

        List<String> dataIds = new ArrayList<>();
        EncryptionPart[] parts = config.getPartialEncryption();
        if (parts == null || parts.length == 0) {
            dataIds.add(encryptData(body(doc), false, dataKey));
        } else {
            for (EncryptionPart part : parts) {
                String ns = part.getNameSpace() == null || part.getNameSpace().length() == 0 ? null : part.getNameSpace();
                List<Element> targets = descendants(doc, ns == null ? "*" : ns, part.getName());
                for (Element target : targets) {
                    if (ns == null && target.getNamespaceURI() != null) {
                        continue;
                    }
                    boolean element = part.getEncryptionMode() == EncryptionPart.EncryptionMode.Element;
                    dataIds.add(encryptData(target, element, dataKey));
                }
            }
            if (dataIds.isEmpty()) {
                throw new IllegalStateException("The request has none of the parts to encrypt");
            }
        }

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] encryptedKey = rsa.doFinal(dataKey.getEncoded());

        Element encryptedKeyElement = create(doc, XENC_NS, "xenc:EncryptedKey");
        declare(encryptedKeyElement, "xenc", XENC_NS);
        encryptedKeyElement.setAttribute("Id", newId("EK"));
        append(encryptedKeyElement, XENC_NS, "xenc:EncryptionMethod").setAttribute("Algorithm", s_rsaOaep);
        security.appendChild(encryptedKeyElement);
        Element keyInfo = append(encryptedKeyElement, DS_NS, "ds:KeyInfo");
        declare(keyInfo, "ds", DS_NS);
        keyInfo.appendChild(tokenReference(security, cert, config.getEncryptionKeyIdentifier()));
        Element cipherData = append(encryptedKeyElement, XENC_NS, "xenc:CipherData");
        appendText(cipherData, XENC_NS, "xenc:CipherValue", base64(encryptedKey));
        Element referenceList = append(encryptedKeyElement, XENC_NS, "xenc:ReferenceList");
        for (String id : dataIds) {
            append(referenceList, XENC_NS, "xenc:DataReference").setAttribute("URI", "#" + id);
        }
    }

    /** Replaces an element (or its content) by an xenc:EncryptedData; returns the data's id. */
    private static String encryptData(Element target, boolean wholeElement, SecretKey key) throws Exception {
        Document doc = target.getOwnerDocument();
        StringBuilder plain = new StringBuilder();
        if (wholeElement) {
            plain.append(serialize(target));
        } else {
            for (Node n = target.getFirstChild(); n != null; n = n.getNextSibling()) {
                plain.append(serialize(n));
            }
        }
        byte[] iv = new byte[16];
        s_random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
        byte[] value = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);

        String id = newId("ED");
        Element data = create(doc, XENC_NS, "xenc:EncryptedData");
        declare(data, "xenc", XENC_NS);
        data.setAttribute("Id", id);
        data.setAttribute("Type", XENC_NS + (wholeElement ? "Element" : "Content"));
        append(data, XENC_NS, "xenc:EncryptionMethod").setAttribute("Algorithm", s_aes128Cbc);
        Element cipherData = append(data, XENC_NS, "xenc:CipherData");
        appendText(cipherData, XENC_NS, "xenc:CipherValue", base64(value));
        if (wholeElement) {
            target.getParentNode().replaceChild(data, target);
        } else {
            while (target.getFirstChild() != null) {
                target.removeChild(target.getFirstChild());
            }
            target.appendChild(data);
        }
        return id;
    }

    private static void decrypt(Document doc, Element security, ReceiverConfiguration config) throws Exception {
        List<Element> encryptedKeys = descendants(security, XENC_NS, "EncryptedKey");
        if (encryptedKeys.isEmpty()) {
            throw new SOAPException("The response carries no encrypted key");
        }
        KeyStore keyStore = keyStore(config.getKeyStoreConfig());
        for (Element encryptedKey : encryptedKeys) {
            X509Certificate cert = null;
            Element keyInfo = child(encryptedKey, DS_NS, "KeyInfo");
            Element str = child(keyInfo, WSSE_NS, "SecurityTokenReference");
            if (str != null) {
                cert = resolve(str, keyStore);
            }
            String alias = cert == null ? null : keyStore.getCertificateAlias(cert);
            LocalUserConfiguration[] users = config.getLocalUsers();
            if (alias == null && users != null && users.length > 0 && users[0] != null) {
                alias = users[0].getName();
            }
            if (alias == null || !keyStore.isKeyEntry(alias)) {
                throw new SOAPException("The key store has no private key to decrypt the response (alias " + alias + ")");
            }
            String password = receiverPassword(config, alias);
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, password == null ? new char[0] : password.toCharArray());
            String keyAlgorithm = child(encryptedKey, XENC_NS, "EncryptionMethod").getAttribute("Algorithm");
            Cipher rsa = Cipher.getInstance(keyAlgorithm.endsWith("rsa-1_5") ? "RSA/ECB/PKCS1Padding"
                    : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] dataKey = rsa.doFinal(unbase64(text(child(child(encryptedKey, XENC_NS, "CipherData"), XENC_NS, "CipherValue"))));

            Element referenceList = child(encryptedKey, XENC_NS, "ReferenceList");
            List<Element> references = referenceList == null ? descendants(security, XENC_NS, "DataReference")
                    : descendants(referenceList, XENC_NS, "DataReference");
            for (Element reference : references) {
                Element data = findById(doc, reference.getAttribute("URI"));
                if (data == null) {
                    throw new SOAPException("The encrypted data " + reference.getAttribute("URI") + " is missing");
                }
                decryptData(data, dataKey);
            }
        }
    }

    private static void decryptData(Element data, byte[] keyBytes) throws Exception {
        String algorithm = child(data, XENC_NS, "EncryptionMethod").getAttribute("Algorithm");
        byte[] value = unbase64(text(child(child(data, XENC_NS, "CipherData"), XENC_NS, "CipherValue")));
        byte[] plain;
        if (algorithm.endsWith("-gcm")) {
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, value, 0, 12));
            plain = gcm.doFinal(value, 12, value.length - 12);
        } else {
            boolean tripleDes = algorithm.endsWith("tripledes-cbc");
            int ivLength = tripleDes ? 8 : 16;
            Cipher cbc = Cipher.getInstance(tripleDes ? "DESede/CBC/NoPadding" : "AES/CBC/NoPadding");
            cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, tripleDes ? "DESede" : "AES"),
                    new IvParameterSpec(value, 0, ivLength));
            plain = cbc.doFinal(value, ivLength, value.length - ivLength);
            // XML encryption padding: the last byte is the padding length
            plain = Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff));
        }
        Node parent = data.getParentNode();
        for (Node node : parseFragment(new String(plain, StandardCharsets.UTF_8), data)) {
            parent.insertBefore(node, data);
        }
        parent.removeChild(data);
    }

    // ---------------------------------------------------------------- keys and passwords

    private static KeyStore keyStore(KeyStoreConfiguration config) throws Exception {
        if (config == null) {
            throw new IllegalStateException("No key store is configured");
        }
        return config.load();
    }

    private static String senderPassword(SenderConfiguration config, LocalUserConfiguration user) throws Exception {
        String password = user.getPassword();
        if (password == null && config.getPasswordCallbackClass() != null && config.getPasswordCallbackClass().length() > 0) {
            password = askCallback(config.getPasswordCallbackClass(), null, user.getName());
        }
        return password;
    }

    private static String receiverPassword(ReceiverConfiguration config, String name) throws Exception {
        String password = null;
        if (config.getPasswordCallbackClass() != null && config.getPasswordCallbackClass().length() > 0) {
            password = askCallback(config.getPasswordCallbackClass(), config, name);
        }
        LocalUserConfiguration[] users = config.getLocalUsers();
        for (int i = 0; password == null && users != null && i < users.length; i++) {
            if (users[i] != null && name != null && name.equals(users[i].getName())) {
                password = users[i].getPassword();
            }
        }
        return password;
    }

    private static String askCallback(String className, ReceiverConfiguration config, String name) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> handlerClass;
        try {
            handlerClass = Class.forName(className, true, loader != null ? loader : WSSecurityHeaders.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            handlerClass = Class.forName(className);
        }
        CallbackHandler handler = (CallbackHandler) handlerClass.getDeclaredConstructor().newInstance();
        if (handler instanceof LocalUsersPasswordCallback) {
            ((LocalUsersPasswordCallback) handler).setReceiverConfiguration(config);
        }
        NameCallback nameCallback = new NameCallback("user", name);
        nameCallback.setName(name);
        PasswordCallback passwordCallback = new PasswordCallback("password", false);
        handler.handle(new Callback[] { nameCallback, passwordCallback });
        char[] password = passwordCallback.getPassword();
        return password == null ? null : new String(password);
    }
}
