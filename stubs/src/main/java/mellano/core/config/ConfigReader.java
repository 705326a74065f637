/* Stand-in for the maker's library mellano.core.config (not the real product): written from how AIF calls it. */
package mellano.core.config;

import com.mellano.config.CNode;

/**
 * Reads (and re-reads, when it changes) a configuration node.
 */
public interface ConfigReader {

    void read(CNode node);
}
