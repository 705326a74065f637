package com.mellano.aif.datamodel;

/**
 * Abstract base class for Binding's.<BR>
 * Binding's have a category (a word organizing the services into groups), a
 * type (web service, ejb, etc.), and are usually related to one and only one
 * Service.
 */
public abstract class Binding extends ModelObject
{
	/**
	 * An empty array (where only possible output is Binding[0]).
	 */
	public static final Binding[] EMPTY_ARRAY =
	{	};
	protected static final String[] EMPTY_STRING_ARRAY =
	{	};

	/**
	 * Starts with an empty-named placeholder service, so m_Service is never null.
	 */
	private Service m_Service = new Service("");
	private String m_ResourceName = "";
	private String m_Category = "";
	protected BindingType m_Type;
	Binding()
	{
	}

	private transient String m_ServiceName = "";

	private transient Operation m_Operation;

	/**
	 * Gets the Binding's type.
	 */
	public BindingType getType()
	{
		return m_Type;
	}

	/**
	 * Set the Binding's service.
	 */
	public void setService(Service service)
	{ 
		// Null is replaced by a new placeholder. It always differs from the current service, so
		// the move below always runs.
		if(service == null)
			service = new Service("");
		if (service != m_Service)
		{
			// The order keeps both sides consistent: leave the old service, update the stored
			// name, then join the new one before signalling the change.
			m_Service.remove(this);
			m_Service = service;
			setServiceName_(service.getName());
			m_Service.add(this);
			change();
		}
	}

	/**
	 * Gets the Binding's service.
	 */
	public Service getService()
	{
		return m_Service;
	}

	/**
	 * Gets the resource name.
	 */
	public String getResourceName()
	{
		return m_ResourceName;
	}

	/**
	 * Sets the resource name.
	 */
	public void setResourceName(String name)
	{
		if (name == null)
			name = "";
		m_ResourceName = name.trim();
		change();
	}

	/**
	 * Gets the category that this binding belongs to.
	 */
	public String getCategory()
	{
		return m_Category;
	}

	/**
	 * Sets the category that this binding belongs to.
	 */
	public void setCategory(String category)
	{
		if (category == null)
			category = "";
		m_Category = category;
		change();
	}

	/**
	 * Bindings are anonymous; returns the service name
	 * (see {@link #getServiceName_() getServiceName_()}).
	 */
	public String getName()
	{
		return m_ServiceName;
	}

	/**
	 * Tests for completeness.
	 */
	public abstract boolean isComplete();

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" Category = " + m_Category);
		sb.append(", ResourceName = " + m_ResourceName);
		// m_Type must be set by the subclass constructor, as AppFrameworkBinding does, or this
		// line throws.
		sb.append(", BindingType = " + m_Type.getKey());
		sb.append(", ServiceName = " + getService().getName());
		return sb.toString();
	}

	public String getServiceName_()
	{
		return m_ServiceName;
	}
	public void setServiceName_(String serviceName)
	{
		if (serviceName == null)
			serviceName = "";
		m_ServiceName = serviceName;
		change();
	}
	public Operation getOperation()
	{
		return m_Operation;
	}
	void setOperation(Operation operation)
	{
		m_Operation = operation;
	}
  public static void setParameterOrder(Operation oper, Binding binding)
  {

    if( (oper != null) && (binding != null) )
    {
       // The order is the list of input parameter names. Bindings other than EjbBinding and
       // WebServiceBinding are left unchanged.
       String[] paramsOrder = getParamterOrder(oper);
      if (binding instanceof EjbBinding)
      {
        ((EjbBinding)binding).setParameterOrder(paramsOrder);
      }
      else if (binding instanceof WebServiceBinding)
      {
        ((WebServiceBinding)binding).setParameterOrder(paramsOrder);
      }
    }
  }

  public static String[] getParamterOrder(Operation oper)
  {
    // Returns an empty array, not null, when oper or its inputs are null. Inputs named a and b
    // give {"a", "b"}.
    String[] params = new String[0];
    if ( (oper != null) && (oper.getInputParameters() != null) )
    {
      Parameter[] inputs = oper.getInputParameters();
      params = new String[inputs.length];
      for (int i = 0; i < inputs.length; i++)
      {
        params[i] = inputs[i].getName();
      }
  }
  return params;
  }
}
