/* Stand-in for the vendor library com.ibm.websphere (WebSphere Application Server; not the real product): written from how AIF calls it. */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;

/**
 * Access to the server's management services. Here the MBean server is the
 * JVM's platform MBean server.
 */
public final class AdminServiceFactory {

    private static final MBeanFactory s_factory = ManagementFactory::getPlatformMBeanServer;

    private AdminServiceFactory() {
    }

    public static MBeanFactory getMBeanFactory() {
        return s_factory;
    }
}
