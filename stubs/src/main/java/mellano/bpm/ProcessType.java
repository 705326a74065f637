/* Stand-in for the maker's library mellano.bpm (not the real product): written from how AIF calls it. */
package mellano.bpm;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a process, identified by its enum value. The callers only
 * convert stored numbers, so each number maps to one shared instance; a
 * negative number means "not set" and gives null.
 */
public final class ProcessType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<Integer, ProcessType> s_types = new ConcurrentHashMap<>();

    private final int m_value;

    private ProcessType(int value) {
        m_value = value;
    }

    public static ProcessType valueOf(int value) {
        if (value < 0) {
            return null;
        }
        return s_types.computeIfAbsent(value, ProcessType::new);
    }

    private Object readResolve() {
        return valueOf(m_value);
    }

    @Override
    public String toString() {
        return "ProcessType(" + m_value + ")";
    }
}
