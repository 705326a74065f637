/* Stand-in for the maker's library mellano.awsi (AWSI web-service runtime; not the real product): written from how AIF calls it. */
package mellano.awsi.common.enhancement.wssecurity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.List;

import javax.crypto.SecretKey;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mellano.awsi.tools.configuration.addons.wss4j.AppliedSecurity;
import mellano.awsi.tools.configuration.addons.wss4j.EncryptionPart;
import mellano.awsi.tools.configuration.addons.wss4j.KeyIdentifier;
import mellano.awsi.tools.configuration.addons.wss4j.KeyStoreConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.LocalUserConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.LocalUsersPasswordCallback;
import mellano.awsi.tools.configuration.addons.wss4j.ReceiverConfiguration;
import mellano.awsi.tools.configuration.addons.wss4j.SenderConfiguration;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.common.util.KeyUtils;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDataRef;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WS-Security (OASIS WSS 1.0) processing of a client proxy, handed on to Apache WSS4J: the
 * sender configuration says what is added to each request, the receiver configuration what each
 * response must carry.
 * <ul>
 * <li>UsernameToken: a wsse:UsernameToken with the local user's name and a password digest
 * (nonce and creation time); on a response the token's password is checked against the password
 * the password callback (or the local users) gives for the user name.</li>
 * <li>Signature: a wsu:Timestamp and an XML signature (exclusive c14n, SHA-256) of the SOAP body
 * and the timestamp with the private key of the local user's alias; on a response the signature
 * of the body is validated with a certificate that must be in (or be issued by a certificate in)
 * the key store.</li>
 * <li>Encrypt: the body content, or the configured parts, encrypted with AES-128-CBC under a key
 * that is encrypted (RSA-OAEP) for the addressee's certificate; on a response the data is
 * decrypted with the private key of the referenced alias, whose password the password callback
 * (or the local users) gives.</li>
 * </ul>
 * A password callback is a WSS4J {@link CallbackHandler}: it is asked with a
 * {@link WSPasswordCallback} whose identifier is the user name or key alias.
 */
public class WSSecurityHeaders {

    static {
        // Santuario's algorithm URIs and WSS4J's resources, which building a message needs too
        WSSConfig.init();
    }

    private SenderConfiguration m_senderConfiguration;
    private ReceiverConfiguration m_receiverConfiguration;

