package com.mellano.aif.repository;

import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class provides information about default services set by repository configuration.
 * Instances of ServiceInfo may be retrieved from the LifeCycleManager, see 
 * {@link LifeCycleManager#getInstance(Class)}.  The 'DefaultService' configuration node contains
 * a list of entries of the format:
 * 
 * <pre>
 *   &lt;Provider Name="$Framework"
 *       Interface="[$InterfaceId | $InterfaceId*]"
 *       Service="$ServiceName" /&gt;
 * </pre>
 * <br>
 * where:<br>
 * &nbsp;&nbsp;&nbsp;$Framework: the key of the application framework<br>
 * &nbsp;&nbsp;&nbsp;$InterfaceId: the interface ID or a prefix with wild card indicating a set of 
 *                  interfaces<br>
 * &nbsp;&nbsp;&nbsp;$ServiceName: a state level service name<br>
 * <p>
 * Each entry specifies a value for the default services of the indicated application framework.
 * <p>
 * An 'Initialization' node with an 'InvalidDefaultServices' value controls how invalid
 * default services are handled, see {@link #read(CNode)}. 
 */

public class ServiceInfo implements Refreshable
{
  private static final String LOGGER_NAME = ServiceInfo.class.getName();
  private static final Logger LOGGER = Logger.getLogger( LOGGER_NAME );

	/**
	 * Maps each AppFramework to a list of DefaultService entries ordered by descending
	 * interface-name length. read() replaces the whole map under the lock and never changes it in
	 * place.
	 */
	private Map m_providerMap = new HashMap();

	private ServiceInfo()
	{
	}

  public static ServiceInfo get()
  {
    LifeCycleManager lifeManager = LifeCycleManager.getLifeCycleManager();
    // The constructor is private, so instances come only from the LifeCycleManager.
    ServiceInfo srvInfo = (ServiceInfo)lifeManager.getInstance( ServiceInfo.class );

    return srvInfo;
  }

  /**
   * Builds a new map and installs it only at the end. If the DefaultService node is missing, or a
   * ConfigException occurs, or the throwing error handler fires, the previous map stays in use.
   */
  public void read( CNode node )
  {
    Map map = new HashMap();
    List providers = Collections.EMPTY_LIST;

    try
    {
      CNode serviceRoot = node.getNode( "DefaultService" );
      if ( serviceRoot == null ) // don't load data if no such key presents
        return;
      providers = serviceRoot.getChildren();
    }
    catch ( ConfigException e )
    {
      throw new CoreRuntimeException( e );
    }

    for ( int i = 0; i < providers.size(); i++ )
    {
      CNode pNode    = (CNode)providers.get( i );
      String providerName = pNode.getString( "Name", "" );
      AppFramework provider;
      try
      {
        provider = AppFramework.valueOfKey( providerName );
      }
      catch ( NoSuchElementException nsee )
      {
        // unknown frameworks are logged and skipped
        LOGGER.log( LogLevel.WARNING, LStr.make( "wrnBadAppFramework", providerName, pNode.getName() ) );
        continue;
      }

      String serviceName = pNode.getString( "Service",   "" );
      String intfName    = pNode.getString( "Interface", "" );
      DefaultService ds  = new DefaultService( provider, serviceName, intfName );
      cacheInfo( map, ds );
    }

    // verify the current configuration is correct or not
    try
    {
      CNode initNode = null;
      initNode = node.getNode( "Initialization" );
      if ( initNode != null)
      {
        // Without a value the LOG option is used. An unrecognised key makes valueOfKey throw
        // NoSuchElementException. That is logged below, verification is skipped, and the map is
        // still installed.
        String optKey = initNode.getString( "InvalidDefaultServices", ConfigErrOptType.LOG.getKey() );
        ConfigErrOptType opt = ConfigErrOptType.valueOfKey( optKey );

        // Value 0 logs each invalid entry and value 2 throws on the first one. Any other value
        // skips verification.
        switch ( opt.getValue() )
        {
          case 0 : // log invalid default services
            verifyDefaultServices( map,
              new ErrorHandler() {
                public void handle( DefaultService ds ) {
                  LOGGER.log( LogLevel.WARNING,
                 LStr.make( "wrnBadDefaultService", ds.getServiceName(), ds.getInterfaceName() ) );
                }
              } );
            break;
          case 2 : // throw on invalid default services
            verifyDefaultServices( map,
              new ErrorHandler()
              {
                 public void handle( DefaultService ds )
                 {
                   throw new CoreRuntimeException(
                     LStr.make( "wrnBadDefaultService", ds.getServiceName(), ds.getInterfaceName() ) );
                 }
              }  );
            break;
          default :
            // do nothing
            break;
        }
      }
    } 
    catch ( ConfigException ignored ) { }
    catch ( NoSuchElementException nsee )
    {
      LOGGER.log( LogLevel.WARNING, LStr.make( "wrnBadConfigKey", nsee ) );
    }

    // Readers take the reference under the same lock and then iterate outside it. This relies on
    // the lists never being changed after they are installed.
    synchronized ( this )
    {
      m_providerMap = map;
    }
  }

  public String getConfiguredServiceName( AppFramework provider, Interface intf )
  {
    List services;
    synchronized ( this )
    {
      services = (List)m_providerMap.get( provider );
    }

    if ( services == null )
      return "";

    // The first match wins. Because longer interface names come first, "Acct*" is tried before
    // "A*" for the id "AcctLookup". Returns "" when no entry matches.
    for ( int i = 0; i < services.size(); i++ )
    {
      DefaultService ds = (DefaultService)services.get( i );
      String iname = ds.getInterfaceName();

      // see if the interface is a direct match
      if ( iname.equals( intf.getId() ) )
        return ds.getServiceName();

      // see if the interface is a wildcard match
      if ( iname.endsWith( "*" ) &&
           iname.regionMatches( 0, intf.getId(), 0, iname.length() - 1 ) )      
          return ds.getServiceName();
    }

    return "";
  }

  public String getDefaultService( AppFramework provider, Interface intf )
  {
    String serviceName = getConfiguredServiceName( provider, intf );

    // An empty configured name falls back to the interface's own default service.
    if ( serviceName.length() == 0 )
      serviceName = intf.getDefaultServiceName();

    return serviceName;
  }

  /**
   * Collects the default services of all providers into one array.
   */
  private DefaultService[] getAllDefaultServices( Map map )
  {
      Collection providerVals = map.values();
      Iterator i = providerVals.iterator();
      List defaults = new ArrayList();
      while ( i.hasNext() )
      {
          List l = (List)i.next();
          defaults.addAll( l );
      }
      return (DefaultService[])defaults.toArray( DefaultService.EMPTY_ARRAY );
      
  }
  
  
  /**
   * Checks each entry against the interfaces merged from the operations that the "%" category
   * query returns. The handler is called for every entry with no match, so a throwing handler
   * stops at the first one.
   */
  private void verifyDefaultServices( Map map, ErrorHandler eh ) 
  {
      DefaultService[] defaults = getAllDefaultServices( map );
      OperationStore os = OperationStore.get();
      Operation[]    ops = os.queryOperationByCategory( "%" );
      Interface[] intfs  = os.mergeCommonInterfaces( ops );
      for ( int i = 0; i < defaults.length; i++ )
      {
          DefaultService ds = defaults[i];
          
          if ( !verifyDefaultService( ds, intfs ) )
              eh.handle( ds );
      }
  }
  
  private boolean verifyDefaultService( DefaultService ds, Interface[] intfs ) {
      String dsiName = ds.getInterfaceName();
      for ( int i = 0; i < intfs.length; i++ )
      {
          Interface intf = intfs[i];
          // An entry is valid only if some interface matches its name, directly or by wildcard,
          // and that interface has a service with the entry's service name.
          if ( (   dsiName.equals( intf.getId() ) ||  // direct matched?
                   dsiName.endsWith( "*" ) &&
                   dsiName.regionMatches( 0, intf.getId(), 0, dsiName.length() - 1) ) &&  
          // OR, wildcard matched?
              intf.getNamedService(ds.getServiceName()) != null  ) // this interface contains the service?
              return true;
      }
      return false;
  }

  private void cacheInfo( Map m, DefaultService newDs )
  {
    List services = (List)m.get( newDs.getProvider() );
    if ( services == null )
    {
      services = new ArrayList();
      m.put( newDs.getProvider(), services );
    }

      // keep the entries ordered by descending interface name length: the new entry
      // is inserted before the first entry whose interface name is not longer,
      // otherwise it is appended at the end

      int newDsLen = newDs.getInterfaceName().length();
      // Example: lengths [6,3] plus a new entry of length 4 gives [6,4,3]. Because of <=, a new
      // entry goes before older entries of the same length, so among equal lengths the entry read
      // last wins.
      ListIterator li = services.listIterator();
      while ( li.hasNext() )
      {
          DefaultService oldDs = (DefaultService)li.next();
          if ( oldDs.getInterfaceName().length() <= newDsLen )
          {
              li.previous();
              break; 
          }
      }
      // If the loop ran to the end without breaking, the iterator is past the last element and the
      // entry is appended.
      li.add( newDs );
  }

  private static class DefaultService
  {
      static DefaultService[] EMPTY_ARRAY = new DefaultService[0];
    private AppFramework m_provider;
    private String       m_serviceName;
    private String       m_interfaceName;

		  public DefaultService( AppFramework provider, String serviceName, String interfaceName )
			{
				m_provider      = provider;
				m_serviceName   = serviceName;
				m_interfaceName = interfaceName;
			}

      public AppFramework getProvider()
			{
				return m_provider;
			}

      public String getServiceName()
			{
				return m_serviceName;
			}

      public String getInterfaceName()
			{
				return m_interfaceName;
			}
  }

private interface ErrorHandler 
{
  void handle( final DefaultService ds );	
}
}
