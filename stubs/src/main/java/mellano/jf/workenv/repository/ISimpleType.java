/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

/**
 * The simple type of a model element: its basic type and, if restricted, its valid values.
 */
public interface ISimpleType {

    BasicType getBasicType();

    /**
     * @return the valid values, or <code>null</code> if the type is not restricted.
     */
    Object[] getValidValues();
}
