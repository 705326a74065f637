/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

/**
 * Marks an exception after which the failed call must not be tried again.
 */
public interface CoreNonRetriable {
}
