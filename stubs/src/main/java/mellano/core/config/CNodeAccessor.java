/* Stand-in for the maker's library mellano.core.config (not the real product): written from how AIF calls it. */
package mellano.core.config;

import com.mellano.config.CNode;

/**
 * Gives the current configuration node of a component.
 */
public interface CNodeAccessor {

    CNode getNode();
}
