/* Stand-in for the maker's library mellano.bpm (not the real product): written from how AIF calls it. */
package mellano.bpm.ejb;

import java.io.Serializable;
import java.util.Map;

/**
 * Input for creating a root process instance: the execution mode and the
 * process's input parameters by name. The getters are for the process manager
 * that receives it.
 */
public class RootCreateInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExecMode m_execMode;
    private Map m_inParams;

    public RootCreateInput() {
    }

    public void setExecMode(ExecMode execMode) {
        m_execMode = execMode;
    }

    public ExecMode getExecMode() {
        return m_execMode;
    }

    public void setInParams(Map inParams) {
        m_inParams = inParams;
    }

    public Map getInParams() {
        return m_inParams;
    }
}
