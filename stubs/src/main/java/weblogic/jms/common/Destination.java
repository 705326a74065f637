/* Stand-in for the vendor library weblogic (WebLogic Server; not the real product): written from how AIF calls it. */
package weblogic.jms.common;

/**
 * The server's own JMS destination type.
 */
public interface Destination extends javax.jms.Destination {
}
