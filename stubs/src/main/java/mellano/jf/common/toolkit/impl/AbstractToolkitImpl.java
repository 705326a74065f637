/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.toolkit.impl;

import mellano.jf.common.toolkit.IToolkitContext;

/**
 * Base class of toolkit implementations: a toolkit works on a context given at construction.
 */
public abstract class AbstractToolkitImpl {

    private final IToolkitContext m_toolkitContext;

    protected AbstractToolkitImpl(IToolkitContext toolkitContext) {
        m_toolkitContext = toolkitContext;
    }

    /**
     * @return the context this toolkit works on.
     */
    public IToolkitContext getToolkitContext() {
        return m_toolkitContext;
    }
}
