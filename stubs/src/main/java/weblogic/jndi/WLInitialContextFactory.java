/* Stand-in for the vendor library weblogic (WebLogic Server; not the real product): written from how AIF calls it. */
package weblogic.jndi;

/**
 * WebLogic's JNDI initial context factory. The server it reaches is the stand-in naming host
 * (stubhost.jndi.NamingHost) started in this JVM at the provider URL.
 */
public class WLInitialContextFactory extends stubhost.jndi.NamingHostContextFactory {
}
