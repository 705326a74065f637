/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * A collection field of a type definition (element collectionField), with the type of its elements.
 */
public class CollectionFieldDescriptor extends BaseFieldDescriptor {

    private final Class<?> m_elementType;

    CollectionFieldDescriptor(String fieldName, boolean required, Class<?> elementType) {
        super(fieldName, required);
        m_elementType = elementType;
    }

    public Class<?> getElementType() {
        return m_elementType;
    }
}
