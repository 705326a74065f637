package com.mellano.aif.consumer;

import mellano.core.logging.LogLevel;

import com.mellano.aif.LStr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Carries an identifier, a client state object and a service name across operations on one service
 * context. The context field is transient, so after deserialization setServiceContext must be
 * called before any operation runs.
 */
public class Conversation implements Serializable
{ 
  // ---------------------------------------------------------------------------
  private static final long serialVersionUID = 2261032445399020707L;
  private String m_strConversationalId;
  private Object m_State;
  private String m_ServiceName;
  private boolean m_bInited;
  /**
   * Shared by every instance. Each constructor call takes the current value and then increments
   * it, so identifiers count up from "1".
   */
  private static int m_UniqueCntr = 1;
  
  // ---------------------------------------------------------------------------
  private transient ServiceContext m_svcCtx = null;
  
  // ---------------------------------------------------------------------------
  Conversation(ServiceContext svcCtx)
  {
    // The identifier is the decimal counter value; for example, the third conversation created
    // gets "3".
    m_strConversationalId = Integer.toString(m_UniqueCntr++);
    m_svcCtx = svcCtx;
    // Starts uninitialized. A resource handler sets this once it has attached state, and later
    // calls then reuse that state.
    m_bInited = false;
  }

  /**
   * Execute an operation within this conversation.
   * 
   * @param opName operation name.
   * @param opInputs Input parameters to be used when executing the operation.
   * @param opInfo Information about the operation.
   * @return OperationResults Instance of <B>OperationResults</B> class containing the operation results.
   * @throws Exception Errors returned from the operation.
   */
  public OperationResults executeOperation(String opName, OperationInputs opInputs, OperationInfo opInfo) throws Exception
  {
    Object ret = null;
    long startTime = 0;
    long execTime = 0;
    OperPerfTimerData perfData = new OperPerfTimerData();
    
    try
    {
      if (ServiceContext.CONSUMER_LOGGER.isLoggable(LogLevel.FINEST))
        ServiceContext.CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifConvEntryOperationInputs",
            m_strConversationalId, opName));

      // Notify the service context of inputs
      m_svcCtx.onInputs(opName, opInputs, this, opInfo);
            
      // Execute operation
      startTime = System.currentTimeMillis();
      // The last argument is false here and true in the Map overload; it is how the context tells
      // the two calling forms apart.
      ret = m_svcCtx.executeOperation(opName, opInputs, opInfo, this, perfData, false);
      
      // Notify the service context of outputs
      m_svcCtx.onResults(opName, opInputs, ret, this, opInfo);
      
