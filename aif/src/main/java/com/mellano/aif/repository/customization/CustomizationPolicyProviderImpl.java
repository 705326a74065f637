/*
 * Decides, for each model object and field, whether customization may override a value or must
 * keep it read-only, using rules read from an XML policy resource. The constructor parses that
 * resource with JAXB into three lookup tables, keyed by model type, lowercased field name and
 * current value, and also builds a table that maps element-level policies to customization
 * policies. A query first tries fixed shortcuts: a disabled policy, internal attribute names,
 * matching customization levels and attribute metadata. Only then does it fall through to the
 * tables, most specific key first, and it ends at READ_ONLY. Each loaded rule set is cached under
 * its resource URL, so a non-forced reload can restore it without parsing.
 */
package com.mellano.aif.repository.customization;

import mellano.jf.workenv.repository.ElementCustomizationPolicy;
import mellano.jf.workenv.repository.IElementMetaData;

import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapterHelper;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.AttributeMetadata;
import com.mellano.aif.genmodel.AttributeMetadataJF;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.util.ConfigurationHelper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Default implementation of CustomizationPolicyProvider. 
 * Loads policy from the configured customization policy path, falling back to
 * "com/mellano/aif/repository/customization/default_customization_policy.xml" 
 */
public class CustomizationPolicyProviderImpl extends CustomizationPolicyProvider
{
	/**
	 * Table key used for a current value that is null or the empty string, so policy entries can
	 * target unset values.
	 */
	public static final String NULLVALUE_KEY = "null";
	/**
	 * Wildcard model type whose table entries apply to any type that has no entry of its own; a
	 * single-key CAN_OVERRIDE entry under this key disables the whole policy.
	 */
	public static final String ANYTYPE_KEY = "any";
	
	/**
	 * Names are matched case-sensitively, which is why both the lower-initial and upper-initial
	 * spellings are listed.
	 */
	private static final List<String> aifInternalAttrList = initializeAifInternalAttributesList();
	
	/**
	 * Set by populateMaps or restored from the cache; while it is true, both lookup methods answer
	 * CAN_OVERRIDE.
	 */
	protected boolean disabled = false;
	
	/**
	 * Maps model type to decision, filled from policy entries that have no field name.
	 */
	protected Map<String, CustomizationPolicy> singleKeyDecisionsMap = new HashMap<String, CustomizationPolicy>();
	/**
	 * Maps model type to lowercased field name to decision, filled from entries that have a field
	 * but no current value.
	 */
	protected Map<String, Map<String, CustomizationPolicy>> doubleKeyDecisionsMap = new HashMap<String, Map<String, CustomizationPolicy>>();
	/**
	 * Maps model type to lowercased field name to current value string to decision.
	 */
	protected Map<String, Map<String, Map<String, CustomizationPolicy>>> tripleKeyDecisionsMap = new HashMap<String, Map<String, Map<String, CustomizationPolicy>>>();
	/**
	 * Maps each static ElementCustomizationPolicy constant to the CustomizationPolicy of the same
	 * name; used to decide for Attribute model objects.
	 */
	protected Map<ElementCustomizationPolicy, CustomizationPolicy> attrsPolicy = new HashMap<ElementCustomizationPolicy, CustomizationPolicy>();

	/**
	 * Holds one snapshot of the tables and the disabled flag for each resolved policy URL.
	 */
	protected Map<URL, CustomizationPolicyMaps> cachedPolicies = new HashMap<URL, CustomizationPolicyMaps>();
	
	
    /**
     * The load is forced, so construction always parses the resource instead of reusing a cached
     * snapshot.
     */
    protected CustomizationPolicyProviderImpl()
    {
    	loadPolicy(true);
    }

    public void reloadPolicy()
    {
    	reloadPolicy(true);
    }
    
    /**
     * All tables and the disabled flag are cleared first, so rules from an earlier load cannot
     * survive. With forceReload false, a cached snapshot for the same URL replaces them instead of
     * a fresh parse.
     */
    public void reloadPolicy(boolean forceReload)
    {
    	disabled = false;
    	singleKeyDecisionsMap.clear();
    	doubleKeyDecisionsMap.clear();
    	tripleKeyDecisionsMap.clear();
    	attrsPolicy.clear();
    	
    	loadPolicy(forceReload);
    }
    
