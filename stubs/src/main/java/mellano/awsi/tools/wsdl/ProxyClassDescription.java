/* Stand-in for the maker's library mellano.awsi.tools.wsdl (not the real product): written from how AIF calls it. */
package mellano.awsi.tools.wsdl;

/**
 * A web-service proxy class found by {@link ClassParser}, with the locator that goes with it.
 */
public class ProxyClassDescription {

    private final ClassDescription m_proxy;
    private final LocatorClassDescription m_locator;

    ProxyClassDescription(ClassDescription proxy, LocatorClassDescription locator) {
        m_proxy = proxy;
        m_locator = locator;
    }

    /** The proxy class. */
    public ClassDescription getWsProxyClass() {
        return m_proxy;
    }

    /** The locator of the proxy's service, or null when none was found. */
    public LocatorClassDescription getLocator() {
        return m_locator;
    }

    /** The public methods of the proxy class. */
    public MethodDescription[] getMethods() {
        return m_proxy.getMethods();
    }
}
