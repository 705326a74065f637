/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

import java.io.Serializable;

/**
 * One failed validation: the attribute ("this" for the object), the validation expression
 * and what it threw.
 */
public class ValidationErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_atrName;
    private final String m_expr;
    private final Throwable m_error;

    public ValidationErrorInfo(String atrName, String expr, Throwable error) {
        m_atrName = atrName;
        m_expr = expr;
        m_error = error;
    }

    Throwable getError() {
        return m_error;
    }

    @Override
    public String toString() {
        String cause = (m_error == null) ? "" : " (" + m_error + ")";
        return m_atrName + ": " + m_expr + cause;
    }
}
