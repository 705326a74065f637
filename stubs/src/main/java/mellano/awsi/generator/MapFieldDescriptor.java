/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * A map field of a type definition (element mapField), with its key and value types.
 */
public class MapFieldDescriptor extends BaseFieldDescriptor {

    private final Class<?> m_keyType;
    private final Class<?> m_valueType;

    MapFieldDescriptor(String fieldName, boolean required, Class<?> keyType, Class<?> valueType) {
        super(fieldName, required);
        m_keyType = keyType;
        m_valueType = valueType;
    }

    public Class<?> getKeyType() {
        return m_keyType;
    }

    public Class<?> getValueType() {
        return m_valueType;
    }
}
