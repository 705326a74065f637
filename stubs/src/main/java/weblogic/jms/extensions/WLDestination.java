/* Stand-in for the vendor library weblogic (WebLogic Server; not the real product): written from how AIF calls it. */
package weblogic.jms.extensions;

/**
 * A JMS destination that tells whether it is a queue or a topic.
 */
public interface WLDestination extends javax.jms.Destination {

    boolean isQueue();
}
