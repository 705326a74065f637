package com.mellano.aif.management.impl;

import com.mellano.aif.management.JmxServer;
import com.mellano.aif.management.JmxUtil;
import com.ibm.websphere.management.AdminServiceFactory;

import javax.management.MBeanServer;

/**
 * This class is concrete JMX server implementation for Websphere container.
 * @see MBeanServer
 * @see MBeanServerFactory
 * @see MBeanServerConnection
 * @see JMXConnector
 * @see JMXConnectorServer
 * @see JMXConnectorServerFactory
 * @see JMXConnectorFactory
 * @see JMXServiceURL
 */
public class WebsphereJmxServerImpl extends JmxServer
{
  /**
   * Default constructor
   */
  public WebsphereJmxServerImpl()
  {
  } //SIG


  /**
   * This method obtains JMX server MBeanServer instance and returns
   * it to the caller
   */
  public MBeanServer getMBeanServer()
  {
    // The container owns this server; as with the other containers, the connector is started again
    // on each call.
    MBeanServer mbs = AdminServiceFactory.getMBeanFactory().getMBeanServer();
    JmxUtil.startConnectorServer(mbs);
    return mbs;
  }//SIG
}
