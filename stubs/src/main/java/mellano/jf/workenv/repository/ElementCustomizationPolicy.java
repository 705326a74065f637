/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

/**
 * The customization policy declared for a model element (annotation "customizationPolicy").
 * The names are the same as those of AIF's CustomizationPolicy, which maps them by name.
 */
public enum ElementCustomizationPolicy {
    HIDDEN, READ_ONLY, CAN_WRITE_NO_OVERRIDE, CAN_OVERRIDE, ALWAYS_OVERRIDE;

    /**
     * @return true if a customization level must always give the element its own value.
     */
    public boolean alwaysOverride() {
        return this == ALWAYS_OVERRIDE;
    }

    /**
     * Reads a policy name as written in metadata ("ALWAYS_OVERRIDE", "always_override"; blanks around are ignored).
     *
     * @return the policy, or <code>null</code> for a null or empty text.
     * @throws IllegalArgumentException if the text names no policy.
     */
    public static ElementCustomizationPolicy fromText(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return valueOf(text.trim().toUpperCase(java.util.Locale.ROOT));
    }
}
