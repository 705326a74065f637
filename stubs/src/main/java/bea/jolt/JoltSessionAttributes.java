/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings of a session, such as APPADDRESS, IDLETIMEOUT and RECVTIMEOUT.
 */
public class JoltSessionAttributes {

    private final Map<String, Object> m_values = new HashMap<>();

    public JoltSessionAttributes() {
    }

    public void setString(String name, String value) {
        m_values.put(name, value);
    }

    public void setInt(String name, int value) {
        m_values.put(name, Integer.valueOf(value));
    }

    Object get(String name) {
        return m_values.get(name);
    }
}
