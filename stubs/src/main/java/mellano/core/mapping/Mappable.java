/* Stand-in for the maker's library mellano.core.mapping (not the real product): written from how AIF calls it. */
package mellano.core.mapping;

import java.util.Map;

/**
 * An object that can be filled from, and turned into, a map of its fields.
 */
public interface Mappable {

    void fromMap(Map map);

    Map toMap();
}
