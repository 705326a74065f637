/* Stand-in for the vendor library com.ibm.websphere (WebSphere Application Server; not the real product): written from how AIF calls it. */
package com.ibm.websphere.naming;

/**
 * WebSphere's JNDI initial context factory. The server it reaches is the stand-in naming host
 * (stubhost.jndi.NamingHost) started in this JVM at the provider URL.
 */
public class WsnInitialContextFactory extends stubhost.jndi.NamingHostContextFactory {
}
