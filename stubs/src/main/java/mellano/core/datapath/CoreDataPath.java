/* Stand-in for the maker's library mellano.core.datapath (not the real product): written from how AIF calls it. */
package mellano.core.datapath;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of data path context handlers.
 */
public final class CoreDataPath {

    private static final List<CoreDataPathContextHandler> s_handlers =
            new CopyOnWriteArrayList<CoreDataPathContextHandler>();

    private CoreDataPath() {
    }

    /** Registers a handler; a handler of a class already registered replaces the earlier one. */
    public static synchronized void addDataPathContextHandler(CoreDataPathContextHandler handler) {
        if (handler == null) {
            return;
        }
        for (CoreDataPathContextHandler h : s_handlers) {
            if (h.getClass() == handler.getClass()) {
                s_handlers.remove(h);
            }
        }
        s_handlers.add(handler);
    }
}
