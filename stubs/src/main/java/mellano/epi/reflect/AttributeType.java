/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.reflect;

/**
 * Classification of attribute types.
 */
public final class AttributeType {

    private AttributeType() {
    }

    /** True for enumeration classes: subclasses of {@link Enum} and Java enums. */
    public static boolean isEnum(Class<?> cls) {
        return cls != null && (Enum.class.isAssignableFrom(cls) || cls.isEnum());
    }
}
