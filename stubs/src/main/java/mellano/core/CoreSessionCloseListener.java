/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

/**
 * Told when a session it is registered with is closed.
 */
public interface CoreSessionCloseListener {

    void sessionClosed(CoreSession session);
}
