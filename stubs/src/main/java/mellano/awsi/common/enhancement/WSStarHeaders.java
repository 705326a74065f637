/* Stand-in for the maker's library mellano.awsi (AWSI web-service runtime; not the real product): written from how AIF calls it. */
package mellano.awsi.common.enhancement;

import javax.xml.soap.SOAPMessage;

import mellano.awsi.common.enhancement.wssecurity.WSSecurityHeaders;

/**
 * The WS-* headers a client proxy adds to its requests and checks on its responses; passed to
 * the proxy's <code>(URL, WSStarHeaders)</code> constructor. It holds the WS-Security part.
 */
public class WSStarHeaders {

    private WSSecurityHeaders m_wsSecurityHeaders;

    public void setWsSecurityHeaders(WSSecurityHeaders wsSecurityHeaders) {
        m_wsSecurityHeaders = wsSecurityHeaders;
    }

    /** Adds the headers to a request about to be sent. */
    public void addHeaders(SOAPMessage request) throws Exception {
        if (m_wsSecurityHeaders != null) {
            m_wsSecurityHeaders.secureRequest(request);
        }
    }

    /** Checks (and, when encrypted, decrypts) a received response. */
    public void checkHeaders(SOAPMessage response) throws Exception {
        if (m_wsSecurityHeaders != null) {
            m_wsSecurityHeaders.verifyResponse(response);
        }
    }
}
