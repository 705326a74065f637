/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mellano.config.CNode;

/**
 * Registry of the application frameworks (back-end providers), one instance per key, so instances
 * can be compared with ==. UNKNOWN and CRM are built in; others are added from the configuration
 * node ExternalProviders: each child AppFramework gives its Key and optionally an int Value.
 */
public final class AppFramework implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Child nodes of ExternalProviders that describe a framework. */
    private static final String NODE_APP_FRAMEWORK = "AppFramework";
    private static final String NODE_KEY = "Key";
    private static final String NODE_VALUE = "Value";

    private static final Map<String, AppFramework> s_byKey = new LinkedHashMap<String, AppFramework>();

    public static final AppFramework UNKNOWN = register("UNKNOWN", 0);
    public static final AppFramework CRM = register("CRM", 1);

    private final String m_key;
    private final int m_value;

    private AppFramework(String key, int value) {
        m_key = key;
        m_value = value;
    }

    /** The framework registered under the key (surrounding blanks ignored). */
    public static AppFramework valueOfKey(String key) {
        String k = (key == null) ? null : key.trim();
        synchronized (s_byKey) {
            AppFramework fw = s_byKey.get(k);
            if (fw == null) {
                throw new NoSuchElementException("Unknown application framework: " + key);
            }
            return fw;
        }
    }

    /**
     * Registers every framework listed under the given ExternalProviders node. Keys that are
     * already known keep their instance.
     */
    public static void addFrameworks(CNode externalProviders) {
        if (externalProviders == null) {
            return;
        }
        List<?> children;
        try {
            children = externalProviders.getChildren();
        } catch (Exception e) {
            return;
        }
        if (children == null) {
            return;
        }
        for (Object o : children) {
            CNode child = (CNode) o;
            if (!NODE_APP_FRAMEWORK.equals(child.getName())) {
                continue;
            }
            String key;
            try {
                key = child.getString(NODE_KEY, null);
            } catch (Exception e) {
                continue;
            }
            if (key == null || key.trim().length() == 0) {
                continue;
            }
            int value = -1;
            try {
                value = child.getInt(NODE_VALUE, -1);
            } catch (Exception e) {
                // not a number: a value is given below
            }
            register(key.trim(), value);
        }
    }

    private static AppFramework register(String key, int value) {
        synchronized (s_byKey) {
            AppFramework fw = s_byKey.get(key);
            if (fw != null) {
                return fw;
            }
            if (value < 0 || isValueUsed(value)) {
                value = 0;
                while (isValueUsed(value)) {
                    value++;
                }
            }
            fw = new AppFramework(key, value);
            s_byKey.put(key, fw);
            return fw;
        }
    }

    private static boolean isValueUsed(int value) {
        for (AppFramework fw : s_byKey.values()) {
            if (fw.m_value == value) {
                return true;
            }
        }
        return false;
    }

    public String getKey() {
        return m_key;
    }

    /** A number unique among the registered frameworks. */
    public int getValue() {
        return m_value;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof AppFramework) && ((AppFramework) o).m_key.equals(m_key);
    }

    @Override
    public int hashCode() {
        return m_key.hashCode();
    }

    @Override
    public String toString() {
        return m_key;
    }

    /** Keeps one instance per key when deserialized. */
    private Object readResolve() {
        return register(m_key, m_value);
    }
}
