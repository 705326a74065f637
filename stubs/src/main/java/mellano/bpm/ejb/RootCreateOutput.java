/* Stand-in for the maker's library mellano.bpm (not the real product): written from how AIF calls it. */
package mellano.bpm.ejb;

import java.io.Serializable;
import java.util.Map;

/**
 * Output of creating a root process instance: the process's output
 * parameters by name, set by the process manager that ran it.
 */
public class RootCreateOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map m_outParams;

    public RootCreateOutput() {
    }

    public void setOutParams(Map outParams) {
        m_outParams = outParams;
    }

    public Map getOutParams() {
        return m_outParams;
    }
}
