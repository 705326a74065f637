/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * An array field of a type definition (element arrayField), with the type of its elements.
 */
public class ArrayFieldDescriptor extends BaseFieldDescriptor {

    private final Class<?> m_elementType;

    ArrayFieldDescriptor(String fieldName, boolean required, Class<?> elementType) {
        super(fieldName, required);
        m_elementType = elementType;
    }

    public Class<?> getElementType() {
        return m_elementType;
    }
}
