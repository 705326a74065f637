/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

/**
 * The methods generated for a data map (the class ApplierClsFor_&lt;map&gt;). Each value map has
 * one method index per direction; {@link DataMap} calls {@link #apply} with these indexes.
 */
public interface ValueMapApplier {

    /**
     * Runs the generated method with that index.
     *
     * @param vmIndex method index of a value map, validation or default value method
     * @param src the source object (an array for the methods of an iterative map)
     * @param trg the target object, null for methods that return their result
     * @return the result of methods that return one (primary key, class), else null
     */
    Object apply(int vmIndex, Object src, Object trg) throws Exception;

    /** How many objects one page holds when a list is mapped in that direction; 0: no paging. */
    int getPageSize(Direction dir) throws Exception;

    /** The (0-based) page to map when a list is mapped in that direction. */
    int getPageNumber(Direction dir) throws Exception;

    /** Whether a source object of a list mapped in that direction takes part in the mapping. */
    boolean isPageConditionMet(Object obj, Direction dir) throws Exception;
}
