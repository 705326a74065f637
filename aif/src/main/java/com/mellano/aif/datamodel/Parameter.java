package com.mellano.aif.datamodel;

import com.mellano.aif.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Abstract parameter
 * 
 */
public abstract class Parameter extends ModelObject implements Cloneable {

	/**
	 * Empty Parameter array constant
	 */
	static public final Parameter[] EMPTY_ARRAY = new Parameter[0];

	private String m_Name = "";
	private String m_Description = "";
	/**
	 * Used only by toString. isRequired reads m_Usage instead.
	 */
	private boolean m_Required = false;
	private String m_DefaultValue = "";
	private String m_DataType = "";
    private ParameterUsage m_Usage = ParameterUsage.OPTIONAL;
    private boolean m_ExternalType = false;

	/**
	 * Transient, so both methods are null after deserialization until they are set again.
	 */
	private transient Method m_GetMethod;
	private transient Method m_SetMethod;

	private Properties m_Properties = new Properties();

	/**
	 * Gets the parameter's name
	 */
	public String getName() {
		return m_Name;
	}

	/**
	 * Sets the parameter's name
	 */
	public void setName(String name) {
		if (name == null)
			name = "";
		m_Name = name;
		change();
	}

	/**
	 * Gets the parameter's default value
	 */
	public String getDefaultValue() {
		return m_DefaultValue;
	}

	/**
	 * Sets the parameter's default value
	 */
	public void setDefaultValue(String defaultValue) {
		if (defaultValue == null)
			defaultValue = "";
		m_DefaultValue = defaultValue;
		change();
	}

	/**
	 * Gets the parameter's description
	 */
	public String getDescription() {
		return m_Description;
	}

	/**
	 * Sets the parameter's description
	 */
	public void setDescription(String description) {
		if (description == null)
			description = "";
		m_Description = description;
		change();
	}

	/**
	 * Gets the parameter's data type
	 */
	public String getDataType() {
		return m_DataType;
	}

	/**
	 * Sets the parameter's data type
	 */
	public void setDataType(String dataType) {
		if (dataType == null)
			dataType = "";
		m_DataType = dataType.trim();
		change();

	}

	/**
	 * Gets the parameter's required status
	 */
	public boolean isRequired() {
	    // Needs a non-null usage. setUsage stores whatever it is given.
	    return m_Usage.equals( ParameterUsage.REQUIRED );
	}

	/**
	 * Sets the parameter's required status
	 */
	public void setRequired(boolean required) {
		m_Required = required;
		// true always sets REQUIRED. false only turns REQUIRED into OPTIONAL and leaves any other
		// usage unchanged.
		if (required)
			m_Usage = ParameterUsage.REQUIRED;
		else if (isRequired())
			m_Usage = ParameterUsage.OPTIONAL;
		change();

	}
	
    
    public void setUsage( ParameterUsage usage ) {
        m_Usage = usage;
        change();
    }
    
    public ParameterUsage getUsage() {
        return m_Usage;
    }
    
    public void setExternalType( boolean isExternal) {
    	m_ExternalType = isExternal;
    }
    
    public boolean isExternalType() {
    	return m_ExternalType;
    }

    /**
     * Gets the default simulated value expression for the parameter's data type
     */
	public String getDefaultSimulatedValue_() {
		String valueExpr = null;
		try { // get the class of the data type
			// A data type whose class cannot be loaded falls through to "null", and so does any
			// class not matched below.
			Class valueClass = ClassUtil.safeForName(getDataType());
			
			if (Number.class.isAssignableFrom(valueClass)) {
				valueExpr = "0"; 
			} else if (String.class.isAssignableFrom(valueClass)) {
				valueExpr = "''";
			} else if (Calendar.class.isAssignableFrom(valueClass)
					|| Date.class.isAssignableFrom(valueClass)) {
				valueExpr = "'1753-01-01 00:00:00'";
			} else if (Boolean.class.isAssignableFrom(valueClass)) {
				valueExpr = "false";
			} else {
				valueExpr = "null";
			}
		} catch (ClassNotFoundException e) {
			valueExpr = "null";
		}
		return valueExpr;
	}
    
    
	/**
	 * Gets the parameter's get method
	 */
	public Method getGetMethod() {
		return m_GetMethod;
	}

	/**
	 * Sets the parameter's get method
	 */
	public void setGetMethod(Method getMethod) {
		m_GetMethod = getMethod;
		change();
	}

	/**
	 * Gets the parameter's set method
	 */
	public Method getSetMethod() {
		return m_SetMethod;
	}

	/**
	 * Sets the parameter's set method
	 */
	public void setSetMethod(Method setMethod) {
		m_SetMethod = setMethod;
		change();
	}

	/**
	 * Gets the parameter's properties
	 */
	public Properties getProperties() {
		// Callers get a copy. setProperties also stores a copy, and a null argument there becomes
		// empty properties.
		return (Properties) m_Properties.clone();
	}

	/**
	 * Sets the parameter's properties
	 */
	public void setProperties(Properties properties) {
		if (properties == null) {
			properties = new Properties();
		}
		m_Properties = (Properties) properties.clone();
		change();
	}

	/**
	 * Gets a specific parameter's property
	 */
	public String getProperty(String key) {
		return m_Properties.getProperty(key);
	}

	/**
	 * Sets a specific parameter's property
	 */
	public String setProperty(String key, String value) {
		if (key != null)
			key = key.trim();
		if (value != null)
			value = value.trim();
		// Properties does not accept a null key or value, so either one throws.
		String oldVal = (String) m_Properties.setProperty(key, value);
		change();
		return oldVal;
	}

	protected boolean isUsed() {
		// A parameter counts as used when it has a description, is required, or has a default
		// value.
		if (getDescription().equals("") && isRequired() == false
				&& getDefaultValue().equals("")) {
			return false;
		}

		return true;
	}

	/**
	 * Gets a string representation of the parameter
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name = " + m_Name);
		sb.append(", DataType = " + m_DataType);
		sb.append(", Description = " + m_Description);
		sb.append(", Required = " + m_Required);
		sb.append(", DefaultValue = " + m_DefaultValue);
		
		return sb.toString();
	}

	/**
	 * Check for equality between two parameter objects
	 */
	public boolean equals(Object o) {
		boolean res = false;

		// Only the names are compared. Different Parameter subclasses with the same name are equal
		// unless a subclass narrows this check, as Output does.
		if (o instanceof Parameter) {
			Parameter op = (Parameter) o;

			if (m_Name == op.m_Name) { // same reference or both null
				res = true;
			} else if (m_Name != null && m_Name.equals(op.m_Name)) {
				res = true;
			}
		}

		return res;
	}

}
