/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

/**
 * How a wsse:SecurityTokenReference points to the X.509 certificate of a signature or
 * encryption key (the WSS4J key identifier types).
 */
public enum KeyIdentifier {
    /** ds:X509Data/ds:X509IssuerSerial: issuer name and serial number of the certificate. */
    IssuerSerial,
    /** wsse:Reference to a wsse:BinarySecurityToken carrying the certificate. */
    DirectReference,
    /** wsse:KeyIdentifier holding the whole certificate. */
    X509KeyIdentifier,
    /** wsse:KeyIdentifier holding the subject key identifier of the certificate. */
    SKIKeyIdentifier,
    /** wsse:KeyIdentifier holding the SHA-1 thumbprint of the certificate. */
    Thumbprint,
    /** ds:KeyName of a shared secret key; not supported by AIF. */
    EmbeddedKeyName
}
