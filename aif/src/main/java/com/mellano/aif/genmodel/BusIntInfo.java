/*
 * Collects what is known about one business interface: its class and package names split from a
 * qualified name, its operations keyed by name, and description and version strings.
 * Package-private setters fill it in. Public getters expose the data, along with Boolean flags
 * telling whether each text field is non-empty.
 */
package com.mellano.aif.genmodel;

import mellano.core.util.CodeGenUtil;

import java.util.Collection;
import java.util.HashMap;

public class BusIntInfo
{
    private String m_strClassName = "";
    private String m_strPackageName = "";
    /**
     * Keyed by operation name; a HashMap has no fixed iteration order, so getOperations returns
     * operations in an unspecified order.
     */
    private HashMap<String,BusIntOperInfo> m_Operations = new HashMap<String,BusIntOperInfo>();
    private String m_strDescription = "";
    private String m_version = "";
    private String m_javadocVersion = "";
    private InterfaceGenerationWrapper m_intf;

    public BusIntInfo(String strClassName, InterfaceGenerationWrapper intf)
    {
        m_strClassName = CodeGenUtil.getClassName(strClassName);
        m_strPackageName = CodeGenUtil.getPackageName(strClassName);
        m_intf = intf;
    }
    void addOperations(Collection<BusIntOperInfo> opers)
    {
        for (BusIntOperInfo o : opers)
        {
            addOperation(o);
        }
    }

    /**
     * The first operation added under a name wins, and later ones with the same name are ignored.
     */
    void addOperation(BusIntOperInfo oper)
    {
        if (! m_Operations.containsKey(oper.getName()))
        {
            m_Operations.put(oper.getName(), oper);
        }
    }

    void setDescription(String description)
    {
        // A null or blank description leaves the previous one in place; any other description is
        // stored trimmed.
        if(description != null && description.trim().length()>0)
            {
            m_strDescription = description.trim();
            }
    }
    public InterfaceGenerationWrapper getIntf()
    {
        return m_intf;
    }
    public String getClassName()
    {
        return m_strClassName;
    }

    public String getPackageName()
    {
        return m_strPackageName;
    }

    public String getQualifiedClassName()
    {
        String res;
        // With an empty package the bare class name is returned, for example "Foo" rather than
        // ".Foo".
        if (m_strPackageName != null && m_strPackageName.length() > 0)
        {
            res = m_strPackageName + '.' + m_strClassName;
        }
        else
        {
            res =  m_strClassName;
        }
        return res;
    }

    public BusIntOperInfo[] getOperations()
    {
        Collection<BusIntOperInfo> c = m_Operations.values();
        BusIntOperInfo[] res = new BusIntOperInfo[c.size()];
        c.toArray(res);
        return res;
    }

    public String getDescription()
    {
        return m_strDescription;
    }

    public Boolean getHasDescr()
    {
        // TRUE only after a non-blank description has been set, since the field starts as an empty
        // string and setDescription stores only trimmed non-blank text.
        return (m_strDescription.length() > 0 ) ? Boolean.TRUE : Boolean.FALSE;
    }

    public String getJavadocVersion()
    {
        return m_javadocVersion;
    }

    public Boolean getHasJavadocVersion()
    {
        return (m_javadocVersion.length() > 0 ) ? Boolean.TRUE : Boolean.FALSE;
    }


    /**
     * Sets JavaDoc version. 
	 */
    void setJavadocVersion ( String javadocVersion )
    {
        // Stored as given, without the trimming and blank check that setDescription applies.
        m_javadocVersion = javadocVersion;
    }

    public String getVersion()
    {
        return m_version;
    }

    public Boolean getHasVersion()
    {
        return (m_version.length() > 0 ) ? Boolean.TRUE : Boolean.FALSE;
    }

    void setVersion(String version)
    {
        m_version = version;
    }
}
