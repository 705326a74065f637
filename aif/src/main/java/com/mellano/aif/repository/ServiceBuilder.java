/*
 * Converts service definitions between XML elements and the Service data model in both directions.
 * buildService dispatches on the element name to one builder per service kind and then sets the
 * fields common to all kinds. For an unrecognized element it instead searches the children for a
 * service element and recurses. buildXml does the reverse: it picks the element name from the
 * concrete class, then writes the kind-specific attributes followed by the common ones. Each
 * service built by the kind-specific builders receives the ObjectState held by this builder.
 */
package com.mellano.aif.repository;

import mellano.core.AppFramework;
import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.AppFrameworkService;
import com.mellano.aif.datamodel.CompositeService;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;

import java.util.NoSuchElementException;

public class ServiceBuilder extends DataModelBuilder {

    /**
     * Element and attribute names used in the XML service definitions.
     */
    static final String s_ServiceName = "ServiceName";
    static final String s_ArtifactProvider = "ArtifactProvider";
    static final String s_CustomizationLevel = "CustomizationLevel";
    static final String s_BaseCustomizationLevel = "BaseCustomizationLevel";

    static final String s_EjbService = "EjbService";
    static final String s_Local = "Local";

    static final String s_WebService = "WebService";
    static final String s_WSProxyClassName = "WSProxyClassName";
    static final String s_WStyle = "WStyle";
    static final String s_WServiceURI = "WServiceURI";
    static final String s_CommonHeader = "CommonHeader";

    static final String s_AppFrameworkService = "AppFrameworkService";
    static final String s_Provider = "Provider";
    static final String s_DefinedByProfile = "DefinedByProfile";

    static final String s_CompositeService = "CompositeService";
    
    static final String s_JmsService = "JmsService";
    
    public ServiceBuilder() {
    }
    
    public ServiceBuilder( ObjectState state ) {
        super( state );
    }
    
	/**
	 * Shared by all builders; used to warn about provider names that do not resolve to an
	 * application framework.
	 */
	private static Logger m_Log = Logger.getLogger( ServiceBuilder.class.getName() );

	/**
	 * Builds a Service object from its XML definition.
	 * 
	 * @param e The XML element that defines the Service
	 * @return the built Service object, or null if neither the element nor its children define a known service
	 */

	public Service buildService( final Element e ) {
		//sanity checks, will throw an illegalargument exception
		if ( e == null )
			throw new IllegalArgumentException( "Element is null\n" );

		// Assigned by one of the builder branches below; the fallback branch returns directly, so
		// the common fields are set here only on services built in this call.
		Service service;
		// Dispatch is on the exact element name; for example an element named "WebService" goes to
		// buildWebService.
		if ( e.getName().equals( "Service" ) )
			service = buildGenericService( e );
		else if ( e.getName().equals( s_EjbService ) )
			service = buildEjbService( e );
		else if ( e.getName().equals( s_WebService ) )
			service = buildWebService( e );
		else if ( e.getName().equals( s_AppFrameworkService ) )
			service = buildAppFrameworkService( e );
		else if ( e.getName().equals( s_CompositeService ) )
			service = buildCompositeService( e );
		else if ( e.getName().equals( s_JmsService ) )
			service = buildJmsService( e );
		else 
		{
			//safety check - if none of the predefined services are used, try to see 
			//if there is a service defined as a child node
			Element eServ = e.getChild( "Service" );
			// Children are tried in a fixed order (Service, EjbService, WebService,
			// AppFrameworkService, CompositeService, JmsService) and the first one present wins;
			// the recursive call sets the common fields on it.
			if ( eServ != null )
				return buildService( eServ );
			eServ = e.getChild( "EjbService" );
			if ( eServ != null )
				return buildService( eServ );
			eServ = e.getChild( "WebService" );
			if ( eServ != null )
				return buildService( eServ );
			eServ = e.getChild( "AppFrameworkService" );
			if ( eServ != null )
				return buildService( eServ );
			eServ = e.getChild( "CompositeService" );
			if ( eServ != null )
				return buildService( eServ );
			eServ = e.getChild( "JmsService" );
			if ( eServ != null )
				return buildService( eServ );
			
			// Neither the element nor any of its direct children names a known service kind.
			return null;
		}
		
		// The common fields are read from the same element that named the service kind.
		service.setResourceName( val( e, "ResourceName" ) );
		service.setArtifactProvider( val( e, "ArtifactProvider" ) );
        // The inherited helper sets the customization levels from the element, with "0" passed in
        // as well.
        setElementCustomizationLevels( service, e, "0" );
		return service;
	}

