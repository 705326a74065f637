/* Stand-in for the maker's library mellano.core.config (not the real product): written from how AIF calls it. */
package mellano.core.config;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;

/**
 * Hands a configuration node to a reader, now and again whenever the configuration changes.
 * checkRefresh() looks at most once per interval whether the configuration file changed
 * (ConfigManager.isUpToDate); if so it reloads the tree, finds the node at the same place in
 * the new tree and calls the reader with it. A different node given by the accessor is read too.
 */
public class ConfigRefresher {

    /** Interval used when none is given, in milliseconds. */
    public static final long DEFAULT_CHECK_INTERVAL = 30000L;

    private final CNodeAccessor m_accessor;
    private final ConfigReader m_reader;
    private final long m_interval;
    private CNode m_node;
    private long m_lastCheck;

    public ConfigRefresher(CNodeAccessor accessor, ConfigReader reader) {
        this(accessor, reader, DEFAULT_CHECK_INTERVAL);
    }

    /** Reads the accessor's node at once; checkInterval is in milliseconds (0: check on every call). */
    public ConfigRefresher(CNodeAccessor accessor, ConfigReader reader, long checkInterval) {
        m_accessor = accessor;
        m_reader = reader;
        m_interval = checkInterval;
        m_lastCheck = System.currentTimeMillis();
        m_node = accessor.getNode();
        if (m_node != null) {
            reader.read(m_node);
        }
    }

    /**
     * Calls the reader again if the configuration changed since it last read it. The reader is
     * called outside this object's lock, so a reader may itself cause checkRefresh() calls.
     */
    public void checkRefresh() {
        CNode changed = findChange();
        if (changed != null) {
            m_reader.read(changed);
        }
    }

    /** The node to read if the configuration changed (and remembers it as read), else null. */
    private synchronized CNode findChange() {
        long now = System.currentTimeMillis();
        if (now - m_lastCheck < m_interval) {
            return null;
        }
        m_lastCheck = now;

        CNode node = m_accessor.getNode();
        if (node == null) {
            return null;
        }
        ConfigManager manager = node.getConfigManager();
        if (manager != null) {
            try {
                if (manager.getXmlToResource() != null && !manager.isUpToDate()) {
                    manager.reloadTree();
                }
                node = current(manager, node);
            } catch (Exception e) {
                System.err.println("Configuration refresh failed: " + e);
                return null;
            }
        }
        if (node == null || node == m_node) {
            return null;
        }
        m_node = node;
        return node;
    }

    /** The node at the same place in the manager's present tree (the node itself if it is in that tree). */
    private static CNode current(ConfigManager manager, CNode node) throws Exception {
        CNode root = manager.getRoot();
        CNode top = node;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        if (root == null || root == top) {
            return node;
        }
        return root.getNode(node.getUniquePath());
    }
}
