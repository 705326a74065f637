/*
 * Models a named service that owns a list of bindings and carries a resource name, artifact
 * provider, type and interface. Name and text setters turn null into an empty string and report a
 * change. Binding changes go through addBinding, which also points each binding back at this
 * service, and then notify listeners once.
 */
package com.mellano.aif.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Service which Service Groups are mapped to.
 */
public class Service extends ModelObject 
{
	private static final long serialVersionUID = -4318573384057612823L;

	public static final Service[] EMPTY_ARRAY = new Service[0];
	
	private ServiceType m_type;
	private String      m_name;
    
	private String      m_resourceName;    
    /**
     * Raw list of Binding objects; addBinding keeps it free of duplicates.
     */
    private List        m_bindings  = new ArrayList();
    private String      m_artifactProvider;
    /**
     * Transient, so it is null after deserialization; the accessors below fall back to the default
     * interface in that case.
     */
    private transient Interface m_interface = Interface.getDefaultInterface();
    
    {
        // This instance initializer runs before either constructor body, so both constructors
        // start with an empty resource name and artifact provider.
        this.m_resourceName  = "";
        this.m_artifactProvider = "";
    }
    
	public Service( String name )
	{
		this.m_name = Str.safe( name );
        this.m_type = ServiceType.UNKNOWN;
        
        
	}

    public Service( String name, ServiceType type )
    {
        this.m_name = Str.safe( name );
        this.m_type = type;	
    }

	/**
	 * Besides marking this service changed, calls change on each bound binding.
	 */
	public void setName( String name )
	{
	    m_name = Str.safe( name );
	    change();
		for ( int i = 0; i < m_bindings.size(); i++ )
		{
			Binding b = ( Binding ) m_bindings.get( i );
			b.change();
		}
	}

	public String getName()
	{
		return( m_name );
	}
    
    public String getResourceName()
    {
        return m_resourceName;
    }
    
	public void setResourceName( String name )
	{
        m_resourceName = Str.safe( name ).trim();
        
        change();
	}    
    
    public Binding[] getBindings()
    {
        return( ( Binding[] ) m_bindings.toArray( Binding.EMPTY_ARRAY ) );
    }
    
    /**
     * Replaces the whole list, and null clears it. Listeners are notified once after all bindings
     * are added, even when the list ends up empty.
     */
    public void setBindings( Binding[] bindings )
    {        
        m_bindings.clear();
        if ( bindings != null )
        {
            for ( int i = 0; i < bindings.length; i++ )
            {
                addBinding( bindings[ i ] );
            }
        }
        
        notifyListeners();
    }     

    public String getArtifactProvider()
    {
        return m_artifactProvider;
    }
    
    public void setArtifactProvider( String artifactProvider )
    {
        this.m_artifactProvider = Str.safe( artifactProvider ).trim();
        
        change();
    }
    
    
    public void add( Binding b )
    {
        if( b != null)
        {
            addBinding( b );
            notifyListeners();
        }
    }

    /**
     * Listeners hear only about an actual removal; removing a binding that is not in the list does
     * nothing.
     */
    public void remove( Binding b )
    {
        if ( m_bindings.remove( b ) )
        {
            notifyListeners();
        }
    }

    /**
     * A binding already in the list is not added again, but its service is still set to this one.
     */
    private void addBinding( Binding b )
    {
        if ( !m_bindings.contains( b ) )
        {
            m_bindings.add( b );
        }

        b.setService( this );
    }

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( " Service( Name = " + m_name);
        sb.append( ", ResourceName = " + m_resourceName );
        sb.append( ", ArtifactKind = " + m_artifactProvider );
		sb.append(  ")" );

		return( sb.toString() );
	}
    
    public Interface getInterface()
    {
        return ( m_interface == null ) ? Interface.getDefaultInterface() : m_interface;
    }
    
    public void setInterface( Interface intf )
    {
        this.m_interface = ( intf == null ) ? Interface.getDefaultInterface() : intf;
    }
    
    public ServiceType getType()
    {
        return m_type;
    }
}
