/* Stand-in for the maker's library mellano.jf.workenv.templateengine (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.templateengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mellano.jf.workenv.templateengine.impl.FreemarkerTemplateEngineToolkitFactory;

/**
 * Registry of template engine toolkit factories by provider name. The provider "freemarker"
 * ({@link #DEFAULT_PROVIDER}) is registered from the start and is used for a null or empty provider name.
 * A provider name not registered is taken as the class name of an ITemplateEngineToolkitFactory with a public
 * no-argument constructor, which is then registered under that name.
 */
public final class TemplateEngineToolkitFactoryBuilder {

    public static final String DEFAULT_PROVIDER = "freemarker";

    private static final Map<String, ITemplateEngineToolkitFactory> s_factories = new ConcurrentHashMap<>();

    static {
        s_factories.put(DEFAULT_PROVIDER, new FreemarkerTemplateEngineToolkitFactory());
    }

    private TemplateEngineToolkitFactoryBuilder() {
    }

    /**
     * @return the factory of the default provider.
     */
    public static ITemplateEngineToolkitFactory getFactory() {
        return getFactory(DEFAULT_PROVIDER);
    }

    /**
     * @return the factory registered for <code>provider</code>, or <code>null</code> if there is none and the
     *         name is not the name of a loadable factory class.
     */
    public static ITemplateEngineToolkitFactory getFactory(String provider) {
        String key = provider == null || provider.trim().isEmpty() ? DEFAULT_PROVIDER : provider.trim();
        ITemplateEngineToolkitFactory factory = s_factories.get(key);
        if (factory == null) {
            factory = loadFactory(key);
            if (factory != null) {
                ITemplateEngineToolkitFactory known = s_factories.putIfAbsent(key, factory);
                if (known != null) {
                    factory = known;
                }
            }
        }
        return factory;
    }

    /**
     * Registers (or replaces) the factory of <code>provider</code>; a <code>null</code> factory removes it.
     */
    public static void setFactory(String provider, ITemplateEngineToolkitFactory factory) {
        String key = provider == null || provider.trim().isEmpty() ? DEFAULT_PROVIDER : provider.trim();
        if (factory == null) {
            s_factories.remove(key);
        } else {
            s_factories.put(key, factory);
        }
    }

    private static ITemplateEngineToolkitFactory loadFactory(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TemplateEngineToolkitFactoryBuilder.class.getClassLoader();
        }
        try {
            Class<?> cls = Class.forName(className, true, loader);
            if (!ITemplateEngineToolkitFactory.class.isAssignableFrom(cls)) {
                return null;
            }
            return (ITemplateEngineToolkitFactory) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
