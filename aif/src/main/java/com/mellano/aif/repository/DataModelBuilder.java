/*
 * Provides shared helpers for subclasses that turn XML elements into model objects. Attribute
 * readers map a missing or malformed attribute to false, 0 or an empty string. A traversal applies
 * a Visitor to child elements and collects the non-null results into a typed array. Customization
 * levels fall back from the element attribute to the configuration adapter and then to a caller
 * default. An ObjectState and an optional FileRepository are held for subclasses to pass to what
 * they build; the repository stays null until setRepository is called.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Attribute;
import mellano.core.jdom.DataConversionException;
import mellano.core.jdom.Element;

import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.ObjectState;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * abstract class with interface and helper methods for building datamodel objects from their xml representation (DataModelBuilder)
 * 
 * 
 */
public class DataModelBuilder {
	
	/**
	 * Written by DataTypeBuilder as the Version attribute of each serialized constant.
	 */
	protected static final String SUPPORTED_VERSION       = "2.0";
    protected static final String SUPPORTED_VERSION_1_0     = "1.0";
	protected static final String AIF_DEFAULT_CUSTOMIZATION_LEVEL = "0";	
	protected static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Subclasses pass this to the model objects and nested builders they create, so those objects
     * share one state.
     */
    private ObjectState m_State;

    protected FileRepository m_Repository = null;
    
    public DataModelBuilder(ObjectState state){
        m_State = state;
    }
    
    public DataModelBuilder(){
        this(new ObjectState());
    }
    
    public FileRepository getRepository(){
        return m_Repository;
    }
    
    public void setRepository(FileRepository repository){
        m_Repository = repository;
    }

    protected boolean boolVal(Element e, String atr) {
        Attribute attribute = e.getAttribute(atr);
        if (attribute == null)
            return false;
        try {
            // A value that cannot be read as a boolean is treated as false, the same as a missing
            // attribute.
            return attribute.getBooleanValue();
        } catch (DataConversionException dce) {
            return false;
        }
    }
    
    protected int intVal(Element e, String atr) {
        Attribute attribute = e.getAttribute(atr);
        if (attribute == null)
            return 0;
        try {
            // Example: "12" yields 12, while "abc" or a missing attribute yields 0, so a real 0
            // cannot be told apart from an unreadable value.
            return Integer.parseInt(attribute.getValue());
        } catch(NumberFormatException exp) {
            return 0;
        }   
    }

    protected String val(Element e, String atr) {
        Attribute attribute = e.getAttribute(atr);
        if (attribute == null)
            return "";
        return attribute.getValue();
    }

    /**
     * The configured level is used only when the adapter exists, the item is not marked
     * Unsupported, the value is non-null and it parses as an int. For example, a configured "abc"
     * falls back to defaultValue.
     */
    protected String getDefaultCustomizationLevel(String defaultValue){
        
        String defaultAttrCustomizationLevel = defaultValue;
        ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
        if(adapter != null){
            if (adapter.getDefaultCustomizationLevelSupport() != ConfigurationItemSupport.Unsupported && adapter.getDefaultCustomizationLevel() != null){
                //ConfigurationAdapter is supports reading customizationLevel from default configuration file  
                defaultAttrCustomizationLevel = adapter.getDefaultCustomizationLevel();
                try{
                    Integer.parseInt(defaultAttrCustomizationLevel);
                }catch(Exception e){
                    defaultAttrCustomizationLevel = defaultValue;
                }
            }
        }
        
        return defaultAttrCustomizationLevel;

    }
    
    protected String findDefaultCustomizationLevel(Element e, String type, String defaultAttrCustomizationLevel) {
        // A missing or empty attribute yields the default, because val maps a missing attribute to
        // "".
        return val(e, type).equals("") ? defaultAttrCustomizationLevel : val(e, type);
    }

    /**
     * 	visit children of an xml element and apply a visitor on them
     * 	will return an array (of the correct component type,not just Object[]) 
     * 	of the visitor's returned values that has type that the visitor returns (not nessesarily instances of that component type!)
     */
    protected Object[] traverse(Element e, String childName, Visitor v)
    {
    	// A null parent yields an empty array whose component type comes from the visitor's type,
    	// so callers can cast the result just as they would for a real element.
    	if(e == null)
        {
    		Object[] nullRes = EMPTY_OBJECT_ARRAY;
    		if(v != null && v.getType() != null)
            {
    			nullRes = v.getType();
    			if(nullRes.getClass().isArray())
    			{
    				if(Array.getLength(nullRes) > 0)
    				{
    					//if component is defined, there is no sense to create array with supercomponents.
    					nullRes = (Object[])Array.newInstance(nullRes.getClass().getComponentType(), 0);
    				}
    			} 
    			else
    			{
    				nullRes = (Object[])Array.newInstance(nullRes.getClass(), 0);
    			}
    		}
            return nullRes;
        }

    	// Only Element content is visited; text and other nodes are skipped, and null visitor
    	// results are dropped rather than stored.
    	List results = new ArrayList();
        List parms = e.getContent();

        for(Iterator iterator = parms.iterator(); iterator.hasNext();)
        {
        	Object o = iterator.next();
            if(o instanceof Element)
            {
            	Element subEl = (Element)o;
                if(childName == null || subEl.getName().equals(childName))
                {
                	Object outp = v.visit(subEl);
                	if(outp != null)
                	{
                		results.add(outp);
                	}
                }
            }
        }

        // Passing the visitor's type array to toArray makes the result's runtime type match it;
        // for example, Field.EMPTY_ARRAY gives a Field[] that callers may cast.
        Object[] retval = results.toArray(v.getType());
        return retval;
    }

	public ObjectState getState()
	{
		return m_State;
	}
	public void setState(ObjectState state)
	{
		m_State = state;
	}
    
    protected void setElementCustomizationLevels(ModelObject mo,Element e, String defaultLevel){
        
        // Each level is resolved on its own: the element's attribute first, then the configured
        // default, then defaultLevel.
        String atrCustomizationLevel = findDefaultCustomizationLevel(e, "CustomizationLevel", getDefaultCustomizationLevel(defaultLevel));
        String atrBaseCustomizationLevel = findDefaultCustomizationLevel(e, "BaseCustomizationLevel", getDefaultCustomizationLevel(defaultLevel));
        mo._setCustomizationLevelString(atrCustomizationLevel);
        mo._setBaseCustomizationLevelString(atrBaseCustomizationLevel);
        
    }
}
