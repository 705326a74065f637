/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

import java.util.List;
import java.util.Map;

/**
 * A message: the occurrences of each named parameter, plus the definition
 * giving each parameter's type.
 */
public class JoltMessage {

    private final Map<String, List<Object>> m_values;
    private final JoltDefinition m_definition;

    JoltMessage(Map<String, List<Object>> values, Map<String, JoltParam> params) {
        m_values = values;
        m_definition = new JoltDefinition(params);
    }

    public JoltDefinition getDefinition() {
        return m_definition;
    }

    int count(String name) {
        List<Object> occurrences = m_values.get(name);
        return occurrences == null ? 0 : occurrences.size();
    }

    /** The occurrence at index, or null if there is none. */
    Object get(String name, int index) {
        List<Object> occurrences = m_values.get(name);
        if (occurrences == null || index < 0 || index >= occurrences.size()) {
            return null;
        }
        return occurrences.get(index);
    }
}
