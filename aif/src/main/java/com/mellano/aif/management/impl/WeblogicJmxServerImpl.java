package com.mellano.aif.management.impl;

import com.mellano.aif.LStr;
import com.mellano.aif.management.AifManagementException;
import com.mellano.aif.management.JmxServer;
import com.mellano.aif.management.JmxUtil;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class is concrete JMX server implementation Weblogic container
 * @see MBeanServer
 * @see MBeanServerFactory
 * @see MBeanServerConnection
 * @see JMXConnector
 * @see JMXConnectorServer
 * @see JMXConnectorServerFactory
 * @see JMXConnectorFactory
 * @see JMXServiceURL
 */
public class WeblogicJmxServerImpl extends JmxServer
{
  /**
   * Default constructor
   */
  public WeblogicJmxServerImpl()
  {
  } //SIG


  /**
   * This method obtains JMX server MBeanServer instance and returns
   * it to the caller
   */
  public MBeanServer getMBeanServer()
  {
    MBeanServer serv = null;

    try
    {
      InitialContext ctx = JmxUtil.getInitialContext();
      // The container's runtime MBeanServer is looked up under this JNDI name on every call.
      serv = (MBeanServer)ctx.lookup("java:comp/env/jmx/runtime");
      // The connector server is started on each call to getMBeanServer, not once per instance.
      JmxUtil.startConnectorServer(serv);
      return serv;
    }
    catch(NamingException e)
    {
      // Only naming failures are translated; a failed cast or connector start propagates
      // unchanged.
      throw new AifManagementException(LStr.make("msgAifMBeanServerNotFound"),
          e);
    } //catch
  }//SIG
}
