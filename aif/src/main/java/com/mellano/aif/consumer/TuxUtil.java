/*
 * Opens a Tuxedo service connection for a named resource so callers can run services by name and
 * then close it. Both constructors require the resource's Tuxedo description; one connects with
 * its stored URL and credentials, the other with values the caller supplies.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.BindingType;

import java.util.HashMap;
import java.util.Map;

public class TuxUtil
{

   private String m_ResourceName;

   private ResourceDesc m_ResourceDesc;

   private TuxedoServiceConnection m_TuxConnection;

   private CoreSession m_Session;

   public TuxUtil(CoreSession session, String resourceName)
   {
      m_ResourceName = resourceName;
      m_Session = session;
      m_ResourceDesc = ConsumerUtil.getResourceDesc(
            m_ResourceName,
            BindingType.TUXEDO);
      // A missing description stops construction before any connection is made.
      if (m_ResourceDesc == null)
         // Invalid connection parameters
         throw new CoreRuntimeException(LStr.make("expConfigConnRequired",
               m_ResourceName));

      m_TuxConnection = new TuxedoServiceConnection(resourceName);
      m_TuxConnection.createTuxedoConnection(
            session,
            m_ResourceDesc.getProviderUrl(),
            m_ResourceDesc.getUserName(),
            m_ResourceDesc.getPassword());
   }

   public TuxUtil(CoreSession session, String resourceName, String url,
         String user, String password)
   {
      m_ResourceName = resourceName;
      m_Session = session;
      m_ResourceDesc = ConsumerUtil.getResourceDesc(
            m_ResourceName,
            BindingType.TUXEDO);
      // The description must still exist here, though only the caller's URL and credentials reach
      // the connection.
      if (m_ResourceDesc == null)
         // Invalid connection parameters
         throw new CoreRuntimeException(LStr.make("expConfigConnRequired",
               m_ResourceName));

      m_TuxConnection = new TuxedoServiceConnection(resourceName);
      m_TuxConnection.createTuxedoConnection(session, url, user, password);
   }

   public void execute(String serviceName, Map inputs, Map outputs)
   {
      // Each call reuses the session given at construction and passes a fresh empty map plus the
      // flag true.
      m_TuxConnection.executeService(
            m_Session,
            serviceName,
            new HashMap(),
            inputs,
            outputs,
            true);
   }

   public void close()
   {
      m_TuxConnection.close();
   }

}
