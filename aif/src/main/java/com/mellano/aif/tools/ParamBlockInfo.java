/*
 * Collects what the code generator needs to emit one parameter-block class: its class and package
 * name, split from a qualified name, whether it is an input block, an optional serialVersionUID
 * literal, the owning operation name and its parameters. Parameters are kept by name, and the
 * first one added under a name wins.
 */
package com.mellano.aif.tools;

import mellano.core.util.CodeGenUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides access to parameter-block-info model
 * to the code generator.
 */

public class ParamBlockInfo
{
    private String m_strClassName = "";
    private String m_strPackageName = "";
    private boolean    m_bIsInput = false;
    /**
     * Stays null until setSerialVersionUID is called.
     */
    private String m_strSerVerUid = null;
    private HashMap    m_Parameters = new HashMap();
    private String m_strOperName = "";


    public ParamBlockInfo(String strClassName, boolean bIsInput)
    {
        m_strClassName = CodeGenUtil.getClassName(strClassName);
        m_strPackageName = CodeGenUtil.getPackageName(strClassName);
        m_bIsInput = bIsInput;
    }

    public void setOperName(String operName)
    {
        m_strOperName = (operName != null)? operName : "";
    }

    public void setSerialVersionUID (long svUid)
    {
        // Formatted as a Java long literal, for example 42 becomes "42L".
        m_strSerVerUid = Long.toString(svUid) + "L";
    }

    public void addParameters(Collection params)
    {
        Iterator iter = params.iterator();
        while (iter.hasNext())
        {
            Object o = iter.next();
            // Elements that are not ParamInfo are skipped without error.
            if (o instanceof ParamInfo)
                addParameter((ParamInfo)o);
        }
    }

    public void addParameter(ParamInfo param)
    {
        // A later parameter with the same name is ignored rather than replacing the earlier one.
        if (!m_Parameters.containsKey(param.getName()))
            m_Parameters.put(param.getName(), param);
    }

    public String getClassName()
    {
        return m_strClassName;
    }

    public String getPackageName()
    {
        return m_strPackageName;
    }

    public Boolean getIsInput()
    {
        return m_bIsInput ? Boolean.TRUE : Boolean.FALSE;
    }

    public String getSerialVersionUID()
    {
        return m_strSerVerUid;
    }

    public ArrayList getParameters()
    {
        // Returns a new list on each call, in HashMap iteration order, which does not follow
        // insertion order.
        return new ArrayList (m_Parameters.values());
    }

    public String getOperName()
    {
        return m_strOperName;
    }
}
