/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.util;

import java.util.List;

/**
 * A list with set semantics: it holds each element at most once and keeps the insertion order.
 */
public interface ListSet<E> extends List<E> {
}
