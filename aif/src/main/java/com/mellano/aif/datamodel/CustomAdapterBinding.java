/*
 * Binding of type CUSTOM_ADAPTER that holds one class name. The name is stored trimmed and never
 * null, and the binding is complete once the name is non-empty.
 */
package com.mellano.aif.datamodel;

/**
 * Custom Adapter Service Binding
 */
public class CustomAdapterBinding
        extends Binding
{
    private static final long serialVersionUID = 1L;

 
    private String m_ClassName;


    public CustomAdapterBinding()
    {
        super();
        m_ClassName = "";
        m_Type = BindingType.CUSTOM_ADAPTER;
    }


    public String getClassName()
    {
        return m_ClassName;
    }


    public void setClassName( String className )
    {
        if ( null == className )
        {
            className = "";
        }

        // Because null becomes "", isComplete never dereferences null.
        m_ClassName = className.trim();
        change();
    }


    public boolean isComplete()
    {
        if ( m_ClassName.equals( "" ) )
        {
            return false;
        }

        return true;
    }

}