    protected int cacheSize()
    {
    	return 2000;
    }
	
    /**
     * Builds the fixed list of internal attribute names that policy never blocks.
     */
    private static List<String> initializeAifInternalAttributesList() {
		List<String> attrList = new ArrayList<String>();
		attrList.add("customParamClassNames");
		attrList.add("operationResultsClassName");
		attrList.add("operationInputsClassName");
		attrList.add("CustomParamClassNames");
		attrList.add("OperationResultsClassName");
		attrList.add("OperationInputsClassName");
		attrList.add("ArtifactProvider");
		return attrList;
	}
    
	private static boolean isAttributeAifInternal(String attrToBeChecked) {
		if (aifInternalAttrList.contains(attrToBeChecked))
			return true;
		
		return false;
	}
    
    /**
     * Answers true for every artifact, container, level and context.
     */
    public boolean shouldGenerateCustomized(
    		Artifact artifact, 
    		ArtifactContainer container, 
    		int targetCustomizationLevel, 
    		GenerationContext context)
    {
    	return true;
    }
    
    /**
     * Checks run in this order: disabled flag, internal attribute name, base customization level
     * equal to the target, Attribute metadata, field already customized at the target level, and
     * finally the policy tables. The first check that decides wins. As implemented here,
     * getAttributePolicyDecision never returns null, so an Attribute whose base level differs from
     * the target is settled by its metadata and never reaches the tables.
     */
    public CustomizationPolicy getCustomizationPolicy(
			ModelObject modelObject, 
			String field,
			int targetCustomizationLevel)
    {
    	String fieldInLowerCase = null;
    	CustomizationPolicy decision = null;

		if (disabled) {
			decision = CustomizationPolicy.CAN_OVERRIDE;
			return decision;
    	}
		
		//setting the decision as CAN_OVERRIDE, which will still add the field in custom. 
		if(isAttributeAifInternal(field))
		{
			decision = CustomizationPolicy.CAN_OVERRIDE;
    		return decision;
		}
		// The field is lowercased when it is non-null because populateMaps stores table keys in
		// lower case.
		if (decision == null && field != null) {
    		fieldInLowerCase = field.toLowerCase();
		} else {
			fieldInLowerCase = field;
		}			
		
    	// An object whose base level is the target level can be changed freely at that level.
    	if (modelObject.getBaseCustomizationLevel() == targetCustomizationLevel) {
        	decision = CustomizationPolicy.CAN_OVERRIDE;
    	}
    	
    	if (decision == null && modelObject instanceof Attribute) {
			decision = getAttributePolicyDecision((Attribute) modelObject);    		
    	}
    		
    	// This applies only when the object was last customized at the target level. A field
    	// already present in its current-level customizations stays overridable; the lowercased
    	// name is tried first, then the name as given.
    	if (decision == null && fieldInLowerCase != null){
    		if (modelObject.getCustomizationLevel() == targetCustomizationLevel){
    			Map<String, Object> lastCusts = modelObject.getCurrentLevelCustomized();    	
    			if (lastCusts != null) {
    				if (lastCusts.containsKey(fieldInLowerCase)){
    					decision = CustomizationPolicy.CAN_OVERRIDE;
    				}				
    			}    			
    		}    		
    	}
    	
    	if (decision == null && field != null){
    		if (modelObject.getCustomizationLevel() == targetCustomizationLevel){
    			Map<String, Object> lastCusts = modelObject.getCurrentLevelCustomized();    	
    			if (lastCusts != null) {
    				if (lastCusts.containsKey(field)){
    					decision = CustomizationPolicy.CAN_OVERRIDE;
    				}				
    			}    			
    		}    		
    	}
    	
		if (decision == null) {
			// The type key is the simple class name, e.g. "a.b.Operation" becomes "Operation". For
			// an unqualified name, lastIndexOf returns -1, so substring(0) keeps the whole name.
			String className = modelObject.getClass().getName ();
			String type = className.substring (className.lastIndexOf ('.') + 1);
			String currVal = null;
			if (fieldInLowerCase != null) {
				// try to find the value for the attribute
				try {
					// Finds the bean property whose name matches the field, ignoring case, and
					// reads it through its getter. The first matching name ends the search even
					// when that property has no getter.
					BeanInfo beanInfo = Introspector.getBeanInfo (modelObject.getClass ());
					PropertyDescriptor[] props = beanInfo.getPropertyDescriptors ();
					for (int i=0;i<props.length;i++) {
						PropertyDescriptor desc = props [i];
						if (desc.getName ().equalsIgnoreCase (fieldInLowerCase)) {
							Method reader = desc.getReadMethod ();
							if (reader != null) {
								Object obj = reader.invoke (modelObject);
								if (obj != null) {
									currVal = obj.toString ();
								}
							}
							break;
						}
					}
				} catch (Exception ex) {
					// Any introspection or invocation failure is printed and leaves currVal null,
					// so the table lookup then uses the "null" value key.
					ex.printStackTrace ();
				}
			}
			// The value passed on is the property's toString form, or null when the property is
			// unset or unreadable.
			decision = getCustomizationPolicy (type, fieldInLowerCase, currVal);
		}
    	
        return decision;
    }
    
