package com.mellano.aif.datamodel;

/**
 * Represents a consumable service that is another service
 * which is consumed in a different manner. For example, you could make a web
 * service that actually calls a local EJB.
 */
public class AdapterBinding extends Binding
{
	/**
	 * Changing this makes bindings already serialized unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The setters turn null into "" (an empty array for the fault mapping), so these fields are
	 * never null. isComplete and toString rely on that.
	 */
	private String m_InputMapName = "";
	private String m_OutputMapName = "";
	private String m_TargetOperationName = "";
	private String m_TargetServiceName = "";
	private String[][] m_FaultMapping =
	{	};
	private String m_FaultMappingClsName = "";
	private boolean m_bUseFaultMappingCls = false;

	public AdapterBinding()
	{
		m_Type = BindingType.ADAPTER;
	}

	/**
	 * Gets the Map that converts the input arguments.
	 */
	public String getInputMapName()
	{
		return m_InputMapName;
	}

	/**
	 * Sets the Map that converts the input arguments.
	 */
	public void setInputMapName(String mapName)
	{
		if (mapName == null)
			mapName = "";
		m_InputMapName = mapName;
		change();
	}

	/**
	 * Gets the Map that converts the return argument.
	 */
	public String getOutputMapName()
	{
		return m_OutputMapName;
	}

	/**
	 * Sets the Map that converts the return argument.
	 */
	public void setOutputMapName(String mapName)
	{
		if (mapName == null)
			mapName = "";
		m_OutputMapName = mapName;
		change();
	}

	/**
	 * Gets the fault mapping, a Fact<->Fact map of the various exceptions this
	 * adaptor can throw. It is a a two dimention array of String. In each row,
	 * the first String is the fact to translate, and the second is the target fault
	 * fact.
	 */
	public String[][] getFaultMapping()
	{
		// Returns the stored array itself. Changing it does not call change().
		return m_FaultMapping;
	}

	/**
	 * Sets the fault mapping, a Fact<->Fact map of the various exceptions this
	 * adaptor can throw. It is a a two dimention array of String. In each row,
	 * the first String is the fact to translate, and the second is the target fault
	 * fact.
	 */
	public void setFaultMapping(String[][] mapping)
	{
		if (mapping == null)
			mapping = new String[0][0];
		// Stores the given array without copying it.
		m_FaultMapping = mapping;
		change();
	}

	/**
	 * Gets the Operation name to actually call.
	 */
	public String getTargetOperationName()
	{
		return m_TargetOperationName;
	}

	/**
	 * Sets the Operation name to actually call.
	 */
	public void setTargetOperationName(String targetOperationName)
	{
		if (targetOperationName == null)
			targetOperationName = "";
		m_TargetOperationName = targetOperationName;
		change();
	}

	/**
	 * Gets the ServiceSpec name to actually call (via the Operation name).
	 */
	public String getTargetServiceName()
	{
		return m_TargetServiceName;
	}

	/**
	 * Sets the ServiceSpec name to actually call (via the Operation name).
	 */
	public void setTargetServiceName(String targetServiceName)
	{
		if (targetServiceName == null)
			targetServiceName = "";
		m_TargetServiceName = targetServiceName;
		change();
	}

	/**
	 * Returns true if the binding has all required attributes present.
	 */
	public boolean isComplete()
	{
		// The fault mapping class name is required only when the class is in use. The fault
		// mapping table is not checked.
		if (m_InputMapName.equals("")
			|| m_OutputMapName.equals("")
			|| m_TargetOperationName.equals("")
			|| m_TargetServiceName.equals("")
			||   (m_bUseFaultMappingCls
			   && m_FaultMappingClsName.equals("")
			      )
		   )
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("AdapterBinding( " + super.toString());
		sb.append(",\n InputMapName = " + m_InputMapName);
		sb.append(",\n OutputMapName = " + m_OutputMapName);
		sb.append(",\n TargetOperationName = " + m_TargetOperationName);
		// The target service name is printed under its alias TargetBindingName. Each fault mapping
		// row must hold at least two entries.
		sb.append(",\n TargetBindingName = " + m_TargetServiceName);
		if (m_FaultMapping != null)
		{
			for (int i = 0; i < m_FaultMapping.length; i++)
			{
				sb.append(
					",\nFaultMapping["
						+ i
						+ "] = "
						+ m_FaultMapping[i][0]
						+ " -> "
						+ m_FaultMapping[i][1]);
			}
		}
		sb.append(")\n");
		return sb.toString();
	}

	/**
	 * Same as getTargetServiceName().
	 */
	public String getTargetBindingName()
	{
		return getTargetServiceName();
	}

	/**
	 * Same as setTargetServiceName().
	 */
	public void setTargetBindingName(String targetServiceName)
	{
		setTargetServiceName(targetServiceName);
		change();
	}

	public boolean isUsingFaultMappingClass()
	{
		return m_bUseFaultMappingCls;
	}

	public void setUsingFaultMappingClass(boolean useFaultMappingCls)
	{
		m_bUseFaultMappingCls = useFaultMappingCls;
		change();
	}

	public String getFaultMappingClassName()
	{
		return m_FaultMappingClsName;
	}

	public void setFaultMappingClassName(String faultMappingClassName)
	{
		if (faultMappingClassName == null)
			faultMappingClassName = "";
		m_FaultMappingClsName = faultMappingClassName;
		change();
	}

}