    public void setSenderConfiguration(SenderConfiguration senderConfiguration) {
        m_senderConfiguration = senderConfiguration;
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
        WSSecHeader header = new WSSecHeader(doc);
        header.insertSecurityHeader();
        LocalUserConfiguration user = config.getLocalUser();
        String name = user == null ? null : user.getName();
        switch (action) {
        case UsernameToken: {
            String password = name == null ? null : senderPassword(config, user, WSPasswordCallback.USERNAME_TOKEN);
            if (password == null) {
                throw new IllegalStateException("No user or no password is configured for the UsernameToken: " + name);
            }
            WSSecUsernameToken token = new WSSecUsernameToken(header);
            token.setUserInfo(name, password);
            token.setPasswordType(WSConstants.PASSWORD_DIGEST);
            token.addNonce();
            token.addCreated();
            token.build();
            break;
        }
        case Signature: {
            Merlin crypto = crypto(config.getKeyStoreConfig());
            if (name == null || !crypto.getKeyStore().isKeyEntry(name)) {
                throw new IllegalStateException("The key store has no private key for the alias " + name);
            }
            WSSecTimestamp timestamp = new WSSecTimestamp(header);
            timestamp.build();
            WSSecSignature signature = new WSSecSignature(header);
            signature.setUserInfo(name, senderPassword(config, user, WSPasswordCallback.SIGNATURE));
            signature.setKeyIdentifierType(keyIdentifierType(config.getSignatureKeyIdentifier()));
            signature.setSignatureAlgorithm(signatureAlgorithm(crypto.getKeyStore().getCertificate(name).getPublicKey().getAlgorithm()));
            signature.setDigestAlgo(WSConstants.SHA256);
            signature.getParts().add(new WSEncryptionPart(WSConstants.ELEM_BODY,
                    WSSecurityUtil.getSOAPNamespace(doc.getDocumentElement()), ""));
            signature.getParts().add(new WSEncryptionPart(WSConstants.TIMESTAMP_TOKEN_LN, WSConstants.WSU_NS, ""));
            signature.build(crypto);
            break;
        }
        case Encrypt: {
            String alias = config.getAddresseeCertificateAlias() != null ? config.getAddresseeCertificateAlias() : name;
            Merlin crypto = crypto(config.getKeyStoreConfig());
            if (alias == null || crypto.getKeyStore().getCertificate(alias) == null) {
                throw new IllegalStateException("The key store has no certificate for the alias " + alias);
            }
            WSSecEncrypt encrypt = new WSSecEncrypt(header);
            encrypt.setUserInfo(alias);
            encrypt.setKeyIdentifierType(keyIdentifierType(config.getEncryptionKeyIdentifier()));
            encrypt.setSymmetricEncAlgorithm(WSConstants.AES_128);
            encrypt.setKeyEncAlgo(WSConstants.KEYTRANSPORT_RSAOAEP);
            EncryptionPart[] parts = config.getPartialEncryption();
            for (int i = 0; parts != null && i < parts.length; i++) {
                String ns = parts[i].getNameSpace() == null || parts[i].getNameSpace().length() == 0 ? null : parts[i].getNameSpace();
                encrypt.getParts().add(new WSEncryptionPart(parts[i].getName(), ns, parts[i].getEncryptionMode().name()));
            }
            SecretKey key = KeyUtils.getKeyGenerator(WSConstants.AES_128).generateKey();
            encrypt.build(crypto, key);
            break;
        }
        default:
            throw new UnsupportedOperationException("WS-Security action " + action + " is not supported");
        }
        setDocument(request, doc);
    }

    /**
     * Checks a response against the receiver configuration, decrypting it if it is encrypted.
     *
     * @throws SOAPException if the response lacks the expected security
     * @throws org.apache.wss4j.common.ext.WSSecurityException if the response's security fails the check
     */
    @SuppressWarnings("unchecked")
    public void verifyResponse(SOAPMessage response) throws Exception {
        ReceiverConfiguration config = m_receiverConfiguration;
        AppliedSecurity action = config == null ? null : config.getAppliedSecurity();
        if (action == null || action == AppliedSecurity.NoSecurity) {
            return;
        }
        Document doc = toDocument(response);
        Crypto crypto = config.getKeyStoreConfig() == null ? null : crypto(config.getKeyStoreConfig());
        WSHandlerResult result = new WSSecurityEngine().processSecurityHeader(doc, null, receiverCallback(config), crypto);
        if (result == null || result.getResults().isEmpty()) {
            throw new SOAPException("The response has no WS-Security header; expected " + action);
        }
        switch (action) {
        case UsernameToken:
            if (!result.getActionResults().containsKey(WSConstants.UT)) {
                throw new SOAPException("The response carries no UsernameToken");
            }
            break;
        case Signature: {
            Element body = WSSecurityUtil.findBodyElement(doc);
            boolean bodySigned = false;
            for (WSSecurityEngineResult signature : result.getActionResults().getOrDefault(WSConstants.SIGN, List.of())) {
                for (WSDataRef ref : (List<WSDataRef>) signature.get(WSSecurityEngineResult.TAG_DATA_REF_URIS)) {
                    bodySigned |= ref.getProtectedElement() == body;
                }
            }
            if (!bodySigned) {
                throw new SOAPException("The signature of the response does not cover the SOAP body");
            }
            break;
        }
        case Encrypt:
            if (!result.getActionResults().containsKey(WSConstants.ENCR)) {
                throw new SOAPException("The response carries no encrypted key");
            }
            setDocument(response, doc);
            break;
        default:
            throw new UnsupportedOperationException("WS-Security action " + action + " is not supported");
        }
    }