    /**
     * Looks up a decision from the most specific rule to the least: triple key for the type, then
     * for "any"; double key for the type, then for "any"; single key for the type, then for "any";
     * and finally defaultPolicy. For example, type "Operation", field "Name" and value "" check
     * tripleKeyDecisionsMap["Operation"]["name"]["null"] first.
     */
    public CustomizationPolicy getCustomizationPolicy(
			String modelObjectType, 
			String field,
			String currentValue)
    {
    	CustomizationPolicy decision = null;
    	
    	// A non-null decision set here or just below makes every table lookup in this method skip.
    	if (disabled) {
    		decision = CustomizationPolicy.CAN_OVERRIDE;
    	}
    	
    	if(isAttributeAifInternal(field))
    		decision = CustomizationPolicy.CAN_OVERRIDE;
    	    	      	
    	if (field != null) {
    		// Lowercased to match the keys written by populateMaps.
    		field = field.toLowerCase();
    	}
    	
    	// triple key decision with specific type
    	if (decision == null) {
    		// A null type or field skips the triple and double tables, and a null type also skips
    		// the single table, which leaves only defaultPolicy.
    		if (modelObjectType != null && field != null) {
    			decision = checkTripleKeyDecision (modelObjectType, field, currentValue);
    			if (decision == null) {
    				decision = checkTripleKeyDecision (CustomizationPolicyProviderImpl.ANYTYPE_KEY, field, currentValue);
    			}
    		}
    	}

    	// double key decision with specific type
    	if (decision == null) {
    		if (modelObjectType != null && field != null) {
    			decision = checkDoubleKeyDecision (modelObjectType, field);
    			if (decision == null) {
    				// check anytype double key decision
    				decision = checkDoubleKeyDecision (CustomizationPolicyProviderImpl.ANYTYPE_KEY, field);
    			}
    		}
    	}

    	// single key decision with specific type
    	if (decision == null) {
    		if (modelObjectType != null) {
    			decision = singleKeyDecisionsMap.get (modelObjectType);
    			if (decision == null) {
    				// check anytype single key decision
    				decision = singleKeyDecisionsMap.get (CustomizationPolicyProviderImpl.ANYTYPE_KEY);
    			}
    		}
    	}
    	
    	// default decision
    	if (decision == null) {   		
    		decision = defaultPolicy();    		
    	}
    	
        return decision;
    }
    
