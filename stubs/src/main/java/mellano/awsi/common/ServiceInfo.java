/* Stand-in for the maker's library mellano.awsi (AWSI web-service runtime; not the real product): written from how AIF calls it. */
package mellano.awsi.common;

import java.util.Map;
import java.util.WeakHashMap;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.namespace.QName;

/**
 * What a client proxy knows about its web service: the service's qualified name (whose
 * namespace is also the namespace of the operations) and its binding style.
 * <p>
 * The AWSI generator writes, next to each proxy class <code>P</code>, a subclass named
 * {@link #serviceInfoClassname serviceInfoClassname}(<code>P</code>) with a public no-argument
 * constructor that passes the service QName and style to {@link #ServiceInfo(QName, ServiceStyle)}.
 * Without such a class the information is read from the <code>&#64;WebService</code> and
 * <code>&#64;SOAPBinding</code> annotations of the proxy or of its service endpoint interface.
 */
public class ServiceInfo {

    /** Binding style of a web service, with the AIF name of the style. */
    public enum ServiceStyle {
        RPC_ENCODED("rpc-encoded"),
        DOCUMENT_LITERAL("document-literal"),
        WRAPPED_DOCUMENT_LITERAL("wrapped-document-literal");

        private final String m_style;

        ServiceStyle(String style) {
            m_style = style;
        }

        /** The style name: rpc-encoded, document-literal or wrapped-document-literal. */
        public String getStyle() {
            return m_style;
        }
    }

    private static final String s_classSuffix = "_ServiceInfo";
    private static final Map<Class<?>, ServiceInfo> s_cache = new WeakHashMap<>();

    private final QName m_serviceQName;
    private final ServiceStyle m_serviceStyle;

    public ServiceInfo(QName serviceQName, ServiceStyle serviceStyle) {
        m_serviceQName = serviceQName;
        m_serviceStyle = serviceStyle == null ? ServiceStyle.WRAPPED_DOCUMENT_LITERAL : serviceStyle;
    }

    public QName getServiceQName() {
        return m_serviceQName;
    }

    public ServiceStyle getServiceStyle() {
        return m_serviceStyle;
    }

    /** Name of the generated service-info class for the given class name. */
    public static String serviceInfoClassname(String className) {
        return className + s_classSuffix;
    }

    /**
     * The service information of a proxy class, or null if neither a generated service-info
     * class nor annotations describe it.
     */
    public static ServiceInfo getServiceInfo(Class<?> proxyClass) {
        if (proxyClass == null) {
            return null;
        }
        synchronized (s_cache) {
            if (s_cache.containsKey(proxyClass)) {
                return s_cache.get(proxyClass);
            }
        }
        ServiceInfo info = loadGenerated(proxyClass, proxyClass.getName());
        Class<?> sei = WSProxy.getSEI(proxyClass);
        if (info == null && sei != proxyClass) {
            info = loadGenerated(proxyClass, sei.getName());
        }
        if (info == null) {
            info = fromAnnotations(proxyClass, sei);
        }
        synchronized (s_cache) {
            s_cache.put(proxyClass, info);
        }
        return info;
    }

    private static ServiceInfo loadGenerated(Class<?> proxyClass, String baseName) {
        ClassLoader loader = proxyClass.getClassLoader();
        try {
            Class<?> infoClass = Class.forName(serviceInfoClassname(baseName), true, loader);
            if (ServiceInfo.class.isAssignableFrom(infoClass)) {
                return (ServiceInfo) infoClass.getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            // no generated class: fall back to the next source
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + serviceInfoClassname(baseName), e);
        }
        return null;
    }

    private static ServiceInfo fromAnnotations(Class<?> proxyClass, Class<?> sei) {
        WebService ws = proxyClass.getAnnotation(WebService.class);
        if (ws == null) {
            ws = sei.getAnnotation(WebService.class);
        }
        if (ws == null) {
            return null;
        }
        String namespace = ws.targetNamespace();
        if (namespace.length() == 0) {
            namespace = namespaceOf(sei);
        }
        String name = ws.serviceName().length() > 0 ? ws.serviceName() : sei.getSimpleName() + "Service";
        SOAPBinding binding = proxyClass.getAnnotation(SOAPBinding.class);
        if (binding == null) {
            binding = sei.getAnnotation(SOAPBinding.class);
        }
        ServiceStyle style = ServiceStyle.WRAPPED_DOCUMENT_LITERAL;
        if (binding != null) {
            if (binding.style() == SOAPBinding.Style.RPC) {
                style = ServiceStyle.RPC_ENCODED;
            } else if (binding.parameterStyle() == SOAPBinding.ParameterStyle.BARE) {
                style = ServiceStyle.DOCUMENT_LITERAL;
            }
        }
        return new ServiceInfo(new QName(namespace, name), style);
    }

    /** The JAX-WS default namespace of a class: its package reversed, as http://a.b.c/. */
    private static String namespaceOf(Class<?> type) {
        Package pkg = type.getPackage();
        if (pkg == null || pkg.getName().length() == 0) {
            return "";
        }
        String[] parts = pkg.getName().split("\\.");
        StringBuilder sb = new StringBuilder("http://");
        for (int i = parts.length - 1; i >= 0; i--) {
            sb.append(parts[i]);
            if (i > 0) {
                sb.append('.');
            }
        }
        return sb.append('/').toString();
    }

    public String toString() {
        return "ServiceInfo[" + m_serviceQName + ", " + m_serviceStyle.getStyle() + "]";
    }
}
