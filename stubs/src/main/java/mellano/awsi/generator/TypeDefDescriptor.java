/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * A type definition (element typeDef): a class and the descriptions of some of its fields.
 */
public class TypeDefDescriptor {

    private final Class<?> m_cls;
    private final BaseFieldDescriptor[] m_fields;

    TypeDefDescriptor(Class<?> cls, BaseFieldDescriptor[] fields) {
        m_cls = cls;
        m_fields = fields;
    }

    public Class<?> getCls() {
        return m_cls;
    }

    public BaseFieldDescriptor[] getFieldDescriptors() {
        return m_fields.clone();
    }
}