    /**
     * Parses the policy resource into a PolicyType, builds the tables from it and stores a
     * snapshot in cachedPolicies under the resource URL.
     */
    protected void loadPolicy(boolean forceReload) 
    {
    	PolicyType policy = null;
    	try {
    		InputStream is = getPolicyAsStream(forceReload);
    		// A null stream is also returned when neither the configured nor the default resource
    		// can be found; the tables are then left untouched.
    		if (is == null) {
    			// policy maps were restored from cache
    			return;
    		}
    		
    		// initialize context on package name
    		String className = ObjectFactory.class.getName();
    		// The package is taken from ObjectFactory so the context covers every class generated
    		// alongside it; if that fails, the context is built from ObjectFactory alone.
    		int lastDot = className.lastIndexOf('.');
    		String packageName = className.substring(0, lastDot);
			JAXBContext context = null;
			try {
				context = JAXBContext.newInstance(packageName);
			} catch (JAXBException e) {
				context = JAXBContext.newInstance(ObjectFactory.class);
			}
    		
			Unmarshaller unmarshaller = context.createUnmarshaller();
			@SuppressWarnings("unchecked")
			JAXBElement<PolicyType> element = (JAXBElement<PolicyType>) unmarshaller.unmarshal(is);
			policy = element.getValue();
	
			is.close();
    	} catch (Exception e) {
			// Any failure while reading, parsing or casting is printed and leaves policy null.
			e.printStackTrace();
		}
		
		if (policy == null) {
			// in case if an error occurred and policy was not generated
			policy = new ObjectFactory().createPolicyType();
		}
		
		CustomizationPolicyMaps maps = new CustomizationPolicyMaps();
		populateMaps(policy, maps);
		populateAttrsMap(maps);

		// The URL is resolved with the same loader logic that getPolicyAsStream uses, so the cache
		// key matches the one used for later lookups.
		URL policyUrl = getPolicyUrl(getCustomizationPolicyProviderClassLoader());
		cachedPolicies.put(policyUrl, maps);
    }

    /**
     * Starts from this class's loader. When a configuration adapter exists, the loader is replaced
     * by the one ConfigurationHelper returns for the adapter's configuration resource path.
     */
    private ClassLoader getCustomizationPolicyProviderClassLoader() {
    	ClassLoader loader = CustomizationPolicyProviderImpl.class.getClassLoader();
    	ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
    	if (adapter != null) {
    		String[] resourcePath = ConfigurationAdapterHelper.getConfigurationResourcePath(adapter);
    		loader = ConfigurationHelper.getClassLoaderForPath(loader, resourcePath);
    	}
		return loader;
	}

    /**
     * Sorts each entry by the keys it carries. An entry with no field name becomes a single-key
     * rule, one with a field but no current value a double-key rule, and one with both a
     * triple-key rule. A later entry with the same keys replaces an earlier one. Entries go into
     * the instance tables, which are then copied into maps.
     */
    protected void populateMaps(PolicyType policy, CustomizationPolicyMaps maps)
    {
    	if (policy == null) {
    		return;
    	}
    	
		List<PolicyEntryType> entries = policy.getPolicyEntry();
		Iterator<PolicyEntryType> itr = entries.iterator();
		while (itr.hasNext()) {
			PolicyEntryType entry = itr.next();
			String modelType = entry.getModelObject();
			String field = entry.getFieldName();
			if (field != null) {
				field = field.toLowerCase();
			}
			String currVal = entry.getCurrentValue();
			CustomizationPolicy decision = entry.getCustomizationPolicy();
			
			// single key decision
			if (field == null) {
				singleKeyDecisionsMap.put (modelType, decision);
				
				// An entry with type "any", no field and CAN_OVERRIDE turns the whole policy off.
				if (decision == CustomizationPolicy.CAN_OVERRIDE && 
					CustomizationPolicyProviderImpl.ANYTYPE_KEY.equals (modelType)) {
					// disable policy
					disabled = true;
					maps.setDisabled(disabled);
				}
			
				continue;
			}
			
			if (currVal == null) {
				// double key decision
				Map<String, CustomizationPolicy> fields = doubleKeyDecisionsMap.get (modelType);
				if (fields == null) {
					fields = new HashMap<String, CustomizationPolicy>();
					doubleKeyDecisionsMap.put (modelType, fields);
				}
				
				fields.put (field, decision);
			} else {
				// triple key decision
				Map<String, Map<String, CustomizationPolicy>> fieldsMap = tripleKeyDecisionsMap.get (modelType);
				if (fieldsMap == null) {
					fieldsMap = new HashMap<String, Map<String, CustomizationPolicy>>();
					tripleKeyDecisionsMap.put (modelType, fieldsMap);
				}
				
				Map<String, CustomizationPolicy> valuesMap = fieldsMap.get (field);
				if (valuesMap == null) {
					valuesMap = new HashMap<String, CustomizationPolicy>();
					fieldsMap.put (field, valuesMap);
				}
				
				valuesMap.put (currVal, decision);
			}
		}
		
		// transfer content to maps cache
		if (singleKeyDecisionsMap instanceof HashMap) {
			// The cache setters take HashMap, so the copy happens only while the fields hold
			// HashMaps. HashMap.clone is shallow: the cached outer map is separate, but the nested
			// field and value maps are shared.
			maps.setSingleKeyDecisionsMap((HashMap<String, CustomizationPolicy>) singleKeyDecisionsMap);
		}
		if (doubleKeyDecisionsMap instanceof HashMap) {
			maps.setDoubleKeyDecisionsMap((HashMap<String, Map<String, CustomizationPolicy>>) doubleKeyDecisionsMap);		
		}
		if (tripleKeyDecisionsMap instanceof HashMap) {
			maps.setTripleKeyDecisionsMap((HashMap<String, Map<String, Map<String, CustomizationPolicy>>>) tripleKeyDecisionsMap);
		}
    }
    
