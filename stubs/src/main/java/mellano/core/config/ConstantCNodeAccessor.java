/* Stand-in for the maker's library mellano.core.config (not the real product): written from how AIF calls it. */
package mellano.core.config;

import com.mellano.config.CNode;

/**
 * Always gives the same node.
 */
public class ConstantCNodeAccessor implements CNodeAccessor {

    private final CNode m_node;

    public ConstantCNodeAccessor(CNode node) {
        m_node = node;
    }

    @Override
    public CNode getNode() {
        return m_node;
    }
}
