/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling.protocol.wstunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler of the tunneling protocol. It parses tunneling URLs; it opens no
 * connections, since a tunneled request is carried by the TargetConnectionInvoker named by the
 * proxy's connection spec (see mellano.awsi.common.WSProxy).
 */
public class Handler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        throw new IOException("A '" + url.getProtocol() + "' URL is served by the target connection invoker of a "
                + "web service proxy and cannot be opened directly: " + url);
    }

    /** The host part of a tunneling URL names an operation, not a host: never resolve it. */
    protected InetAddress getHostAddress(URL url) {
        return null;
    }
}
