/* Stand-in for the maker's library mellano.core.datapath (not the real product): written from how AIF calls it. */
package mellano.core.datapath;

import mellano.core.CoreSession;

/**
 * Reads and writes the items of one kind of path context (an object a data path is evaluated on).
 */
public abstract class CoreDataPathContextHandler {

    /** Whether this handler handles the given context. */
    public abstract boolean isPathRecognized(CoreSession session, Object pathContext);

    /** Whether the item read from a context may itself be a context for the rest of the path. */
    public abstract boolean isContextSwitchSupported();

    public abstract Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate,
            boolean finalToken);

    public abstract Object writeItem(CoreSession session, Object pathContext, String tokenToEvaluate,
            Object fldValue, int writeFlag, boolean finalToken);

    public abstract Object validatePath(CoreSession session, Object pathContext, String path);
}
