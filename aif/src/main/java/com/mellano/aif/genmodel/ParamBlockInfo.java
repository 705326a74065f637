/*
 * Describes one generated inputs or results class: its name split into package and simple class
 * name, whether it holds inputs, serialVersionUID text, operation name, version strings, and an
 * insertion-ordered set of parameters keyed by name. Callers fill it through the constructor,
 * setters and addParameter; templates read it through getters, several of which return Boolean.
 * requiresConversionMap reads each parameter's versioned kind, so every parameter must have its
 * versioned type info set before that call, or ParamInfo throws IllegalStateException.
 */
package com.mellano.aif.genmodel;

import mellano.core.util.CodeGenUtil;

import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.repository.VersioningHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParamBlockInfo
{

    private String m_strClassName = "";        //$NON-NLS-1$
    private String m_strPackageName = "";        //$NON-NLS-1$
    private String m_genericClassName = ""; //$NON-NLS-1$
    private boolean m_bIsInput = false;
    /**
     * Stays null until setSerialVersionUID is called.
     */
    private String m_strSerVerUid = null;
    /**
     * A LinkedHashMap keeps parameters in the order they were added, and with it the order of
     * generated members.
     */
    private Map<String, ParamInfo>    m_Parameters = 
        new LinkedHashMap<String, ParamInfo>();
    private String m_strOperName = "";            //$NON-NLS-1$
    private String m_version = ""; //$NON-NLS-1$
    private String m_javadocVersion = "";        //$NON-NLS-1$

    public ParamBlockInfo(String strClassName, boolean bIsInput)
    {
        super();
        m_strClassName =  CodeGenUtil.getClassName(strClassName);
        m_strPackageName = CodeGenUtil.getPackageName(strClassName);
        m_bIsInput = bIsInput;
    }

    public void setOperName(String operName)
    {
        m_strOperName = operName != null ? operName : "";
    }

    public void setSerialVersionUID(long svUid)
    {
        // Example: 42 becomes "42L", a Java long literal ready to paste into generated source.
        m_strSerVerUid = Long.toString(svUid) + 'L';
    }

    /**
     * adds every {@link ParamInfo} element of the collection; other elements are ignored
     */
    public void addParameters(Collection params)
    {
        Iterator iter  = params.iterator();
        while (iter.hasNext())
        {
            Object o = iter.next();
            if (o instanceof ParamInfo)
            {
                addParameter((ParamInfo)o);
            }
        }
    }

    /**
     * adds the parameter unless one with the same name already exists
     */
    public void addParameter(ParamInfo param)
    {
        // On a duplicate name the first parameter is kept and the later one is dropped silently.
        if (!m_Parameters.containsKey(param.getName()))
        {
            m_Parameters.put(param.getName(), param);
        }
    }

    /**
     * returns the simple class name
     */
    public String getClassName()
    {
        return m_strClassName;
    }

    public String getPackageName()
    {
        return m_strPackageName;
    }

    /**
     * returns the fully qualified class name
     */
    public String getQualifiedClassName()
    {
        String res;
        // Without a package the simple name alone is returned.
        if (null != m_strPackageName && m_strPackageName.length() > 0) 
        {
            res = m_strPackageName + '.' + m_strClassName;
        }
        else
        {
            res = m_strClassName;
        }
        return res;
    }

    public Boolean getIsInput()
    {
        return ( m_bIsInput ? Boolean.TRUE : Boolean.FALSE );
    }

    public String getSerialVersionUID()
    {
        return m_strSerVerUid;
    }

    public ArrayList<ParamInfo> getParameters()
    {
        // Returns a fresh list, so callers may change it without affecting this block.
        return new ArrayList<ParamInfo>(m_Parameters.values());
    }

    public String getOperName()
    {
        return m_strOperName;
    }

    public String getJavadocVersion()
    {
        return m_javadocVersion;
    }

    public Boolean getHasJavadocVersion()
    {
        return ( (m_javadocVersion.length() > 0) ? Boolean.TRUE : Boolean.FALSE );
    }

    void setJavadocVersion(String javadocVersion)
    {
        m_javadocVersion = javadocVersion;
    }

    public String getVersion()
    {
        return m_version;
    }

    public Boolean getHasVersion()
    {
        return ( (m_version.length() > 0) ? Boolean.TRUE : Boolean.FALSE );
    }

    void setVersion(String version)
    {
        m_version = version;
    }

    public void setGenericClassName(String className)
    {
    	m_genericClassName = className;
    }
    
    public String getGenericClassName()
    {
    	return m_genericClassName;
    }
    
    public String getFullyQualifiedClassName()
    {
        // Unlike getQualifiedClassName, this joins with a dot even when the package is empty.
        return m_strPackageName + "." + m_strClassName; //$NON-NLS-1$
    }

    
    public String getType()
    {
        // Yields the simple name of OperationInputs for input blocks and of OperationResults
        // otherwise.
        return ( m_bIsInput ? OperationInputs.class.getSimpleName() : 
                              OperationResults.class.getSimpleName());
    }


	public boolean getHasParameters()
	{
		return (this.m_Parameters.size() > 0);
	}

	public int getParametersLength() {
		return this.m_Parameters.size();
	}

	public boolean getHasSingleParameter()
	{
		return (this.m_Parameters.size() == 1);
	}

	public boolean requiresConversionMap() {
		for( ParamInfo param : this.getParameters() ) {
			// Kinds are compared by ordinal. Any parameter that is not SIMPLE requires the map,
			// and a block without parameters returns false.
			if (param.getVersionedKind() != VersioningHelper.VersionedKind.SIMPLE.ordinal())
				return true;
		}
		return false;
	}

}
