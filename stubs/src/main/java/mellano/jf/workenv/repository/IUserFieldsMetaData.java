/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

/**
 * A named, ordered set of user fields (e.g. the "JAXWSInterfaceAttributes" of an artifact type).
 */
public interface IUserFieldsMetaData {

    String getName();

    /** @return the field of that name, or <code>null</code>. */
    IElementMetaData getField(String name);

    /** @return the fields in declaration order (never null). */
    IElementMetaData[] getFields();

    boolean hasField(String name);
}
