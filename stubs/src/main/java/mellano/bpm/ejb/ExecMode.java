/* Stand-in for the maker's library mellano.bpm (not the real product): written from how AIF calls it. */
package mellano.bpm.ejb;

import java.io.Serializable;

/**
 * How a process instance is run.
 */
public final class ExecMode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Run in the caller's thread; the call returns when the process ends. */
    public static final ExecMode foregroundCN = new ExecMode("foreground");

    private final String m_name;

    private ExecMode(String name) {
        m_name = name;
    }

    private Object readResolve() {
        return foregroundCN;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
