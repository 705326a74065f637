/*
 * Precomputes, from one Parameter, what a template needs: its name and data type, whether the type
 * is primitive and its boxed wrapper name, JavaBean getter and setter names, and usage text.
 * Nested members of Input and Output parameters are wrapped lazily and cached. Versioned type info
 * is supplied from outside and must be set before getVersionedKind is called. Because these values
 * are fixed in the constructor, later changes through setDataType do not recompute them.
 */
package com.mellano.aif.genmodel;

import mellano.core.util.CodeGenUtil;

import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.ParameterUsage;
import com.mellano.aif.repository.Util;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.tools.AdtGenUtil;

/**
 * helper class to hold parameter info
 */

public class ParamInfo
{

    //
    // data members
    //
    private String                            m_strName            = "";      // parm name //$NON-NLS-1$
    private String                            m_strDataType        = "";      // parm data type //$NON-NLS-1$
    /**
     * Set once from CodeGenUtil and drives whether a wrapper type is looked up.
     */
    private boolean                            m_bIsPrimitive;                 // whether Java primitive type
    private String                            m_strWrapperType    = "";    // wrapper data type //$NON-NLS-1$
    private String                            m_strGetterName        = "";      // getter name //$NON-NLS-1$
    private String                            m_strSetterName        = "";      // setter name //$NON-NLS-1$
    private String                            m_strDescription    = "" ;  // user description //$NON-NLS-1$
    private String                            m_strUsage            = "";      // usage text //$NON-NLS-1$
    private Parameter 						  m_parm				= null;	
    private ParamInfo[] 					  m_nestedMembers 		= null;	
    private String 							  m_genericDataType 			= "";

    private VersioningHelper.VersionedTypeInfo m_versionedTypeInfo;

    /**
     * c'tor
     */
    public ParamInfo(Parameter parm)
    {
        super();
        m_parm = parm;

        //
        // name
        //
        m_strName = parm.getName();

        //
        // data type
        //
        m_strDataType = parm.getDataType();

        //
        // is java primitive type?
        //
        m_bIsPrimitive = CodeGenUtil.isJavaPrimitiveType(m_strDataType);

        //
        // wrapper type (if needed)
        //
        if (m_bIsPrimitive)
        {
            // Matching ignores case; "int" maps to "Integer", and a primitive type not listed here
            // leaves the wrapper empty.
            if (m_strDataType.equalsIgnoreCase("byte"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Byte";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("short"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Short";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("int"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Integer";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("long"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Long";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("float"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Float";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("double"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Double";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("char"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Character";    //$NON-NLS-1$
            }
            else if (m_strDataType.equalsIgnoreCase("boolean"))    //$NON-NLS-1$
            {
                m_strWrapperType = "Boolean";    //$NON-NLS-1$
            }
        }

        //
        // setter name
        //
        m_strSetterName = "set" + Util.toAccessorName(m_strName); //$NON-NLS-1$

        //
        // getter name
        //
        if (m_strDataType.equalsIgnoreCase("boolean")            //$NON-NLS-1$ 
        		|| m_strDataType.equals("java.lang.Boolean") ) //$NON-NLS-1$
        {
            m_strGetterName = "is" + Util.toAccessorName(m_strName);    //$NON-NLS-1$
        }
        else
        {
            m_strGetterName = "get" + Util.toAccessorName(m_strName);    //$NON-NLS-1$
        }

        //
        // usage
        //
        ParameterUsage usage = parm.getUsage();
        // A parameter without a usage keeps the empty usage text.
        if (null != usage)
        {
        	m_strUsage = usage.getText();
        }
    }

	/**
     * sets the trimmed description; null or blank values are ignored
     */
    public void setDescription(String description)
    {
        if (null != description && description.trim().length() > 0)
        {
            m_strDescription = description.trim();
        }
    }

    public String getName()
    {
        return m_strName;
    }

    public String getDataType()
    {
        return m_strDataType;
    }

    public Boolean getIsPrimitive()
    {
        return ( m_bIsPrimitive ? Boolean.TRUE : Boolean.FALSE );
    }

    public String getWrapperType()
    {
        return m_strWrapperType;
    }

    public String getGetterName()
    {
        return m_strGetterName;
    }

    public String getSetterName()
    {
        return m_strSetterName;
    }

    public String getDescription()
    {
        return m_strDescription;
    }

    public String getUsage()
    {
        return m_strUsage;
    }

    public Boolean getIsRequired()
    {
        return m_parm.isRequired();
    }

    public Boolean getHasDescr()
    {
        return ( (m_strDescription.length() > 0) ? Boolean.TRUE : Boolean.FALSE );
    }
    
	public boolean getHasNestedMembers() {
    	// Only Input and Output parameters carry members; any other kind of parameter reports
    	// none.
    	if( m_parm instanceof Input) {
    		Input input = (Input)m_parm;
    		return (input.getParamMembers().length > 0);
    	} else if( m_parm instanceof Output) {
    		Output output = (Output)m_parm;
    		return (output.getParamMembers().length > 0);
    	}
    	return false;
	}

    public ParamInfo[] getNestedMembers() {
    	ParamInfo [] res = this.m_nestedMembers;
    	// Built on the first call and cached, so later changes to the parameter's members are not
    	// seen. Each nested ParamInfo is created fresh, without a description or versioned type
    	// info.
    	if( res == null) {
    		Parameter[] parm = null;
	    	if( m_parm instanceof Input) {
	    		Input input = (Input)m_parm;
	    		parm = input.getParamMembers();
	    	} else if( m_parm instanceof Output) {
	    		Output output = (Output)m_parm;
	    		parm = output.getParamMembers();
	    	}
	    	// Parameters that are neither Input nor Output cache an empty array.
	    	if( parm == null)
	    		res = new ParamInfo[0];
	    	else {
	    		res = new ParamInfo[parm.length];
	    		for(int i=0; i < parm.length; i++) {
	    			res[i] = new ParamInfo(parm[i]);
	    		}
	    	}	    		
	    	this.m_nestedMembers = res;
    	}
		return res;
	}

    void setDataType(String dataType)
    {
        // Only the type string changes; the primitive flag, wrapper type and getter name computed
        // in the constructor stay as they were.
        m_strDataType = dataType;
    }
    
	public String getGenericDataType()
	{
		return m_genericDataType;
	}    

	public void setGenericDataType(String dataType)
	{
		m_genericDataType = dataType;
	}    
	
	public void setVersionedTypeInfo( VersioningHelper.VersionedTypeInfo typeInfo ) {
		m_versionedTypeInfo = typeInfo;
	}

	public VersioningHelper.VersionedTypeInfo getVersionedTypeInfo() {
		return m_versionedTypeInfo;
	}
                                                                           
	public int getVersionedKind() {
		// Throws IllegalStateException until setVersionedTypeInfo has been given a value; the
		// ordinal is compared against VersionedKind ordinals in ParamBlockInfo.
		if( m_versionedTypeInfo == null )
			throw new IllegalStateException();
		return m_versionedTypeInfo.getKind().ordinal();
	}
                                                                           
	public String getArrayElementType() {
		return AdtGenUtil.stripArray(m_strDataType);
	}
	
}