    /**
     * Collects every static field of ElementCustomizationPolicy whose type is that class, reads
     * its value and maps it to the CustomizationPolicy constant with the same name.
     */
    protected void populateAttrsMap(CustomizationPolicyMaps maps) 
    {
    	Class clazz = ElementCustomizationPolicy.class;
    	Field[] fields = clazz.getDeclaredFields();
    	int len = (fields == null) ? 0 : fields.length;
    	for (int i=0; i<len; i++) {
    		Field f = fields[i];
    		int modifires = f.getModifiers();
    		if (Modifier.isStatic(modifires)) {
    			// we are interested to scan only static fields
    			Class type = f.getType();
    			if (type == clazz) {
    				// this is what we are looking for - field with type ElementCustomizationPolicy
    				f.setAccessible(true);
    				try {
    					ElementCustomizationPolicy elementPolicy = (ElementCustomizationPolicy) f.get(null);
    					String name = elementPolicy.toString();
    					// valueOf throws for a name with no matching CustomizationPolicy constant.
    					// The failure is printed and that element policy gets no entry, so
    					// attributes using it fall back to defaultAttributePolicy.
    					CustomizationPolicy attrPolicy = CustomizationPolicy.valueOf(name);
    					attrsPolicy.put(elementPolicy, attrPolicy);
    				} catch (Exception ex) {
    					ex.printStackTrace();
    				}
    			}
    		}
    	}
    	
		// transfer content to maps cache
		if (attrsPolicy instanceof HashMap) {
			maps.setAttrsPolicy((HashMap<ElementCustomizationPolicy, CustomizationPolicy>) attrsPolicy);
		}
    }
    
    /**
     * Uses the configured customization policy path when it is non-empty. Any failure while
     * reading the configuration falls back to the bundled default resource name.
     */
    protected String policyFileName() {
    	try {
	    	ConfigurationAdapter configurationAdapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
	    	if (configurationAdapter != null) {
	    		String customizationPolicyPath = configurationAdapter.getCustomizationPolicyPath();
	    		if (customizationPolicyPath != null && customizationPolicyPath.length() > 0) {
	    			return customizationPolicyPath;
	    		}
	    	}
    	} catch (Exception exp) {
    		// ignore, will use default policy
    	}
    	return defaultPolicyFileName();
    }
    
    protected String defaultPolicyFileName() {
    	return "com/mellano/aif/repository/customization/default_customization_policy.xml";
    }

    /**
     * Resolves the policy URL. Unless forced, it restores a cached snapshot for that URL into the
     * instance fields and returns null; otherwise it opens the resource for loadPolicy, which
     * closes the stream after parsing.
     */
    protected InputStream getPolicyAsStream(boolean forceReload) throws IOException 
    {   
    	// Return InputStream or null if restored from cache
    	
    	InputStream is = null;
    	
    	ClassLoader loader = getCustomizationPolicyProviderClassLoader();
    	URL policyUrl = getPolicyUrl(loader);
    	
		if (policyUrl != null) {
			if (!forceReload) {
				CustomizationPolicyMaps cachedPolicy = cachedPolicies.get(policyUrl);
				if (cachedPolicy != null) {
					// The cache getters return fresh copies of the outer maps, so a later clear in
					// reloadPolicy does not empty the cached snapshot.
					singleKeyDecisionsMap = cachedPolicy.getSingleKeyDecisionsMap();
					doubleKeyDecisionsMap = cachedPolicy.getDoubleKeyDecisionsMap();
					tripleKeyDecisionsMap = cachedPolicy.getTripleKeyDecisionsMap();
					attrsPolicy = cachedPolicy.getAttrsPolicy();
					disabled = cachedPolicy.isDisabled();
					return null;
				}
			}
			
			URLConnection conn = policyUrl.openConnection();
			
			// always read the current file content, not a cached copy
			conn.setUseCaches(false);
			conn.setDoInput(true);
			
			is = conn.getInputStream();    		
		}
        return is;
    }
    
