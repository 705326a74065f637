package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Operation;
import com.mellano.config.CNode;

/**
 * Super class of Custom Adapters. On invocation, the
 * <code>execute</code> method will be called.  This class
 * gives access to configuration information in the 
 * repository through its protected accessors.
 *
 */
public abstract class CustomAdapter
{
  /**
   * These fields are filled by the binding handler after it creates a fresh instance for each
   * call, and before execute runs.
   */
  private String m_ResourceName;
  private OperationInfo m_OperationInfo;
  private Operation m_Operation;
  
  /**
   * Final and package-private, so only this package sets the binding data and subclasses cannot
   * override the setters.
   */
  final void setResourceName(String resourceName)
  {
    m_ResourceName = resourceName;
  }
  
  final void setOperation(Operation oper)
  {
    m_Operation = oper;
  }

  final void setOperationInfo(OperationInfo operInfo)
  {
    m_OperationInfo = operInfo;
  }
  
  /**
   * @return Operation metadata that is associated with this instance.
   * This is an instance of <code>OperationInfo</code> and is specific
   * to the operation being invoked on this instance of this operation. 
   */
  protected OperationInfo getOperationInfo()
  {
    return m_OperationInfo;
  }
  
  /**
   * @return The name of the service resource to which this operation
   * is bound.
   */
  protected String getResourceName()
  {
    return m_ResourceName;
  }
  
  /**
   * @return The administration object (and all of its metadata) that
   * represents the operation currently being invoked on this object.
   */
  protected Operation getOperation()
  {
    return m_Operation;
  }
  
  /**
   * This method can be used to retrieve all of the configuration
   * information that is associated with the service resource to
   * which this adapter is bound.
   * 
   * @return The resource (and all of its metadata) that
   * represents the resource to which this operation is bound,
   * or null when no resource name is set.
   */
  public CNode getResourceNode()
  {
    // A blank or whitespace-only name returns null without a repository lookup.
    if (m_ResourceName != null && m_ResourceName.trim().length() != 0)
      return ConsumerUtil.getCustomResourceByName(m_ResourceName);
    
    return null;
  } 
  
  /**
   * This method should contain all the logic necessary to perform the
   * operation against the target resource.
   * 
   * @param coreSess The core session currently active for this 
   * 		 runtime consumer thread. 
   * @param inputs The inputs associated with this operation (a 
   * 		 <code>com.mellano.aif.consumer.OperationInputs</code> object). 
   * @param results The results associated with this operation (a 
   * 		 <code>com.mellano.aif.consumer.OperationResults</code> object). 
   * @throws Exception The user can throw exceptions that will be handled
   * 		 in a manner consistent with all other AIF exception handling.
   */
  public abstract void execute(CoreSession coreSess,OperationInputs inputs,OperationResults results) throws Exception;
}
