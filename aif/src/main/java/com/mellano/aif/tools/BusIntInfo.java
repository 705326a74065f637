/*
 * Holds what is needed to generate one business interface: the class and package names that
 * CodeGenUtil takes from the given qualified name, the source Interface, an optional description,
 * and its operations keyed by name. Callers fill it through the package-private add and set
 * methods, then generation code reads it through the public getters.
 */
package com.mellano.aif.tools;

import mellano.core.util.CodeGenUtil;

import com.mellano.aif.datamodel.Interface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class BusIntInfo
{
    BusIntInfo(String strClassName, Interface intf)
    {
        m_strClassName = CodeGenUtil.getClassName(strClassName);
        m_strPackageName = CodeGenUtil.getPackageName(strClassName);
        m_intf = intf;
    }

    /**
     * Elements that are not BusIntOperInfo are skipped without error, so a mixed collection adds
     * only its operations.
     */
    void addOperations(Collection opers)
    {
        Iterator iter = opers.iterator();
        while (iter.hasNext())
        {
            Object o = iter.next();
            if (o instanceof BusIntOperInfo)
                addOperation((BusIntOperInfo)o);
        }
    }


    void addOperation(BusIntOperInfo oper)
    {
        // The first operation registered under a name is kept and later ones with the same name
        // are dropped.
        if (!m_Operations.containsKey(oper.getName()))
            m_Operations.put(oper.getName(), oper);
    }

    void setDescription(String description)
    {
        // A null or blank description leaves the current value in place, so the field is never
        // null and starts as an empty string.
        if ((description != null) && (description.trim().length() > 0))
            this.m_strDescription = description.trim();
    }

    public Interface getIntf()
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

    public ArrayList getOperations()
    {
        // Returns a new list on each call, so callers cannot change the map through it; its order
        // follows HashMap iteration, not insertion order.
        return  new ArrayList(m_Operations.values());
    }

    public String getDescription()
    {
        return m_strDescription;
    }

    public Boolean getHasDescr()
    {
        // Safe to call at any time because the description is never null; TRUE only after a
        // non-blank description was set.
        return (this.m_strDescription.length() > 0) ? Boolean.TRUE : Boolean.FALSE;
    }



    private String m_strClassName = ""; // interface name
    private String m_strPackageName = ""; // interface namespace converted to package
    private HashMap m_Operations = new HashMap(); // -- list of objects BusIntOperInfo
    private String m_strDescription = "";
    private Interface m_intf;
}
