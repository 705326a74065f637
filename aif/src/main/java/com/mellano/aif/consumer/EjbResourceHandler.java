package com.mellano.aif.consumer;

import mellano.core.CoreSession;
import mellano.core.util.ConvertType;

import com.mellano.aif.consumer.session.AifExternalUserCoreSession;
import com.mellano.aif.consumer.session.AifSecureCoreSession;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.EjbBinding;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.VersioningHelper;

import java.util.Map;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class EjbResourceHandler extends ResourceHandler
{
  public void executeOperation(CoreSession coreSess, ConnectionBase conn,Operation oper,
      Binding binding,Map inputs,Map results, OperationInfo operInfo, Conversation conv,
      OperPerfTimerData perfData) throws Exception 
  {
    LoginContext[] loginCtx = new LoginContext[1];
    
    try
    {
      Object remoteEjbObj = null;
      Object [] params    = null;
      Object result       = null;

      EjbBinding ejbBinding = (EjbBinding)binding;
      EjbService ejbService = (EjbService)ejbBinding.getService();
      EjbServiceConnection ejbConn = (EjbServiceConnection)conn;
      
      // Determine the parameters class types for the method call
      Class[] paramTypes = new Class[oper.getInputParameters().length];
      
      // Set the parameter list for the EJB call
      params = getParams(inputs, ejbBinding, oper, paramTypes);
      
      // Set the method name to call into the EJB
      String methodName = ejbBinding.getMethodName();

      // Check if this is a conversational call with an operation state 
      if (conv != null)
      {
        if (conv.initialized())
        {
          if (conv.getState() instanceof Handle)
            remoteEjbObj = ((Handle)conv.getState()).getEJBObject();
          else
            remoteEjbObj = conv.getState();
        }
      }
     
      // Perform the authentication
      long startTime = System.currentTimeMillis();
      Subject subject = authenticate(coreSess, loginCtx, ejbConn);
      long execTime = System.currentTimeMillis() - startTime;
      perfData.setLoginCtxTime(execTime);
     
      startTime = System.currentTimeMillis();
      // if no remote instance exists Creating EJBHome Object
      if (remoteEjbObj == null)
      {
        Object ejbHomeObject =
          ejbConn.getEjbHomeObject(coreSess, subject,
            ejbService.getJndiHomeLookupName(),
            ejbService.getHomeClassName(), ejbService.getRemoteClassName(), 
                                   false, oper);
    
        // Creating an object of the remote EJB
        // Note: If a client is using <operation>_begin, then, if the
        // create method on the EJBHome object takes parms, this
        // needs to be passed in correctly.
        remoteEjbObj = getEjbObject(coreSess, subject, oper.isBeginConversation(),
          ejbService.isLocal(), ejbConn,
          ejbHomeObject, ejbService.getRemoteClassName(),
          methodName, params, paramTypes, oper);
      }
      execTime = System.currentTimeMillis() - startTime;
      perfData.setEjbHomeTime(execTime);
      startTime = System.currentTimeMillis();
      // If this is a begin, set up the
      // operation data for this connection
      if (conv != null)
      {
        if (conv.initialized() == false)
        {
          if (remoteEjbObj instanceof EJBObject)
            conv.setState(((EJBObject)remoteEjbObj).getHandle());
          else
            conv.setState(remoteEjbObj);
    
          conv.initialized(true);
          conv.setServiceName(binding.getName());
        }
      }
      execTime = System.currentTimeMillis() - startTime;
      perfData.setEjbObjTime(execTime);
      startTime = System.currentTimeMillis();
      if (oper.isBeginConversation() == false)
      {
        result = ejbConn.runEjbAs(coreSess, subject, remoteEjbObj,
                                  methodName, params, paramTypes, oper);
      }
      else
        result = conv;
      execTime = System.currentTimeMillis() - startTime;
      perfData.setEjbMethodTime(execTime);
      if (results != null && result != null)
      {
        if (oper.getOutputParameters().length == 1)
        {
          String outParamName = oper.getOutputParameters()[0].getName();
          results.put(outParamName, result);
        }
        else if (result != null) // Not void result
          results.put("$Result", result);
      }
    }
    finally
    {
      // If a login context was created, log it out
      if (conn != null && loginCtx[0] != null)
      {
        try
        {
          loginCtx[0].logout();
        }
        catch (Throwable t)
        {
          // At this point there is nothing that can be done
          // and it isn't deserving of a warning message.
        }
      }
    }
    
    return;
  }

  private Subject authenticate(CoreSession coreSess, LoginContext[] loginCtx, EjbServiceConnection ejbConn)
  {
    Subject subject = null;
    
    if (coreSess instanceof AifSecureCoreSession) {
      subject = ((AifSecureCoreSession) coreSess).getSubject();
    }
    
    if (subject == null) {
      String username = null;
      String password = null;

      if (coreSess instanceof AifExternalUserCoreSession) {
        AifExternalUserCoreSession exSession = (AifExternalUserCoreSession) coreSess;
        username = exSession.getUsername();
        password = exSession.getPassword();
      }

      loginCtx[0] = ejbConn.getLoginContext(coreSess, username, password);

      if (loginCtx[0] != null) {
        subject = loginCtx[0].getSubject();
      }
    }
    
    return subject;
  }

  private Object[] getParams(Map inputs, EjbBinding binding, Operation oper, Class[] paramTypes)
  {
    String[] paramOrder = binding.getParameterOrder();
    Input[] inputParams = oper.getInputParameters();
    Object[] params = new Object[paramOrder.length];
    
    for (int i=0; i<paramOrder.length; i++)
    {
      params[i] = inputs.get(paramOrder[i]);
      
      try
      {
        // Gather parameters type names from operation definition
        paramTypes[i] = ConvertType.getClassFromTypeName(inputParams[i].getDataType());
      }
      catch (Exception e)
      {
        String resourceName = binding.getResourceName();
        
        if (resourceName == null || resourceName.length() == 0)
          resourceName = binding.getService().getResourceName();
        
        throw new OperationInvocationException(resourceName, e);
      }
    }

    return params;
  }

  private Object getEjbObject(CoreSession coreSess, Subject subject, boolean beginConversation, boolean localEjb, EjbServiceConnection ejbConn, Object ejbHomeObject, String remoteClassName, String methodName, Object[] params, Class[] paramTypes, Operation oper)
  {
    if (oper.isVersioned() && !ejbConn.useGenericApi())
      remoteClassName = VersioningHelper.getVersionedIdentifier(oper, remoteClassName);

    Object remoteEjbObj = null;
    
    if (beginConversation == true)
    {
      // Create EJB with either no method or a method and some parameters
      if (methodName.length() == 0)
        remoteEjbObj = ejbConn.createEjbObject(coreSess, subject, ejbHomeObject, remoteClassName, null, null, null, localEjb);
      else
        remoteEjbObj = ejbConn.createEjbObject(coreSess, subject, ejbHomeObject, remoteClassName, methodName, params, paramTypes, localEjb);
    }
    else // Create EJB without a method or parms
      remoteEjbObj = ejbConn.createEjbObject(coreSess, subject, ejbHomeObject, remoteClassName, null, null, null, localEjb);
    return remoteEjbObj;
  }

  public ConnectionBase createServiceConnection(CoreSession coreSess, String hostID, String userName, String password, String domain)
  {
    EjbServiceConnection ejbConn = null;
    ejbConn = new EjbServiceConnection(getResourceName());
    return ejbConn;
  }
}
