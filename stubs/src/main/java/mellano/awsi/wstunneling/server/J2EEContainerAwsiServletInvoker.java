/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import mellano.awsi.wstunneling.TargetConnectionInvoker;

/**
 * Server side of the tunneling: hands a SOAP request that arrived over another transport (e.g.
 * SOAP over JMS) to the web service deployed in the local J2EE container, by posting it to the
 * service's servlet, and returns the servlet's SOAP response (a SOAP fault too).
 * <p>
 * The service URI is the service path within the container (<code>contextPath/serviceName</code>)
 * and is resolved against the container's base URL, read from the system property
 * <code>mellano.awsi.wstunneling.server.url</code> (default <code>http://localhost:8080/</code>).
 * An absolute http(s) URI is used as it is. The attributes are sent as HTTP headers.
 */
public class J2EEContainerAwsiServletInvoker implements TargetConnectionInvoker {

    /** System property holding the base URL of the local container. */
    public static final String BASE_URL_PROPERTY = "mellano.awsi.wstunneling.server.url";

    private static final String s_defaultBaseUrl = "http://localhost:8080/";

    public InputStream invokeRequest(String svcURI, String soapAction, Map<String, String> attributes,
            InputStream soapRequest) throws Exception {
        URL url = serviceUrl(svcURI);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            if (attributes != null) {
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    if (attribute.getKey() != null && attribute.getValue() != null) {
                        connection.setRequestProperty(attribute.getKey(), attribute.getValue());
                    }
                }
            }
            String action = soapAction == null ? "" : soapAction;
            if (!action.startsWith("\"")) {
                action = "\"" + action + "\"";
            }
            connection.setRequestProperty("SOAPAction", action);
            try (OutputStream out = connection.getOutputStream()) {
                copy(soapRequest, out);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                if (status >= 400) {
                    throw new IOException("The service at " + url + " answered HTTP " + status + " "
                            + connection.getResponseMessage());
                }
                return new ByteArrayInputStream(new byte[0]);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream body = in) {
                copy(body, response);
            }
            if (status >= 400 && response.size() == 0) {
                throw new IOException("The service at " + url + " answered HTTP " + status + " "
                        + connection.getResponseMessage());
            }
            return new ByteArrayInputStream(response.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private static URL serviceUrl(String svcURI) throws IOException {
        if (svcURI == null || svcURI.length() == 0) {
            throw new IllegalArgumentException("No service URI");
        }
        String lower = svcURI.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return new URL(svcURI);
        }
        String base = System.getProperty(BASE_URL_PROPERTY, s_defaultBaseUrl);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String path = svcURI;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new URL(new URL(base), path);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
