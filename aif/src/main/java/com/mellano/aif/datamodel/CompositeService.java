/*
 * A Service whose type is fixed to ServiceType.COMPOSITE by its constructor. It adds no state, and
 * toString wraps the parent's text.
 */
package com.mellano.aif.datamodel;

/**
 * Composite Service Class
 */
public class CompositeService
        extends Service
{
    private static final long serialVersionUID = 1L;


    public CompositeService( String name )
    {
        super( name, ServiceType.COMPOSITE );
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "CompositeService( " + super.toString() );

        sb.append( ")" );
        return sb.toString();
    }

}
