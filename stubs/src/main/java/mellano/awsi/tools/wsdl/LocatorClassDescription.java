/* Stand-in for the maker's library mellano.awsi.tools.wsdl (not the real product): written from how AIF calls it. */
package mellano.awsi.tools.wsdl;

import java.lang.reflect.Method;

/**
 * The service locator that goes with a web-service proxy: a class with a public no-argument constructor and
 * a public no-argument instance method returning String whose name ends with "Address" (for example
 * getAccountPortAddress()), which gives the default address of the service.
 */
public class LocatorClassDescription extends ClassDescription {

    private final Method m_addressAccessor;

    LocatorClassDescription(Class<?> cls, Method addressAccessor) {
        super(cls);
        m_addressAccessor = addressAccessor;
    }

    /** The method giving the default address of the service. */
    public Method getDefaultAddressAccessor() {
        return m_addressAccessor;
    }
}
