/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * A Java type with its own serializer and deserializer factories (element customSerializer).
 */
public class CustomSerDescriptor {

    private final Class<?> m_javaType;
    private final Class<?> m_serializerFactory;
    private final Class<?> m_deserializerFactory;

    CustomSerDescriptor(Class<?> javaType, Class<?> serializerFactory, Class<?> deserializerFactory) {
        m_javaType = javaType;
        m_serializerFactory = serializerFactory;
        m_deserializerFactory = deserializerFactory;
    }

    public Class<?> getJavaType() {
        return m_javaType;
    }

    /** The serializer factory class, or null when none is named. */
    public Class<?> getSerializerFactory() {
        return m_serializerFactory;
    }

    /** The deserializer factory class, or null when none is named. */
    public Class<?> getDeserializerFactory() {
        return m_deserializerFactory;
    }
}
