/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.session;

import java.io.Serializable;
import java.util.UUID;

/**
 * The id of a session. The pooled session id is the one id shared by all work done through
 * pooled (not user-bound) sessions of this JVM.
 */
public final class EpiSessionId implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final EpiSessionId s_pooled = new EpiSessionId("pooled-" + UUID.randomUUID());

    private final String m_id;

    private EpiSessionId(String id) {
        m_id = id;
    }

    /** The id of the shared pooled session. */
    public static EpiSessionId getPooledSessionId() {
        return s_pooled;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EpiSessionId && ((EpiSessionId) obj).m_id.equals(m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        return m_id;
    }
}