    private static int keyIdentifierType(KeyIdentifier identifier) {
        switch (identifier == null ? KeyIdentifier.IssuerSerial : identifier) {
        case DirectReference:
            return WSConstants.BST_DIRECT_REFERENCE;
        case X509KeyIdentifier:
            return WSConstants.X509_KEY_IDENTIFIER;
        case SKIKeyIdentifier:
            return WSConstants.SKI_KEY_IDENTIFIER;
        case Thumbprint:
            return WSConstants.THUMBPRINT_IDENTIFIER;
        case EmbeddedKeyName:
            return WSConstants.EMBEDDED_KEYNAME;
        default:
            return WSConstants.ISSUER_SERIAL;
        }
    }

    private static String signatureAlgorithm(String keyAlgorithm) {
        switch (keyAlgorithm) {
        case "EC":
            return WSConstants.ECDSA_SHA256;
        case "DSA":
            return SignatureMethod.DSA_SHA256;
        default:
            return WSConstants.RSA_SHA256;
        }
    }

    // ---------------------------------------------------------------- SOAP part <-> DOM

    /** A plain, namespace-aware DOM copy of the SOAP part of a message. */
    private static Document toDocument(SOAPMessage message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(message.getSOAPPart().getContent(), new StreamResult(bytes));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** Replaces the SOAP part of a message by a DOM document. */
    private static void setDocument(SOAPMessage message, Document doc) throws Exception {
        message.getSOAPPart().setContent(new DOMSource(doc));
        message.saveChanges();
    }

    // ---------------------------------------------------------------- keys and passwords

    private static Merlin crypto(KeyStoreConfiguration config) throws Exception {
        if (config == null) {
            throw new IllegalStateException("No key store is configured");
        }
        KeyStore keyStore = config.load();
        Merlin crypto = new Merlin();
        crypto.setKeyStore(keyStore);
        crypto.setTrustStore(keyStore);
        return crypto;
    }

    private static String senderPassword(SenderConfiguration config, LocalUserConfiguration user, int usage) throws Exception {
        String password = user.getPassword();
        if (password == null && config.getPasswordCallbackClass() != null && config.getPasswordCallbackClass().length() > 0) {
            WSPasswordCallback callback = new WSPasswordCallback(user.getName(), usage);
            newCallbackHandler(config.getPasswordCallbackClass()).handle(new Callback[] { callback });
            password = callback.getPassword();
        }
        return password;
    }

    /** Answers WSS4J's password callbacks with the configured callback, then with the local users. */
    private static CallbackHandler receiverCallback(ReceiverConfiguration config) throws Exception {
        CallbackHandler configured = null;
        if (config.getPasswordCallbackClass() != null && config.getPasswordCallbackClass().length() > 0) {
            configured = newCallbackHandler(config.getPasswordCallbackClass());
            if (configured instanceof LocalUsersPasswordCallback) {
                ((LocalUsersPasswordCallback) configured).setReceiverConfiguration(config);
            }
        }
        CallbackHandler first = configured;
        LocalUsersPasswordCallback localUsers = new LocalUsersPasswordCallback();
        localUsers.setReceiverConfiguration(config);
        return callbacks -> {
            if (first != null) {
                first.handle(callbacks);
            }
            for (Callback callback : callbacks) {
                if (callback instanceof WSPasswordCallback && ((WSPasswordCallback) callback).getPassword() == null) {
                    localUsers.handle(new Callback[] { callback });
                }
            }
        };
    }

    private static CallbackHandler newCallbackHandler(String className) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> handlerClass;
        try {
            handlerClass = Class.forName(className, true, loader != null ? loader : WSSecurityHeaders.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            handlerClass = Class.forName(className);
        }
        return (CallbackHandler) handlerClass.getDeclaredConstructor().newInstance();
    }
}
