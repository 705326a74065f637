/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.util;

import java.util.UUID;

/**
 * Generator of unique ids.
 */
public final class IdGen {

    private IdGen() {
    }

    /** A new id, unique across machines and time (a random UUID). */
    public static String uniqueId() {
        return UUID.randomUUID().toString();
    }
}
