/* Stand-in for the vendor library com.ibm.websphere (WebSphere Application Server; not the real product): written from how AIF calls it. */
package com.ibm.websphere.management;

import javax.management.MBeanServer;

/**
 * Gives the server's MBean server.
 */
public interface MBeanFactory {

    MBeanServer getMBeanServer();
}
