/*
 * Holds a provider profile: a name, an optional display name that falls back to the name, a
 * primary application framework, an implementation service name and a set of services. Only the
 * constructor trims the name; the setters store values exactly as given.
 */
package com.mellano.aif.datamodel;

import mellano.core.AppFramework;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ProviderProfile
{
    private String mName;
    private String mDisplayName;
    private AppFramework mPrimaryProvider;
    private String mImplSvcName;
    private Set<Service> mServices;
    
    public static final ProviderProfile[] EMPTY_ARRAY = new ProviderProfile[0];
    
    /**
     * Starts with an UNKNOWN framework and empty strings; the name must not be null, because it is
     * trimmed before it is stored.
     */
    public ProviderProfile( String name )
    {
        this.mPrimaryProvider = AppFramework.UNKNOWN;
        this.mDisplayName      = "";
        this.mImplSvcName      = "";
        this.setName( name.trim() );
        this.mServices = new HashSet<Service>();
    }
    
    public void setName( String name ) { mName = name; }
    public String getName()            { return mName; }
    
    public void setDisplayName( String displayName )
    {
        this.mDisplayName = displayName;
    }
    /**
     * A null or empty display name yields the plain name instead, so an unset display name still
     * gives a usable label.
     */
    public String getDisplayName()
    {
        if( (mDisplayName == null) || (mDisplayName.length() == 0) )
        {
            return this.mName;
        }
        return mDisplayName;
    }
    public void setPrimaryProvider( AppFramework primaryProvider )
    {
        this.mPrimaryProvider = primaryProvider;
    }
    public AppFramework getPrimaryProvider()
    {
        return this.mPrimaryProvider;
    }
    
    public void setImplementationServiceName( String implSvcName )
    {
        this.mImplSvcName = implSvcName;
    }
    public String getImplementationServiceName() { return mImplSvcName; }
    
    /**
     * Adds to the current set rather than replacing it; a service already present by the set's
     * equality is not added twice.
     */
    public void setServices( Service[] services )
    {
        Collections.addAll( this.mServices, services );
    }
    /**
     * Returns a fresh array on each call, in the HashSet's unspecified order.
     */
    public Service[] getServices()
    {
        return mServices.toArray( Service.EMPTY_ARRAY );
    }
}