      // If the context returns another type, the ClassCastException is an Exception, so it also
      // goes through the catch below.
      return (OperationResults)ret;
    }
    catch (Exception e)
    {
      // Failures are counted and reported to the context, then rethrown unchanged.
      PerfStatsData.incExceptionsCount();
      
      // Notify the service context of exception
      m_svcCtx.onError(opName, opInputs, e, this, opInfo);

      throw e;
    }
    finally
    {
      // Runs on both success and failure. The timed span starts after onInputs and includes
      // onResults or onError.
      execTime = System.currentTimeMillis() - startTime;
      perfData.setAifOpExecTime(execTime);
      PerfStatsData.addAifTime(execTime);
      PerfStatsData.incOpCount();
      
      // This form prints perf data before the exit log; the Map form prints it after.
      ServiceContext.printPerfData(opName,perfData);
      
      if (ServiceContext.CONSUMER_LOGGER.isLoggable(LogLevel.FINEST))
        ServiceContext.CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifConvExitOperationInputs",
            m_strConversationalId, opName));
    }
  }

  /**
   * Execute an operation within this conversation.
   * 
   * @param opName operation name.
   * @param opInputs Input parameters to be used when executing the operation.
   * @param opInfo Information about the operation.
   * @return Results of the operation as <B>java.util.Map</B> object.
   * @throws Exception Errors returned from the operation.
   */
  public Map executeOperation(String opName, Map opInputs, OperationInfo opInfo) throws Exception
  {
    Object outputs = null;
    long startTime = 0;
    long execTime = 0;
    OperPerfTimerData perfData = new OperPerfTimerData();
    try
    {
      if (ServiceContext.CONSUMER_LOGGER.isLoggable(LogLevel.FINEST))
        ServiceContext.CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifConvEntryOperationInputs",
            m_strConversationalId, opName));
      
      // Notify the service context of inputs
      m_svcCtx.onInputs(opName, opInputs, this, opInfo);

      // Execute operation
      startTime = System.currentTimeMillis();
      outputs = m_svcCtx.executeOperation(opName, opInputs, opInfo, this, perfData, true);

      // Notify the service context of outputs
      m_svcCtx.onResults(opName, opInputs, outputs, this, opInfo);
      
      // A null result passes this cast. A result that is not a HashMap throws here and is handled
      // by the catch.
      return (HashMap)outputs;
    }
    catch (Exception e)
    {
      PerfStatsData.incExceptionsCount();
      
      // Notify the service context of exception
      m_svcCtx.onError(opName, opInputs, e, this, opInfo);

      throw e;
    }
    finally
    {
      execTime = System.currentTimeMillis() - startTime;
      perfData.setAifOpExecTime(execTime);
      PerfStatsData.addAifTime(execTime);
      PerfStatsData.incOpCount();
      
      if (ServiceContext.CONSUMER_LOGGER.isLoggable(LogLevel.FINEST))
        ServiceContext.CONSUMER_LOGGER.log(LogLevel.FINEST, LStr.make("msgAifConvExitOperationInputs",
            m_strConversationalId, opName));
      ServiceContext.printPerfData(opName,perfData);
    }
  }
  
  /**
   * Needed after deserialization, because the transient context comes back null.
   */
  public void setServiceContext(ServiceContext svcCtx)
  {
    m_svcCtx = svcCtx;
  }

  /**
   * Close the conversation. A remote EJB held as
   * the conversation state is removed, and the
   * state and conversation identifier are cleared.
   */
  public void closeConversation()
  {
    if (m_State != null)
    {
      try
      {
        // A stored Handle is resolved back to its EJB object before removal. State of any other
        // type is only dropped.
        if (m_State instanceof Handle)
          ((Handle)m_State).getEJBObject().remove();
        else if (m_State instanceof EJBObject)
          ((EJBObject)m_State).remove();
      }
      catch (Exception e)
      {
        // A failed removal is only logged; the state and identifier are still cleared below.
        ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.WARNING, e.getMessage(), e);
      }
    }

    m_State = null;
    // After closing, toString starts with "null", because the identifier is concatenated as is.
    m_strConversationalId = null;
  }

  String getConversationalId()
  {
    return m_strConversationalId;
  }
  
  /**
   * Get the state object attached to this operation.
   * 
   * @return The client specific state data.
   */
  Object getState()
  {
    return m_State;
  }

  /**
   * Sets the state object the client will
   * use to maintain state for the
   * operations in this service.
   * 
   * @param opConvState The User defined operation data.
   */
  void setState(Object opConvState)
  {
    m_State = opConvState;
  }
  
  /**
   * Returns a string representing the conversation/operation
   * currently active.  The string is of the form: <br>
   * <code>convIdhash:obj</code><br>Where: <br>
   * <i>convId:</i>The conversation identifier. <br>
   * <i>hash:</i>The hashCode of this object's class. <br>
   * <i>obj:</i>The return results of <code>toString()</code> 
   *            on the current state object, if any. <br>
   */
  @Override
  public String toString()
  {
    String conv = null;
    // There is no separator: identifier "3" and a class hash of 12345 give "312345".
    conv = m_strConversationalId + Integer.toString(getClass().hashCode());
    
    if (m_State != null)
      conv += ":" + m_State.toString();
    
    return conv;
  }
  
  boolean initialized() { return m_bInited; }
  void initialized(boolean b)
  {
    m_bInited = b;
  }

  String getServiceName() { return m_ServiceName; }
  void setServiceName(String svcName)
  {
    m_ServiceName = svcName;
  }
}
