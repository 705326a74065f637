/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list without duplicates: adding an element the list already holds (by equals)
 * leaves the list unchanged.
 */
public class UniqueList<E> extends ArrayList<E> implements ListSet<E> {

    private static final long serialVersionUID = 1L;

    public UniqueList() {
    }

    /** A list of the distinct elements of the collection, in its order. */
    public UniqueList(Collection<? extends E> c) {
        addAll(c);
    }

    @Override
    public boolean add(E e) {
        if (contains(e)) {
            return false;
        }
        return super.add(e);
    }

    @Override
    public void add(int index, E e) {
        if (!contains(e)) {
            super.add(index, e);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            changed |= add(e);
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        int pos = index;
        for (E e : c) {
            if (!contains(e)) {
                super.add(pos++, e);
            }
        }
        return pos != index;
    }

    /** Replaces the element; a value held at another position is refused. */
    @Override
    public E set(int index, E e) {
        int at = indexOf(e);
        if (at >= 0 && at != index) {
            throw new IllegalArgumentException("The list already holds " + e + " at position " + at);
        }
        return super.set(index, e);
    }
}
