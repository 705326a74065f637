/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * A plain field of a type definition (element field), with its declared type.
 */
public class FieldDescriptor extends BaseFieldDescriptor {

    private final Class<?> m_fieldType;

    FieldDescriptor(String fieldName, boolean required, Class<?> fieldType) {
        super(fieldName, required);
        m_fieldType = fieldType;
    }

    public Class<?> getFieldType() {
        return m_fieldType;
    }
}
