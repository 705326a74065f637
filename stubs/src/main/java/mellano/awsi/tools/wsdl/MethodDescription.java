/* Stand-in for the maker's library mellano.awsi.tools.wsdl (not the real product): written from how AIF calls it. */
package mellano.awsi.tools.wsdl;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import javax.jws.WebParam;

/**
 * A public method of a described class, with the names of its arguments.
 */
public class MethodDescription {

    /** One argument of the method. */
    public static class Argument {

        private final String m_name;

        Argument(String name) {
            m_name = name;
        }

        /**
         * The argument's name: the name of its {@code @WebParam} (on the method, or on the same method of an
         * interface of its class), else the name compiled into the class (javac -parameters), else argN.
         */
        public String getName() {
            return m_name;
        }
    }

    private final Method m_method;
    private final Argument[] m_arguments;

    MethodDescription(Method method) {
        m_method = method;
        Parameter[] params = method.getParameters();
        m_arguments = new Argument[params.length];
        for (int i = 0; i < params.length; i++) {
            String name = webParamName(method, i);
            m_arguments[i] = new Argument(name != null ? name : params[i].getName());
        }
    }

    private static String webParamName(Method method, int index) {
        String name = webParamName(method.getParameters()[index]);
        if (name != null) {
            return name;
        }
        for (Class<?> itf : method.getDeclaringClass().getInterfaces()) {
            try {
                name = webParamName(itf.getMethod(method.getName(), method.getParameterTypes()).getParameters()[index]);
                if (name != null) {
                    return name;
                }
            } catch (NoSuchMethodException e) {
                // not a method of this interface
            }
        }
        return null;
    }

    private static String webParamName(Parameter p) {
        WebParam wp = p.getAnnotation(WebParam.class);
        return wp == null || wp.name().isEmpty() ? null : wp.name();
    }

    public Method getMethod() {
        return m_method;
    }

    public Argument[] getArguments() {
        return m_arguments.clone();
    }
}
