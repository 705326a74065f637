/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

import java.util.Map;

/**
 * The parameters of a message, by name.
 */
public class JoltDefinition {

    private final Map<String, JoltParam> m_params;

    JoltDefinition(Map<String, JoltParam> params) {
        m_params = params;
    }

    /** The parameter with this name, or null if the message has none. */
    public JoltParam getParam(String name) {
        return m_params.get(name);
    }
}
