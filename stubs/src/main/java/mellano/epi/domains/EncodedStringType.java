/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.domains;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A domain of coded values. A subclass declares its values as nested subclasses of
 * {@link EncodedString} and a default instance named {@code def}; each value registers itself
 * with its type when it is created, so that {@code Type.def.findByCode(code)} finds it.
 */
public abstract class EncodedStringType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, EncodedString> m_byCode = new ConcurrentHashMap<String, EncodedString>();

    /** The value with that code, or null. */
    public EncodedString findByCode(String code) {
        return code == null ? null : m_byCode.get(code);
    }

    /**
     * One coded value of a domain.
     */
    public static class EncodedString implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String m_code;

        /** Creates the value and registers it with its type. */
        protected EncodedString(EncodedStringType type, String code) {
            m_code = code;
            type.m_byCode.put(code, this);
        }

        public String getCode() {
            return m_code;
        }

        @Override
        public String toString() {
            return m_code;
        }
    }
}
