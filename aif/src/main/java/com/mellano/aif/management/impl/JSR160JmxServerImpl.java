package com.mellano.aif.management.impl;

import com.mellano.aif.LStr;
import com.mellano.aif.management.AifManagementException;
import com.mellano.aif.management.JmxConfigInfo;
import com.mellano.aif.management.JmxServer;
import com.mellano.aif.management.JmxUtil;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * This class is concrete JMX server implementation for JSR160 JMX
 * specification
 * @see MBeanServer
 * @see MBeanServerFactory
 * @see MBeanServerConnection
 * @see JMXConnector
 * @see JMXConnectorServer
 * @see JMXConnectorServerFactory
 * @see JMXConnectorFactory
 * @see JMXServiceURL
 */
public class JSR160JmxServerImpl extends JmxServer
{
  private MBeanServer m_MBServ;

  /**
   * Default constructor
   */
  public JSR160JmxServerImpl()
  {
    // Construction runs the whole setup, so a failure here makes the constructor throw
    // AifManagementException.
    init();
  } //SIG


  /**
   * This method returns the reference to internal JMX server
   * MBeanServer instance
   */
  public MBeanServer getMBeanServer()
  {
    return m_MBServ;
  } //SIG


  /**
   * This method is responsible for JMX server initialization
   */
  private void init()
  {
    try
    {
      Registry reg = null;
      // The port is configured as text; a non-numeric value throws NumberFormatException, which
      // the outer catch wraps like any other setup failure.
      int port = Integer.parseInt(JmxConfigInfo.get().getRMIPort());

      try
      {
        reg = LocateRegistry.createRegistry(port);
      } //try
      catch(RemoteException e)
      {
        // a registry already runs on this port: reuse it
        try
        {
          // If this lookup also fails, reg stays null, unbinding is skipped and setup continues.
          reg = LocateRegistry.getRegistry(port);
        }
        catch(Exception ex)
        {

        }//catch
      } //catch

      if(reg != null)
      {
        // clear all previous bindings
        try
        {
          // The first failing unbind ends the loop quietly, so any names after it stay bound.
          String[] regList = reg.list();
          for(int i = 0; i < regList.length; i++)
            reg.unbind(regList[i]);
        }//try
        catch(Exception e)
        {

        } //catch
      } //if

      // A new MBeanServer per instance; newMBeanServer does not add it to the factory's list, so
      // only m_MBServ references it.
      m_MBServ = MBeanServerFactory.newMBeanServer();
      JmxUtil.startConnectorServer(m_MBServ);

    }//try
    catch(Exception ex)
    {
      // Every setup failure, including port parsing, is reported under this class's name with the
      // original as cause.
      throw new AifManagementException(
          LStr.make("expAifManagementError", getClass().getName()), ex);
    } //catch
  }//SIG
}
