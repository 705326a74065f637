/* Stand-in for the vendor library weblogic (WebLogic Server; not the real product): written from how AIF calls it. */
package weblogic.jms.common;

import weblogic.jms.extensions.WLDestination;

/**
 * A named JMS destination that is either a queue or a topic.
 */
public class DestinationImpl implements Destination, WLDestination {

    private final String m_name;
    private final boolean m_queue;

    public DestinationImpl(String name, boolean queue) {
        m_name = name;
        m_queue = queue;
    }

    @Override
    public boolean isQueue() {
        return m_queue;
    }

    @Override
    public String toString() {
        return (m_queue ? "queue:" : "topic:") + m_name;
    }
}
