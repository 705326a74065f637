/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.xml;

import java.util.Collection;

/**
 * An object that names the properties {@link DatXmlWriter} must not write.
 */
public interface DatTransient {

    /** Names of the properties (as in getXxx: "Xxx") that are not written. */
    Collection<String> getTransientAttributes();
}
