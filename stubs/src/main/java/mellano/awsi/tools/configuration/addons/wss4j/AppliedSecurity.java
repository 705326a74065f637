/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

/**
 * The WS-Security action applied to a message, named as WSS4J names its actions
 * (AIF passes <code>WebServicesSecCommonConfig.ActionType.toWss4j()</code> to valueOf).
 */
public enum AppliedSecurity {
    /** No WS-Security header. */
    NoSecurity,
    /** A wsse:UsernameToken carrying the user name and password. */
    UsernameToken,
    /** An XML signature of the SOAP body. */
    Signature,
    /** XML encryption of the SOAP body (or of the configured parts). */
    Encrypt
}
