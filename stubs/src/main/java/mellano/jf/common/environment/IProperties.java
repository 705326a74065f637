/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.environment;

import java.util.Set;

/**
 * A set of string properties handed to toolkit factories (e.g. "mellano.jf.generation.configFiles").
 * toString() lists the properties as key=value pairs.
 */
public interface IProperties {

    void setProperty(String key, String value);

    /**
     * @return the value of the property, or <code>null</code> if it is not set.
     */
    String getProperty(String key);

    /**
     * @return the value of the property, or <code>defaultValue</code> if it is not set.
     */
    String getProperty(String key, String defaultValue);

    /**
     * @return the names of the properties set, in the order they were first set.
     */
    Set<String> getPropertyNames();
}