    /**
     * Falls back to the default resource name when the loader cannot find the configured one.
     */
    private URL getPolicyUrl(ClassLoader loader) {
    	URL policyUrl = loader.getResource(policyFileName());
    	if (policyUrl == null) {
    		policyUrl = loader.getResource(defaultPolicyFileName());
    	}
    	return policyUrl;
	}

	/**
	 * Returns null when the type, field or value key is absent, so the caller can try a broader
	 * rule.
	 */
	protected CustomizationPolicy checkTripleKeyDecision(String modelObjectType, String field, String value)
    {
        CustomizationPolicy res = null;
        
		Map<String, Map<String, CustomizationPolicy>> fieldsMap = tripleKeyDecisionsMap.get(modelObjectType);
		Map<String, CustomizationPolicy> valsMap = (fieldsMap != null) ? fieldsMap.get(field) : null;
		// null or empty current values are looked up under the string "null"
		String key = (value == null || value.equals("")) ? CustomizationPolicyProviderImpl.NULLVALUE_KEY : value;
		res = (valsMap == null) ? null : valsMap.get(key);
		
		return res;
    }
    
    /**
     * Returns null when either the type or the field key is absent.
     */
    protected CustomizationPolicy checkDoubleKeyDecision(String modelObjectType, String field)
    {
        CustomizationPolicy res = null;
    	
		Map<String, CustomizationPolicy> fieldsMap = 
			doubleKeyDecisionsMap.get(modelObjectType);

		res = (fieldsMap == null) ? null : fieldsMap.get(field);
		
        return res;
    }
    
    /**
     * Looks up the given type alone, without the "any" fallback that getCustomizationPolicy
     * applies.
     */
    protected CustomizationPolicy checkSingleKeyDecision(String modelObjectType)
    {
        CustomizationPolicy res = null;
        
		res = singleKeyDecisionsMap.get(modelObjectType);
		
        return res;
    }
    
    /**
     * Only attributes whose metadata is AttributeMetadataJF carry an element policy. Any other
     * metadata, or an element policy with no entry in attrsPolicy, prints a warning and yields
     * defaultAttributePolicy.
     */
    protected CustomizationPolicy getAttributePolicyDecision(Attribute attribute)
    {
       CustomizationPolicy res = null;
       AttributeMetadata meta = attribute.getType();
       if (meta instanceof AttributeMetadataJF) {
    	   AttributeMetadataJF metaJF = (AttributeMetadataJF) meta;
    	   IElementMetaData elementMD = metaJF.getElementMetaData();
    	   ElementCustomizationPolicy elementPolicy = elementMD.getCustomizationPolicy();
    	   
    	   res = (CustomizationPolicy)attrsPolicy.get(elementPolicy);
       }

       if (res == null) {
    	   // this is unlikely but is possible
    	   System.out.println("Warning: can't find policy for: " + attribute);
    	   res = defaultAttributePolicy();
       }
       
       return res;
    }
    
    /**
     * Returned when no table rule matches; a subclass can override it to change that fallback.
     */
    protected CustomizationPolicy defaultPolicy()
    {
        return CustomizationPolicy.READ_ONLY;
    }
    
    protected CustomizationPolicy defaultAttributePolicy()
    {
        return CustomizationPolicy.READ_ONLY;
    }
    
    /**
     * Size-bounded map kept in insertion order: a put that makes the size exceed maxSize removes
     * the oldest entry. For example, with maxSize 2 the third put evicts the first. A non-positive
     * constructor argument keeps the limit at 1000.
     */
    protected class ResultsCache<K,V> extends LinkedHashMap<K, V>
    {
    	protected int maxSize = 1000;
    	
