/*
 * Represents a Tuxedo binding holding a service name, a direct or indirect mode and, for indirect
 * mode, a service name and a field. Setters turn null into an empty string or DIRECT, trim text
 * and mark the binding changed.
 */
package com.mellano.aif.datamodel;

public class TuxedoBinding extends Binding
{
	private static final long serialVersionUID = 1L;

	/* Service Properties */
    private String             m_SvcName;
    private TuxedoBindingType  m_BindingType;    
    
    /* Indirect Properties */
    private String             m_IndirectSvcName;
    private String             m_IndirectFmlField;

    /**
     * Sets the inherited type field to TUXEDO and starts with DIRECT mode and empty strings; since
     * the setters also replace null, the getters never return null.
     */
    public TuxedoBinding()
    {
        m_Type = BindingType.TUXEDO;
        m_BindingType = TuxedoBindingType.DIRECT;
        
        m_SvcName         = "";
        m_IndirectSvcName = "";
        m_IndirectFmlField = "";
    }


    public void setSvcName( String name )
    {
        if ( name == null )
        {
            name = "";
        }

        // set a trimmed version of the name
        m_SvcName = name.trim();
        change();
    }

    public String getSvcName()
    {
        return m_SvcName;
    }


    /**
     * A null type falls back to DIRECT, the same default the constructor uses.
     */
    public void setBindingType( TuxedoBindingType type )
    {        
        if ( type == null )
        {
            // default value
            type = TuxedoBindingType.DIRECT;
        }
        m_BindingType = type;

        change();
    }

    public TuxedoBindingType getBindingType()
    {
        return m_BindingType;
    }

    
    public void setIndirectSvcName( String name )
    {
        if ( name == null )
        {
            name = "";
        }

        //set a trimmed version of the name
        m_IndirectSvcName = name.trim();
        change();
    }

    public String getIndirectSvcName()
    {
        return m_IndirectSvcName;
    }

    
    public void setIndirectFmlField( String field )
    {
        if ( field == null )
        {
            field = "";
        }

        m_IndirectFmlField = field.trim();
        change();
    }

    public String getIndirectFmlField()
    {
        return m_IndirectFmlField;
    }

    
    /**
     * Checks only the service name; a blank name such as "  " counts as missing, because
     * setSvcName trims it to empty.
     */
    @Override
    public boolean isComplete()
    {
        if( m_SvcName.equals( "" ))
        {
            return false;            
        }
        return true;
    }

}