	/**
	 * Writes attribute names matching the ones the build methods read, so an element produced here
	 * can be fed back to buildService.
	 */
	public Element buildXml( final Service service, final EncodingTarget target ) {
	    Element root;
	    // The instanceof chain picks the element name; a Service that is none of the five subtypes
	    // is written as a plain "Service" element.
	    if ( service instanceof EjbService ) {
	        root = new Element( "EjbService" );
	        final EjbService s = (EjbService)service;
	        root.setAttribute( "RemoteClassName", s.getRemoteClassName() );
	        root.setAttribute( "HomeClassName", s.getHomeClassName() );
	        root.setAttribute( "JndiHomeLookupName", s.getJndiHomeLookupName() );
	        root.setAttribute( "Local", Boolean.toString( s.isLocal() ) );
	    } else if ( service instanceof WebService ) {
	        root = new Element( "WebService" );
	        final WebService s = (WebService)service;
	        root.setAttribute( "WSProxyClassName", s.getWSProxyClassName() );
	        // The style is turned into a string by concatenation; buildWebService reads it back as
	        // a string attribute.
	        root.setAttribute( "WStyle", s.getWebServiceStyle() + "" );
	        root.setAttribute( "WServiceURI", s.getWebServiceURI() );
	        root.setAttribute( "CommonHeader", s.getCommonHeader() );
	    } else if ( service instanceof AppFrameworkService ) {
	        root = new Element( "AppFrameworkService" );
	        final AppFrameworkService s = (AppFrameworkService)service;
	        // buildAppFrameworkService stores a name only for a provider key it could not resolve;
	        // when no name is present, the resolved framework's key is written instead, so the
	        // Provider attribute survives a round trip either way.
	        String afName = s.getAppFrameworkName();
	        if ( afName == null ) {
	            afName = s.getAppFramework().getKey();
	        }
	        root.setAttribute( "Provider", afName );
	        root.setAttribute( "DefinedByProfile", Boolean.toString( s.isDefinedByProfile() ) );
	    } else if ( service instanceof CompositeService ) {
	        root = new Element( "CompositeService" );
	    } else if ( service instanceof JmsService ) {
	        root = new Element( "JmsService" );
	        final JmsService s = (JmsService)service;
	        root.setAttribute( "MessageHandler", s.getMessageHandler() );
	        root.setAttribute( "MessagePropertiesAdvisor", s.getMessagePropertiesAdvisor() );
	        root.setAttribute( "AuthorizationService", s.getAuthorizationService() );
	    } else {
	        root = new Element( "Service" );
	    }
	    
	    // Common attributes written for every kind; the two customization levels are written as
	    // decimal integers.
	    root.setAttribute( "Name", service.getName() );
	    root.setAttribute( "ResourceName", service.getResourceName() );
        root.setAttribute( "ArtifactProvider", service.getArtifactProvider() );
        root.setAttribute( "CustomizationLevel", Integer.toString( service
                .getCustomizationLevel() ) );
        root.setAttribute( "BaseCustomizationLevel", Integer.toString( service
                .getBaseCustomizationLevel() ) );
        
	    return root;
	}

	/**
	 * Returns null for a null element; buildService never passes null, so this matters only for
	 * direct callers.
	 */
	protected EjbService buildEjbService( final Element e ) {
		if ( e == null )
			return null;

		final EjbService ejbs = new EjbService( val( e, "Name" ) );
		ejbs.setState( getState() );
		ejbs.setRemoteClassName( val( e, "RemoteClassName" ) );
		ejbs.setHomeClassName( val( e, "HomeClassName" ) );
		ejbs.setJndiHomeLookupName( val( e, "JndiHomeLookupName" ) );
		// Local is read as a boolean, matching the Boolean.toString value buildXml writes.
		ejbs.setLocal( boolVal( e, "Local" ) );
		return ejbs;
	}

	protected WebService buildWebService( final Element e ) {
		if ( e == null )
			return null;

		// The proxy class name, style, URI and common header are copied as plain strings from
		// attributes of the same names.
		final WebService webSer = new WebService( val( e, "Name" ) );
		webSer.setWSProxyClassName( val( e, "WSProxyClassName" ) );
		webSer.setWebServiceStyle( val( e, "WStyle" ) );
		webSer.setWebServiceURI( val( e, "WServiceURI" ) );
		webSer.setState( getState() );
		webSer.setWSProxyClassName( val( e, "WSProxyClassName" ) );
		webSer.setCommonHeader( val( e, "CommonHeader" ) );
		return webSer; 
	}

	protected AppFrameworkService buildAppFrameworkService( final Element e ) {
		if ( e == null )
			return null;

		final AppFrameworkService afSer = new AppFrameworkService( val( e, "Name" ) );
		// The Provider attribute must be an AppFramework key; a key that does not resolve is
		// logged as a warning and kept as a raw name instead of failing the build.
		final String appFrameworkName = val( e, "Provider" );
		try {
		    afSer.setAppFramework( AppFramework.valueOfKey( appFrameworkName) );
		} catch ( final NoSuchElementException nsee ) {
		    m_Log.log( LogLevel.WARNING, LStr.make( "expBadAppFramework", appFrameworkName ) );
		    // Keep the unrecognised framework name instead of dropping it.
		    afSer.setAppFrameworkName( appFrameworkName ); 
		}
		
		afSer.setIsDefinedByProfile( boolVal( e, "DefinedByProfile" ) );
		afSer.setState( getState() );
		return afSer;
	}

	protected CompositeService buildCompositeService( final Element e ) {
		if ( e == null )
			return null;

		// A composite service is built with only its name and state.
		final CompositeService compSer = new CompositeService( val( e, "Name" ) );
		compSer.setState( getState() );
		return compSer;
	}
	
	protected JmsService buildJmsService( final Element e ) {
		if ( e == null )
			return null;

		final JmsService jmsSer = new JmsService( val( e, "Name" ) );
		// The three JMS attributes are copied as plain strings, matching those buildXml writes.
		jmsSer.setMessageHandler( val( e, "MessageHandler" ) );
		jmsSer.setMessagePropertiesAdvisor( val( e, "MessagePropertiesAdvisor" ) );
		jmsSer.setAuthorizationService( val( e, "AuthorizationService" ) );
		jmsSer.setState( getState() );
		return jmsSer;
	}
	
	/**
	 * No null check here: buildService has already rejected a null element before reaching this
	 * method.
	 */
	protected Service buildGenericService( final Element e ) {
		final String serviceName = val( e, "Name" );

		final Service s = new Service( serviceName );
		s.setState( getState() );
		return s;
	}
    
}