    	protected ResultsCache(int maxSize)
    	{
    		if (maxSize > 0) {
    			this.maxSize = maxSize;
    		}
    	}
    	
    	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) 
    	{
    		boolean res = this.size() > this.maxSize;

    		return res;
    	}
    }

	@Override
	public CustomizationPolicy getCustomizationPolicy(Interface intf, String field, int targetCustomizationLevel) {
		
		// Delegates to the ModelObject overload, so interfaces go through the same checks as any
		// model object.
		return getCustomizationPolicy((ModelObject)intf, field, targetCustomizationLevel);
	}

	@Override
	public CustomizationPolicy getCustomizationPolicy(
			Operation operation, String field, int targetCustomizationLevel) {
		
		// Delegates to the ModelObject overload, so operations go through the same checks as any
		// model object.
		return getCustomizationPolicy((ModelObject)operation, field, targetCustomizationLevel);
	}

	@Override
	public CustomizationPolicy getCustomizationPolicy(
			Artifact artifact, String field, int targetCustomizationLevel) {
		
		// Delegates to the ModelObject overload, so artifacts go through the same checks as any
		// model object.
		return getCustomizationPolicy((ModelObject)artifact, field, targetCustomizationLevel);
	}	
	
	/**
	 * Snapshot of one loaded policy. Both setters and getters clone the outer HashMap, so the
	 * cache and the provider never share a top-level map, while nested maps stay shared.
	 */
	private static class CustomizationPolicyMaps {
		private HashMap<String, CustomizationPolicy> singleKeyDecisionsMap = new HashMap<String, CustomizationPolicy>();
		private HashMap<String, Map<String, CustomizationPolicy>> doubleKeyDecisionsMap = new HashMap<String, Map<String, CustomizationPolicy>>();
		private HashMap<String, Map<String, Map<String, CustomizationPolicy>>> tripleKeyDecisionsMap = new HashMap<String, Map<String, Map<String, CustomizationPolicy>>>();
		private HashMap<ElementCustomizationPolicy, CustomizationPolicy> attrsPolicy = new HashMap<ElementCustomizationPolicy, CustomizationPolicy>();
		private boolean disabled = false;
		
		public boolean isDisabled() {
			return disabled;
		}
		
		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}
		
		public Map<String, CustomizationPolicy> getSingleKeyDecisionsMap() {
			return (Map<String, CustomizationPolicy>) this.singleKeyDecisionsMap.clone();
		}
		
		public void setSingleKeyDecisionsMap(
				HashMap<String, CustomizationPolicy> map) {
			this.singleKeyDecisionsMap = (HashMap<String, CustomizationPolicy>) map.clone();
		}
		
		public Map<String, Map<String, CustomizationPolicy>> getDoubleKeyDecisionsMap() {
			return (Map<String, Map<String, CustomizationPolicy>>) this.doubleKeyDecisionsMap.clone();
		}
		
		public void setDoubleKeyDecisionsMap(
				HashMap<String, Map<String, CustomizationPolicy>> map) {
			this.doubleKeyDecisionsMap = (HashMap<String, Map<String, CustomizationPolicy>>) map.clone();
		}
		
		public Map<String, Map<String, Map<String, CustomizationPolicy>>> getTripleKeyDecisionsMap() {
			return (Map<String, Map<String, Map<String, CustomizationPolicy>>>) this.tripleKeyDecisionsMap.clone();
		}
		
		public void setTripleKeyDecisionsMap(
				HashMap<String, Map<String, Map<String, CustomizationPolicy>>> map) {
			this.tripleKeyDecisionsMap = (HashMap<String, Map<String, Map<String, CustomizationPolicy>>>) map.clone();
		}

		public Map<ElementCustomizationPolicy, CustomizationPolicy> getAttrsPolicy() {
			return (Map<ElementCustomizationPolicy, CustomizationPolicy>) this.attrsPolicy.clone();
		}

		public void setAttrsPolicy(
				HashMap<ElementCustomizationPolicy, CustomizationPolicy> attrsPolicy) {
			this.attrsPolicy = (HashMap<ElementCustomizationPolicy, CustomizationPolicy>) attrsPolicy.clone();
		}
	}
}
