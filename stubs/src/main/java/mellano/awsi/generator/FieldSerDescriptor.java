/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * A Java class serialized through its fields rather than its bean properties (element fieldSerializer).
 */
public class FieldSerDescriptor {

    private final Class<?> m_javaClass;

    FieldSerDescriptor(Class<?> javaClass) {
        m_javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return m_javaClass;
    }
}
