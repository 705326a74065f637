/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

/**
 * The metadata of one model element (a user field / attribute): name, simple type, default and fixed value,
 * occurrences and customization policy.
 */
public interface IElementMetaData {

    /** Value of {@link #getMaxOccurs()} for an element without upper bound ("unbounded"). */
    int UNBOUNDED = -1;

    String getName();

    /** @return the display name, or the name if none is declared. */
    String getDisplayName();

    /** @return the description, or <code>null</code>. */
    String getDescription();

    /** @return the simple type of the element's values. */
    ISimpleType getSimpleType();

    /** @return the default value as written in the metadata (a String), or <code>null</code>. */
    Object getDefaultValue();

    /** @return the fixed value as written in the metadata (a String), or <code>null</code>. */
    Object getFixedValue();

    int getMinOccurs();

    /** @return the maximal number of occurrences, or {@link #UNBOUNDED}. */
    int getMaxOccurs();

    /** @return true if the element may occur more than once. */
    boolean isArray();

    /** @return true if the element must occur at least once. */
    boolean isMandatory();

    /** @return the declared customization policy, or <code>null</code> if none is declared. */
    ElementCustomizationPolicy getCustomizationPolicy();
}
