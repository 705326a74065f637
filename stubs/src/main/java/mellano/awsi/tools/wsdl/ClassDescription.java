/* Stand-in for the maker's library mellano.awsi.tools.wsdl (not the real product): written from how AIF calls it. */
package mellano.awsi.tools.wsdl;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A class and its public methods (its own and the inherited ones), in the order of their signatures.
 */
public class ClassDescription {

    private final Class<?> m_cls;
    private final MethodDescription[] m_methods;

    ClassDescription(Class<?> cls) {
        m_cls = cls;
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
        m_methods = new MethodDescription[methods.length];
        for (int i = 0; i < methods.length; i++) {
            m_methods[i] = new MethodDescription(methods[i]);
        }
    }

    public Class<?> getDescribedClass() {
        return m_cls;
    }

    public MethodDescription[] getMethods() {
        return m_methods.clone();
    }
}
