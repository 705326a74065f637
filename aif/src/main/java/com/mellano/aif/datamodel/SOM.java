/*
 * Maps external object class names to Java model classes and keeps a per-class cache of created
 * model objects, keyed by object name. Callers resolve a name through getJavaClass, then find,
 * cache, create or remove objects. Each cached class keeps a name map for lookup and a list that
 * preserves insertion order for getObjects. The constructor flag decides which classes back six
 * common object names, and a separate table lists names that are recognized but rejected on
 * creation. Static helpers translate enum strings between the external CN-suffixed form and the
 * internal form using a fixed table.
 */
package com.mellano.aif.datamodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;
import mellano.epi.xml.IllegalValueException;

import com.mellano.aif.datamodel.postmapping.SnapAutoConversion;
import com.mellano.aif.datamodel.postmapping.SnapCboConnector;
import com.mellano.aif.datamodel.postmapping.SnapContextInfo;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapDataStore;
import com.mellano.aif.datamodel.postmapping.SnapDefaultValue;
import com.mellano.aif.datamodel.postmapping.SnapJdbcConnector;
import com.mellano.aif.datamodel.postmapping.SnapQueryClass;
import com.mellano.aif.datamodel.postmapping.SnapQueryMethod;
import com.mellano.aif.datamodel.postmapping.SnapQueryParameter;
import com.mellano.aif.datamodel.postmapping.SnapRelationalDataMap;
import com.mellano.aif.datamodel.postmapping.SnapRelationalValueMap;
import com.mellano.aif.datamodel.postmapping.SnapStoredProcedureConnector;
import com.mellano.aif.datamodel.postmapping.SnapSubQueryMethod;
import com.mellano.aif.datamodel.postmapping.SnapValidation;
import com.mellano.aif.datamodel.postmapping.SnapValueMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlConnector;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataStore;
import com.mellano.aif.datamodel.postmapping.SnapXmlValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SOM
{
    /**
     * Maps an external class name to a Java class and is filled once by the constructor; names
     * absent here are treated as unknown.
     */
    private Map<String,Class>                    snapToJava                  = new HashMap<String,Class>();
    /**
     * Holds recognized names that cannot be created: getOrCreate by name throws for them instead
     * of returning null, and isCurrentlyNotSupported reports them.
     */
    private Map<String,Class>                    notCurrentlySupportedObjects= new HashMap<String,Class>();
    /**
     * For each enum class, maps an external value to an internal value; it is built once when the
     * class loads and shared by all instances.
     */
    private final static Map<Class,Map>          snapToJavaEnum              = buildEnumMap();
    
    /**
     * Holds one ClassCache per concrete Java class, keyed by the object's runtime class, so
     * instances of a subclass go into their own entry.
     */
    private Map<Class,ClassCache>                dmtObjects;
    
    
    public SOM( boolean useSnap )
    {
        dmtObjects    = new HashMap<Class,ClassCache>();
        
        // map snap class names to DMT classes
        buildSnapToJavaMap( useSnap );

    }
    
    /**
     * Returns a new list in insertion order, or an empty list when the class has never been
     * cached; changing it does not affect the cache.
     */
    public List<OmdObject> getObjects( Class cls )
    {
        ArrayList<OmdObject>        objs    = new ArrayList<OmdObject>();
        
        ClassCache clsCache = dmtObjects.get( cls );
        if ( clsCache != null )
        {
            objs.addAll( clsCache.objs );
        }

        return ( objs );
    }
    
    /**
     * Keeps the first object under a given name: a second object of the same class and name is
     * rejected with false and left out of both the map and the list.
     */
    public boolean cacheObject( OmdObject obj )
    {
        ClassCache clsCache = dmtObjects.get( obj.getClass() );
        if ( clsCache == null )
        {
            clsCache = new ClassCache();
            dmtObjects.put( obj.getClass(), clsCache );
        }

        if ( clsCache.cache.containsKey( obj.getObjName() ) )
        {
            return false;
        }
        
        clsCache.cache.put( obj.getObjName(), obj );
        clsCache.objs.add( obj );
        
        return true;
    }
    
    
    /**
     * Returns null both for an unmapped class name and for an unknown id.
     */
    public OmdObject find( String snapClsName, String id )
    {
        Class cls   = getJavaClass( snapClsName );
        if ( cls == null )
        {
            return null;
        }
        
        return find( cls, id );
    }

    public OmdObject find( Class cls, String id )
    {
        ClassCache  clsCache    = dmtObjects.get( cls );
        if ( clsCache != null )
        {
            return clsCache.cache.get( id );
        }
    
        return null;
    }
    
    /**
     * Removes by id from the map and drops the same instance from the list; returns null if the
     * class or the id is unknown.
     */
    public OmdObject remove( Class cls, String id )
    {
        ClassCache  clsCache    = dmtObjects.get( cls );
        if ( clsCache != null )
        {
            OmdObject       old     = clsCache.cache.remove( id );
            clsCache.objs.remove( old );
            
            return old;
        }
        return null;
    }
    
    /**
     * Returns the given object whenever its class has a cache, whether or not that object was
     * actually held; null input or an uncached class gives null.
     */
    public OmdObject remove( OmdObject obj )
    {
        if ( obj == null )
        {
            return null;
        }
        
        ClassCache  clsCache    = dmtObjects.get( obj.getClass() );
        if ( clsCache != null )
        {
            clsCache.cache.remove( obj.getObjName() );
            clsCache.objs.remove( obj );
            
            return obj;
        }
        return null;
    }
    
    
    /**
     * Has three outcomes: a mapped name delegates to the class overload, a name in the unsupported
     * table throws DataMapUnsupportedException carrying the id, and any other name returns null.
     */
    public OmdObject getOrCreate( String snapClsName, String id ) throws IllegalValueException, DataMapUnsupportedException
    {
        Class cls   = getJavaClass( snapClsName );
        if ( cls == null )
        {
            if ( notCurrentlySupportedObjects.containsKey( snapClsName ) )
            {
                throw new DataMapUnsupportedException( id );
            }
            
            return null;
        }
        
        return getOrCreate( cls, id );
    }
    
    /**
     * Creates the object on first request, which needs an accessible no-argument constructor; any
     * failure there is wrapped in IllegalValueException. The name is set before storing, and the
     * map key is read back from getObjName, so the key is whatever that setter keeps. Repeated
     * calls with the same id return the same instance.
     */
    public OmdObject getOrCreate( Class cls, String id ) throws IllegalValueException
    {
        ClassCache  clsCache    = dmtObjects.get( cls );
        if ( clsCache == null )
        {
            clsCache = new ClassCache();
            dmtObjects.put( cls, clsCache );
        }
        
        OmdObject   obj         = clsCache.cache.get( id );
        if ( obj == null )
        {
            try
            {
                obj = ( OmdObject ) cls.newInstance();
            }
            catch ( Exception ex )
            {
                throw new IllegalValueException( "Cannot create object from Class - " + cls.getName(), ex );
            }
            
            obj.setObjName( id );
            clsCache.cache.put( obj.getObjName(), obj );
            clsCache.objs.add( obj );
        }

        return obj;
    }
    
    
    /**
     * A class without a table passes the value through unchanged, while a class with a table
     * returns null for a value not in it. For example, Direction with "bothCN" gives "both", and
     * Direction with "foo" gives null.
     */
    public static String convertSnapEnum( Class enumClass, String snapEnum )
    {
        Map<String,String>  enums   = snapToJavaEnum.get( enumClass );
        
        if ( enums != null )
        {
            return enums.get( snapEnum );
        }
        
        return snapEnum;        
    }
    
    /**
     * Does the reverse of convertSnapEnum: it scans the table for an entry whose internal value
     * equals the enum's toString and returns its external key, so "pkMap" for ValueMapKind gives
     * "pkMapCN". With no match or no table, the internal string comes back unchanged. The values
     * in each table are distinct, so hash order does not change the result.
     */
    public static String convertEnumToString( Class enumClass, mellano.epi.reflect.Enum snapEnum )
    {
        String      enumValue   = snapEnum.toString();
        
        // reverse lookup: find the snap key mapped to this value
        Map         enums       = snapToJavaEnum.get( enumClass );
        if ( enums != null )
        {
            Set         keys    = enums.keySet();
            Iterator    it      = keys.iterator();
            String      key;
            String      value;
            
            while ( it.hasNext() )
            {
                key     = ( String ) it.next();
                value   = ( String ) enums.get( key );
                
                if ( value.equals( enumValue ) )
                {
                    return key;
                }
            }
        }

        return enumValue;        
    }
    
    public Class getJavaClass( String snapClass )
    {
        return  snapToJava.get( snapClass );
    }

    public boolean isCurrentlyNotSupported( String className )
    {
        return notCurrentlySupportedObjects.containsKey( className );
    }
    
    
    /**
     * Only names in the supported table count; unsupported and unknown names both give false.
     */
    public boolean isValidObject( String className )
    {
        return snapToJava.containsKey( className );
    }
        
    /**
     * The six common names map to either the snap classes or the plain model classes, depending on
     * the flag. The connector and store names map to the same classes either way.
     */
    private void buildSnapToJavaMap( boolean useSnap )
    {
        /*
            CommonObjects:
            ==============
            DataMap
            ValueMap
            DefaultValue
            Validation
            ContextInfo
            AutoConversion
        */
        if ( useSnap )
        {
            snapToJava.put( "DataMap",                      SnapDataMap.class               );
            snapToJava.put( "ValueMap",                     SnapValueMap.class              );
            snapToJava.put( "DefaultValue",                 SnapDefaultValue.class          );
            snapToJava.put( "Validation",                   SnapValidation.class            );
            snapToJava.put( "ContextInfo",                  SnapContextInfo.class           );
            snapToJava.put( "AutoConversion",               SnapAutoConversion.class        );
        }
        else
        {
            snapToJava.put( "DataMap",                      DataMap.class                   );
            snapToJava.put( "ValueMap",                     ValueMap.class                  );
            snapToJava.put( "DefaultValue",                 DefaultValue.class              );
            snapToJava.put( "Validation",                   Validation.class                );
            snapToJava.put( "ContextInfo",                  ContextInfo.class               );
            snapToJava.put( "AutoConversion",               AutoConversion.class            );
        }
        
        /*
            Supported Applications:
            =======================
            CboConnector, DataStore, JdbcConnector, StoredProcedureConnector, XmlConnector
        */
        snapToJava.put( "CboConnector",                 SnapCboConnector.class          );
        snapToJava.put( "DataStore",                    SnapDataStore.class             );
        snapToJava.put( "JdbcConnector",                SnapJdbcConnector.class         );
        snapToJava.put( "StoredProcedureConnector",     SnapStoredProcedureConnector.class     );
        snapToJava.put( "XmlConnector",                 SnapXmlConnector.class          );
    
        /*
            Current Not Supported Objects:
            ==============================
            RelationalDataMap, RelationalValueMap, XmlDataMap, XmlDataStore, XmlValueMap
            QueryClass, QueryMethod, QueryParameter, SubQueryMethod
        */
        notCurrentlySupportedObjects.put( "RelationalDataMap",          SnapRelationalDataMap.class             );
        notCurrentlySupportedObjects.put( "RelationalValueMap",         SnapRelationalValueMap.class            );
        notCurrentlySupportedObjects.put( "XmlDataMap",                 SnapXmlDataMap.class                    );
        notCurrentlySupportedObjects.put( "XmlDataStore",               SnapXmlDataStore.class                  );
        notCurrentlySupportedObjects.put( "XmlValueMap",                SnapXmlValueMap.class                   );
        notCurrentlySupportedObjects.put( "QueryClass",                 SnapQueryClass.class                    );
        notCurrentlySupportedObjects.put( "QueryMethod",                SnapQueryMethod.class                   );
        notCurrentlySupportedObjects.put( "QueryParameter",             SnapQueryParameter.class                );
        notCurrentlySupportedObjects.put( "SubQueryMethod",             SnapSubQueryMethod.class                );
    }
    
    
    /**
     * External enum strings end in CN; the table pairs each one with its internal value, for
     * Direction and ValueMapKind only.
     */
    private static Map<Class,Map> buildEnumMap()
    {
        Map<Class,Map>  map     = new HashMap<Class,Map>();
        Map             dirEnums;
        Map             kindEnums;
        
        dirEnums    = new HashMap();
        dirEnums.put( "intermediateToDomainCN", "intermediateToBiz" );
        dirEnums.put( "domainToIntermediateCN", "bizToIntermediate" );
        dirEnums.put( "bothCN",                 "both"              );
        
        map.put( Direction.class, dirEnums );
        
        kindEnums   = new HashMap();
        kindEnums.put( "normalCN",              "normal"            );
        kindEnums.put( "pkMapCN",               "pkMap"             );
        kindEnums.put( "classMapCN",            "classMap"          );
        kindEnums.put( "iteratorCN",            "iterator"          );
        kindEnums.put( "relationalCN",          "relational"        );
        kindEnums.put( "fkMapCN",               "fkMap"             );
        kindEnums.put( "thisMapCN",             "thisMap"           );
        
        
        map.put( ValueMapKind.class, kindEnums );
        
        return map;
    }
    
    /**
     * Gives two views of the same objects: the map allows lookup by name and the list keeps
     * insertion order. Every add and remove in this class updates both.
     */
    private static class ClassCache
    {
        Map<String,OmdObject>       cache   = new HashMap<String,OmdObject>();
        List<OmdObject>             objs    = new ArrayList<OmdObject>();
    }
}
