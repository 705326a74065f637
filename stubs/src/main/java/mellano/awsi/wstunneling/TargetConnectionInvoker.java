/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling;

import java.io.InputStream;
import java.util.Map;

/**
 * Carries one SOAP request to a web service over some transport other than HTTP and returns the
 * SOAP response.
 */
public interface TargetConnectionInvoker {

    /**
     * Sends a SOAP request.
     *
     * @param reqURI the address of the service without the protocol part, e.g.
     *        <code>service@operation/path?query</code> for a tunneling URL, or the service path
     *        within a container
     * @param soapAction the SOAP action (may be empty)
     * @param attributes transport attributes (e.g. <code>Content-Type</code>), may be empty
     * @param soapRequest the SOAP envelope
     * @return the SOAP response envelope, or null for a one-way request
     */
    InputStream invokeRequest(String reqURI, String soapAction, Map<String, String> attributes,
            InputStream soapRequest) throws Exception;
}
