/*
 * Subclasses supply the MBeanServer; the shared methods build the key part of each AIF object
 * name, and JmxInitializer adds the domain in front of it.
 */
package com.mellano.aif.management;

import javax.management.MBeanServer;

/**
 * Provides the MBean server and builds the AIF MBean object names.
 */
abstract public class JmxServer {

    public abstract MBeanServer getMBeanServer();

    public String createOperationObjName(String interfaceName, String operationName) {
        // Example: ("Orders", "submit") gives
        // name=AIF,type=OperationStatistics,interface=Orders,operation=submit.
        String objName = "name=AIF,type=OperationStatistics,interface=" + interfaceName + ",operation=" + operationName;
        return objName;
    } 
    
    public String createResourceObjName(String resourceName, String connectionName) {
        String objName = "name=AIF,type=ResourceStatistics,resource=" + resourceName + ",connection=" + connectionName;
        return objName;
    } 
    
    public String createSystemObjName() {
        String objName = "name=AIF,type=SystemStatistics";
        return objName;
    }
}
