/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling;

import java.net.MalformedURLException;
import java.net.URL;

import mellano.awsi.wstunneling.protocol.wstunnel.Handler;

/**
 * Makes the JVM accept URLs of the tunneling protocol, e.g.
 * <code>wstunnel://JmsService@SoapInvoke.execute/awsi/MyService?svcsuffix=x</code>. Such URLs
 * are the endpoints of client proxies whose requests are carried by a
 * {@link TargetConnectionInvoker} instead of HTTP (see {@link TargetConnectionSpec}).
 * <p>
 * The handler is installed as the JVM's URL stream handler factory; when another factory is
 * already installed, the handler package is added to the <code>java.protocol.handler.pkgs</code>
 * system property instead.
 */
public final class InstallProtocol {

    private static final String s_protocolName = "wstunnel";
    private static final String s_handlerPackages = "mellano.awsi.wstunneling.protocol";

    private InstallProtocol() {
    }

    /** The name of the tunneling protocol (the URL scheme). */
    public static String getProtocolName() {
        return s_protocolName;
    }

    /**
     * Installs the protocol handler, once; further calls do nothing.
     *
     * @throws IllegalStateException if the JVM still rejects tunneling URLs afterwards
     */
    public static synchronized void install() {
        if (isInstalled()) {
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> s_protocolName.equalsIgnoreCase(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            String pkgs = System.getProperty("java.protocol.handler.pkgs");
            if (pkgs == null || pkgs.length() == 0) {
                pkgs = s_handlerPackages;
            } else if (!("|" + pkgs + "|").contains("|" + s_handlerPackages + "|")) {
                pkgs = pkgs + "|" + s_handlerPackages;
            }
            System.setProperty("java.protocol.handler.pkgs", pkgs);
        }
        if (!isInstalled()) {
            throw new IllegalStateException("The URL protocol '" + s_protocolName + "' could not be installed");
        }
    }

    private static boolean isInstalled() {
        try {
            new URL(s_protocolName + "://probe/");
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
