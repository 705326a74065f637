/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

/**
 * Implemented by the applier of a data map whose relation map has another intermediate class:
 * copies the key attribute that links the two intermediate objects.
 */
public interface RelationalDataMapHelper {

    /** Sets the key attribute of the relation map's object trg from src. */
    void mapKeyAttribute(Intermediate src, Intermediate trg);
}
