/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.environment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives access to the environment toolkit factory:
 * <code>EnvironmentToolkitFactoryBuilder.getFactory().createToolkit().createProperties()</code>.
 */
public final class EnvironmentToolkitFactoryBuilder {

    private static final IEnvironmentToolkitFactory s_factory = new Factory();

    private EnvironmentToolkitFactoryBuilder() {
    }

    public static IEnvironmentToolkitFactory getFactory() {
        return s_factory;
    }

    private static final class Factory implements IEnvironmentToolkitFactory {
        @Override
        public IEnvironmentToolkit createToolkit() {
            return new Toolkit();
        }
    }

    private static final class Toolkit implements IEnvironmentToolkit {
        @Override
        public IProperties createProperties() {
            return new Properties();
        }
    }

    /** Property set keeping the order in which the properties were first set. */
    private static final class Properties implements IProperties {
        private final Map<String, String> m_values = new LinkedHashMap<>();

        @Override
        public synchronized void setProperty(String key, String value) {
            if (key == null) {
                throw new IllegalArgumentException("property key is null");
            }
            if (value == null) {
                m_values.remove(key);
            } else {
                m_values.put(key, value);
            }
        }

        @Override
        public synchronized String getProperty(String key) {
            return m_values.get(key);
        }

        @Override
        public synchronized String getProperty(String key, String defaultValue) {
            String value = m_values.get(key);
            return value != null ? value : defaultValue;
        }

        @Override
        public synchronized Set<String> getPropertyNames() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(m_values.keySet()));
        }

        @Override
        public synchronized String toString() {
            return m_values.toString();
        }
    }
}
