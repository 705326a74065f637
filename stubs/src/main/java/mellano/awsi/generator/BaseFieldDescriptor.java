/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * One field of a type definition (a typeDef element of the descriptor); see {@link WSDescriptor}.
 */
public abstract class BaseFieldDescriptor {

    private final String m_fieldName;
    private final boolean m_required;

    BaseFieldDescriptor(String fieldName, boolean required) {
        m_fieldName = fieldName;
        m_required = required;
    }

    public String getFieldName() {
        return m_fieldName;
    }

    /** True when the field must be present in messages (attribute required="true"). */
    public boolean isRequired() {
        return m_required;
    }
}
