package com.mellano.aif.datamodel;

/**
 * EjbBinding is a subclass of Binding
 */
public class EjbBinding extends Binding
{
  private String m_MethodName = "";
  /**
   * Starts as an empty array and the setter maps null to it, so the array is never null.
   */
  private String[] m_ParameterOrder = EMPTY_STRING_ARRAY;
  private String m_Action = "Call";
  private static final long serialVersionUID = 1L;

    /** 
     * This method create a newly constructed EJBBinding
     */
    public EjbBinding()
    {
      super();
      // Set after super() so the type is EJB no matter what the base constructor assigned.
      m_Type = BindingType.EJB;
    }
    
    /**
     * Returns the parameter Order.
     * @return String[]
     */
    public String[] getParameterOrder() {
        // Returns the internal array itself. Editing its elements fires no change().
        return m_ParameterOrder;
    }

    /** 
     * This method set the parameter Order
     * @param String[] params
     */
    public void setParameterOrder(String[] params) {
      if (params == null) params = EMPTY_STRING_ARRAY;
      m_ParameterOrder = params;
      change();
    }

    /**
     * Returns the method Name.
     * @return String
     */
    public String getMethodName() {
        return m_MethodName;
    }

    /** 
     * This method set the method Name
     * @param String methodName
     */
    public void setMethodName(String methodName) {
      if (methodName == null) methodName = "";
      // Trimmed, so a whitespace-only name becomes "" and makes isComplete() false.
      m_MethodName = methodName.trim();
      change();
    }
    
    /** 
     * This method returns method Action
     * @return java.lang.String
     */
    public java.lang.String getAction() 
    {
      return m_Action;
    }
    
    /** 
     * This method set the method Action
     * @param java.lang.String action
     */
    public void setAction(java.lang.String action) 
    {
      // Null restores the default "Call". Unlike the method name, the action is not trimmed.
      if (action == null) action = "Call";
      m_Action = action;
      change();
    }
    
    /* (non-Javadoc)
     * @see Binding#isComplete()
     */
    public boolean isComplete() 
    {
       
        Operation op = getOperation();
        // All three must hold. For example, an operation with 2 input parameters needs exactly 2
        // parameter-order entries, a non-empty method name and an EjbService.
        if ( !m_MethodName.equals("") && 
             (m_ParameterOrder.length  == op.getInputParameters().length) &&
             (getService() instanceof EjbService) 
             ) 
          return true;
        else
          return false;
    }
    


    /* (non-Javadoc)
     * @see Binding#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("EjbBinding( "+super.toString());
        sb.append(",\n MethodName = "+m_MethodName);
        sb.append(",\n Action = "+m_Action);
        sb.append(",\n ParameterOrder=(");
        for (int i = 0; i < m_ParameterOrder.length; i++) {
            sb.append(m_ParameterOrder[i]);
            if (i < m_ParameterOrder.length - 1)
                sb.append(", ");
        }
        sb.append(")");
        
        Service sv = getService();
        if (sv != null)
          sb.append(",\n "+sv);
        
        sb.append(")\n");
        return sb.toString();
    }
    
}
