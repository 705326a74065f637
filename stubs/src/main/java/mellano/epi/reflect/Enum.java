/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.reflect;

import java.io.Serializable;

/**
 * Base of the enumeration classes: a fixed set of named instances of the subclass, compared with ==.
 * Subclasses provide static valueOf(String) and resolve deserialized copies to their constants.
 */
public abstract class Enum implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_name;

    protected Enum(String name) {
        m_name = name;
    }

    /** The name of the constant. */
    @Override
    public String toString() {
        return m_name;
    }
}
