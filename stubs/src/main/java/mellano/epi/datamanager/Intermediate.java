/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

/**
 * An intermediate (transport side) object of a data map.
 */
public interface Intermediate {
}
