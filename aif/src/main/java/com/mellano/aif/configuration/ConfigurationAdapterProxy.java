package com.mellano.aif.configuration;

import com.mellano.aif.repository.customization.CustomizationPolicy;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration adapter proxy - acts as a proxy for other configuration adapters:
 * 1. Upon retrieve(...) [get] calls, returns the value of the first adapter that supports the property.
 * 2. Upon update(...) [set] calls, sets the value only in the first adapter that supports the property.
 * 3. On refresh calls - makes sure all the adapters are refreshed.
 * 
 */
public class ConfigurationAdapterProxy implements ConfigurationAdapter2 {

	// An array of configuration adapters, representing the source hierarchy:
	// this proxy should try each source in order.
	protected ConfigurationAdapter[] adapters = null;

	/// Property descriptors and accessors, keyed by property name
	protected static Map<String, PropertyDescriptor> propDescrsMap = null;
	protected static Map<String, PropertyAccessorMethodsEntry> propAccessorsMap = null;

	/**
	 * Ctor - gets the adapters that this proxy will get data from.
	 * 
	 * @param adapters
	 */
	public ConfigurationAdapterProxy (ConfigurationAdapter[] adapters) {
		this.adapters = (adapters == null ? null : (ConfigurationAdapter[])adapters.clone ());
		initPropDescrsMap ();
	}

	/**
	 * Sets the source for all the non-null bottom adapters.
	 */
	public void setSource (String sourceURI) throws IOException, Exception {
		int len = (adapters == null ? 0 : adapters.length);
		for (int i=0; i < len; ++i) {
			if (adapters[i] != null)
				adapters[i].setSource (sourceURI);
		}
	}

	/**
	 * Calls all the non-null adapters to reload resources and reparse.
	 */
	public void refresh () throws IOException, Exception {
		int len = (adapters == null ? 0 : adapters.length);
		for (int i=0; i < len; ++i) {
			if (adapters[i] != null)
				adapters[i].refresh ();
		}
	}

	/**
	 * Get the support level associated with the repositoryRoot property.
	 * @return the support level of the property.
	 * @see [[setRepositoryRoot(String)]]
	 * @see [[getRepositoryRoot()]]
	 */
	public ConfigurationItemSupport getRepositoryRootSupport () {
		return retrieveFieldSupport("repositoryRoot");
	}
	/**
	 * Get the repositoryRoot property.
	 * @return the repository root.
	 */
	public String getRepositoryRoot () {
		return (String)retrieveField ("repositoryRoot");
	}
	/**
	 * Set the repositoryRoot property.
	 * @param root
	 */
	public void setRepositoryRoot (String root) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("repositoryRoot", root);
	}

	/**
	 * Get the support level associated with the ascRootPath property.
	 * @return the support level of the property.
	 * @see [[setAscRootPath(String)]]
	 * @see [[getAscRootPath()]]
	 */
	public ConfigurationItemSupport getAscRootPathSupport () {
		return retrieveFieldSupport("ascRootPath");
	}
	/**
	 * Get the ascRootPath property: a comma separated list of paths where ASC files can be found.
	 * @return Get the ascRootPath property: a comma separated list of paths where ASC files can be found.
	 */
	public String getAscRootPath () {
		return (String)retrieveField ("ascRootPath");
	}
	/**
	 * Set the ascRootPath property: a comma separated list of paths where ASC files can be found.
	 * @param root
	 */
	public void setAscRootPath (String root) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("ascRootPath", root);
	}

    /**
	 * Get the support level associated with the ascRootNode property.
	 * @return the support level of the property.
	 * @see [[setAscRootNode(String)]]
	 * @see [[getAscRootNode()]]
	 */
	public ConfigurationItemSupport getAscRootNodeSupport () {
		return retrieveFieldSupport("ascRootNode");
	}

	/**
	 * Get the name of the root node that contains all the root architecture files for the deployment.
	 */
	public String getAscRootNode(){
		return (String) retrieveField("ascRootNode");
	}

	/**
	 * Set the name of the root node that contains all the root architecture files for the deployment.
	 * @param node
	 */
	public void setAscRootNode(String node) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("ascRootNode", node);
	}


	/**
	 * Get the support level associated with the outputPath property.
	 * @return the support level of the property.
	 * @see [[setOutputPath(String)]]
	 * @see [[getOutputPath()]]
	 */
	public ConfigurationItemSupport getOutputPathSupport () {
		return retrieveFieldSupport("outputPath");
	}
	/**
	 * Get the outputPath property: The path in which generation happens.
	 * @return the output path.
	 */
	public String getOutputPath () {
		return (String)retrieveField ("outputPath");
	}
	/**
	 * Set the outputPath property: The path in which generation happens
	 * @param path - some disk location, like "Modules/generation/MyCustomizationsv" - must be mappable by your project, or should be absolute.
	 */
	public void setOutputPath (String path) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("outputPath", path);
	}

	/**
	  * Get the support for customizationLevel
	  */
	public ConfigurationItemSupport getCustomizationLevelSupport () {
		return retrieveFieldSupport ("customizationLevel");
	}
	/**
	  * Get the customizationLevel
	  */
	public String getCustomizationLevel () {
		return (String)retrieveField ("customizationLevel");
	}
	/**
	  * Set the customizationLevel
	  */
	public void setCustomizationLevel (String path) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("customizationLevel", path);
	}

    
    public ConfigurationItemSupport getConfigurationResourcePathSupport () {
		return retrieveFieldSupport ("configurationResourcePath");
	}
	/**
	 * Get the configurationResourcePath property: The resource paths with the .aifConfig and policy xmls.
	 */
	public String[] getConfigurationResourcePath () {
		return (String[])retrieveField ("configurationResourcePath");
	}
	/**
	 * Set the configurationResourcePath property
	 * @param path - the ConfigurationAdaper relative resource location
	 */
	public void setConfigurationResourcePath (String[] path) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("configurationResourcePath", path);
	}

	public ConfigurationItemSupport getGenerationConfigurationPathSupport () {
		return retrieveFieldSupport ("generationConfigurationPath");
	}
	/**
	 * Get the generationConfigurationPath property: The resource paths with generation options.
	 */
	public String[] getGenerationConfigurationPath () {
		return (String[])retrieveField ("generationConfigurationPath");
	}
	/**
	 * Set the generationConfigurationPath property
	 * @param path - the ConfigurationAdaper relative resource location
	 */
	public void setGenerationConfigurationPath (String[] path) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("generationConfigurationPath", path);
	}
    
    public ConfigurationItemSupport getGenerationAttributesPathSupport () {
		return retrieveFieldSupport ("generationAttributesPath");
	}
	/**
	 * Get the generationAttributesPath property: The resource paths with decoupled generation options.
	 */
	public String[] getGenerationAttributesPath () {
		return (String[])retrieveField ("generationAttributesPath");
	}
	/**
	 * Set the generationAttributesPath property
	 * @param path - the ConfigurationAdaper relative resource location
	 */
	public void setGenerationAttributesPath (String[] path) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("generationAttributesPath", path);
	}

    public ConfigurationItemSupport getProviderProfilePathSupport () {
		return retrieveFieldSupport("providerProfilePath");
	}
    
    /**
	 * Get the location of the customization provider profiles
	 */
	public String[] getProviderProfilePath () {
		return (String[])retrieveField ("providerProfilePath");
	}
	/**
	 * Set the location of the customization provider profiles
	 * @param path - the ConfigurationAdaper relative resource location
	 */
	public void setProviderProfilePath (String[] path) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("providerProfilePath", path);
	}

    /**
	 * Get the support level of the customization generation utils implementation class
	 */
	public ConfigurationItemSupport getCustomizationGenerationUtilsClassSupport() {
		return retrieveFieldSupport ("customizationGenerationUtilsClass");
	}
	/**
	 * Get the customizationGenerationUtilsClass property: Customization related paths processing implementation
	 */
	public String getCustomizationGenerationUtilsClass () {
		return (String)retrieveField ("customizationGenerationUtilsClass");
	}
	/**
	 * Set the customizationGenerationUtilsClass property
	 * @param className - The utils implementation class
	 */
	public void setCustomizationGenerationUtilsClass (String className) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("customizationGenerationUtilsClass", className);
	}

	/**
	 * Get the support level of the 'shouldCreateDirsOnGeneration' flag:
	 * should the generator automatically create dirs before generation.
	 * @return the support level of the property.
	 */
	public ConfigurationItemSupport getShouldCreateDirsOnGenerationSupport () {
		return retrieveFieldSupport("shouldCreateDirsOnGeneration");
	}
	/**
	 * Get the 'shouldCreateDirsOnGeneration' flag.
	 * @return
	 */
	public Boolean getShouldCreateDirsOnGeneration() {
		return (Boolean)retrieveField("shouldCreateDirsOnGeneration");
	}

	/**
	 * Set the 'shouldCreateDirsOnGeneration' flag.
	 * @param shouldCreate
	 * @throws UnsupportedOperationException
	 * @throws PropertyVetoException
	 * @throws IOException
	 * @throws Exception
	 */
	public void setShouldCreateDirsOnGeneration(Boolean shouldCreate) 
					throws UnsupportedOperationException, PropertyVetoException, 
							java.io.IOException, Exception {
		updateField("shouldCreateDirsOnGeneration", shouldCreate);
	}
	
	
    /**
	 * Get support for the customization path property, that may refer to multiple customization project paths.
	 * The customization path property can either store path or paths (an array of such) to the customization projects.
	 */
    public ConfigurationItemSupport getCustomizationPathSupport () {
		return retrieveFieldSupport ("customizationPath");
	}
	/**
	 * Get the customizationPath property: The customization project paths.
	 */
	public String[] getCustomizationPath () {
		return (String[])retrieveField ("customizationPath");
	}
	/**
	 * Set the customizationPath property
	 * @param customizationPath - the ConfigurationAdaper relative resource location
	 */
	public void setCustomizationPath (String[] customizationPath) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("customizationPath", customizationPath);
	}
    
    
    /////////////////////////////////////////// IMPLEMENT THE PROPERTY MAP //////////////////////////////////////////////

    /**
	 * Get the support level associated with the named property.
     * 
	 * @param namedPropertyName - a name to identify the property under which this item should be found.
	 * @return The ConfigurationItemSupport, specifying what the adapter supports when it comes to this property.
	 */
	public ConfigurationItemSupport getPropertySupport (String namedPropertyName) {
        ConfigurationAdapter adapter = findNamedPropertySupportingAdapter (namedPropertyName);
        ConfigurationItemSupport support = (adapter == null ? ConfigurationItemSupport.Unsupported : adapter.getPropertySupport (namedPropertyName));
        return support;
	}

	/**
	 * Get the property value registered under the specified name.
	 * @param namedPropertyName - a name to identify the property under which this item should be found.
	 * @return A value assigned to the property or null, if there is no such property or it is not supported.
	 */
	public String getProperty (String namedPropertyName) {
        ConfigurationAdapter adapter = findNamedPropertySupportingAdapter (namedPropertyName);
        String value = (adapter == null ? null : adapter.getProperty (namedPropertyName));
        return value;
	}

    public String[] getArrayProperty (String namedPropertyName) {
        ConfigurationAdapter adapter = findNamedPropertySupportingAdapter (namedPropertyName);
        String[] value = (adapter == null ? null : adapter.getArrayProperty (namedPropertyName));
        return value;
	}


	/**
	 * Set new value under the specified name.
	 * @param namedPropertyName - a name to identify the property under which this item should be found.
	 * @param value the new property value.
     */
	public void setProperty (String namedPropertyName, String value) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
        ConfigurationAdapter adapter = findNamedPropertySupportingAdapter (namedPropertyName);
        if (adapter == null)
            throw new UnsupportedOperationException("Not supported poperty " + namedPropertyName);
        adapter.setProperty (namedPropertyName, value);
	}

    public void setArrayProperty (String namedPropertyName, String[] value) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
        ConfigurationAdapter adapter = findNamedPropertySupportingAdapter (namedPropertyName);
        if (adapter == null)
            throw new UnsupportedOperationException("Not supported poperty " + namedPropertyName);
        adapter.setArrayProperty (namedPropertyName, value);
	}

	/**
	 * Get the map of all currently supported properties, their names and values.
	 *
	 * @return the map of all currently supported properties, their names and values.
	 */
	public Map<String, String> getProperties () throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception
    {
        Map<String,String> res = new HashMap<String, String> ();
        int len = (adapters == null ? 0 : adapters.length);
		// Iterate bottom-up, so that values of higher-level adapters override the lower-level ones.
		for (int i=len-1; i >= 0; --i) {
            if (adapters[i] != null) {
                Map<String, String> aprops = adapters[i].getProperties ();
                if (aprops != null)
                    res.putAll (aprops);
            }
        }
        return res;
	}

    /**
     * Find the adapter that maps the specified name to supported property.
     * @param namedPropertyName - name of the property.
     * @return the adapter or null, if the property is not supported by the underlying adapters.
     */
    protected ConfigurationAdapter findNamedPropertySupportingAdapter (String namedPropertyName) {
        ConfigurationAdapter adapter = null;
        int len = (adapters == null ? 0 : adapters.length);
		for (int i=0; i < len && adapter == null; ++i) {
            ConfigurationAdapter candidate = adapters[i];
            if (candidate != null) {
                if (candidate.getPropertySupport (namedPropertyName) != ConfigurationItemSupport.Unsupported)
                    adapter = candidate;
            }
        }
        return adapter;
    }

    /////////////////////////////////////////// UTILITY METHODS //////////////////////////////////////////////

	/**
	 * Init the propertiesDescrsMap
	 */
	protected void initPropDescrsMap () {
		// Init the map
		if (propDescrsMap != null && propAccessorsMap != null)
			return;
		synchronized (ConfigurationAdapterProxy.class) {
			try {
				if (propDescrsMap != null && propAccessorsMap != null)
					return;
				Map<String,PropertyDescriptor> tmpPropDescrsMap = new HashMap<String,PropertyDescriptor> ();
				Map<String,PropertyAccessorMethodsEntry> tmpPropAccessorsMap = new HashMap<String,PropertyAccessorMethodsEntry> ();
				BeanInfo beanInfo = Introspector.getBeanInfo (ConfigurationAdapter.class);
				PropertyDescriptor[] props = beanInfo.getPropertyDescriptors ();
				int len = (props == null ? 0 : props.length);
				for (int i=0; i < len; ++i) {
					PropertyDescriptor prop = props[i];
					String name = prop.getName ();
					tmpPropDescrsMap.put (name, prop);
					PropertyAccessorMethodsEntry entry = extractFrom (prop);
					tmpPropAccessorsMap.put (name, entry);
				}
				beanInfo = Introspector.getBeanInfo (ConfigurationAdapter2.class);
				props = beanInfo.getPropertyDescriptors ();
				len = (props == null ? 0 : props.length);
				for (int i=0; i < len; ++i) {
					PropertyDescriptor prop = props[i];
					String name = prop.getName ();
					tmpPropDescrsMap.put (name, prop);
					PropertyAccessorMethodsEntry entry = extractFrom (prop);
					tmpPropAccessorsMap.put (name, entry);
				}
				propDescrsMap = tmpPropDescrsMap;
				propAccessorsMap = tmpPropAccessorsMap;
			}
			catch (Exception e) {
				throw new RuntimeException (e);
			}
		}
	}
	protected PropertyAccessorMethodsEntry extractFrom (PropertyDescriptor prop) {
		PropertyAccessorMethodsEntry entry = new PropertyAccessorMethodsEntry ();
		Method reader = prop.getReadMethod ();
		if (reader != null) {
			reader.setAccessible (true);
		}
		Method writer = prop.getWriteMethod ();
		if (writer != null) {
			writer.setAccessible (true);
		}
		entry.readMethod = reader;
		entry.writeMethod = writer;
		return entry;
	}

	/**
	 * Update the field.
	 * @param name
	 * @param value
	 * @throws IllegalArgumentException
	 * @throws PropertyVetoException
	 * @throws UnsupportedOperationException
	 * @throws PropertyVetoException
	 * @throws IOException
	 * @throws Exception
	 */
	protected void updateField (String name, Object value) throws IllegalArgumentException, PropertyVetoException, UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		// First step: try to retrieve the support for such option
		ConfigurationAdapter adapter = findSupportingAdapter (name);
		if (adapter == null) {
			throw new UnsupportedOperationException ("Set not supported for: " + name);
		}
		ConfigurationItemSupport support = retrieveFieldSupport (name, adapter);
		if (support == ConfigurationItemSupport.ReadOnly) {
			throw new PropertyVetoException("Set not supported for: " + name, null);
		}
		try {
			updateValue (name, value, adapter);
		}
		catch (InvocationTargetException inex) {
			Throwable cause = inex.getTargetException ();
			if (cause instanceof PropertyVetoException)
				throw (PropertyVetoException)cause;
			else if (cause instanceof UnsupportedOperationException)
				throw (UnsupportedOperationException)cause;
			else if (cause instanceof java.io.IOException)
				throw (java.io.IOException)cause;
			else if (cause instanceof Exception)
				throw (Exception)cause;
			else
				throw new RuntimeException (cause);
		}
	}

	/**
	 * Retrieve the field value.
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 * @throws RuntimeException
	 */
	protected Object retrieveField (String name) throws IllegalArgumentException, RuntimeException {
		try {
			ConfigurationAdapter adapter = findSupportingAdapter (name);
			Object value = (adapter == null ? null : retrieveValue (name, adapter));
			return value;
		}
		catch (Exception e) {
			throw new RuntimeException (e);
		}
	}

	/**
	 * Find the adapter, supporting the specified name property
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	protected ConfigurationAdapter findSupportingAdapter (String name) throws IllegalArgumentException, Exception {
		ConfigurationAdapter adapter = null;
		int len = (adapters == null ? 0 : adapters.length);
		for (int i=0; i < len && adapter == null; ++i) {
			ConfigurationAdapter candidate = adapters[i];
			if (candidate != null) {
				ConfigurationItemSupport support = retrieveFieldSupport (name, candidate);
				if (support != null && support != ConfigurationItemSupport.Unsupported)
					adapter = candidate;
			}
		}
		return adapter;
	}

	/**
	 * Retrieve the field support level.
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 * @throws RuntimeException
	 */
	protected ConfigurationItemSupport retrieveFieldSupport (String name) throws IllegalArgumentException, RuntimeException {
		try {
			ConfigurationAdapter adapter = findSupportingAdapter (name);
			if (adapter == null)
				return ConfigurationItemSupport.Unsupported;
			ConfigurationItemSupport level = retrieveFieldSupport (name, adapter);
			return level;
		}
		catch (Exception ex) {
			throw new RuntimeException (ex);
		}
	}

	/**
	 * Retrieve field support level.
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	protected ConfigurationItemSupport retrieveFieldSupport (String name, ConfigurationAdapter adapter) throws IllegalArgumentException, Exception {
		// Find the getter and invoke
		String keyName = name + "Support";
		ConfigurationItemSupport support = null;
		try {
			support = (ConfigurationItemSupport)retrieveValue (keyName, adapter);
		}
		catch (Throwable th) {
			support = ConfigurationItemSupport.Unsupported;
		}
		return support;
	}

	/**
	 * Retrieve the field value from the adapter.
	 * @param name
	 * @return
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException
	 * @throws InvocationTargetException
	 * @throws Exception
	 */
	protected Object retrieveValue (String name, ConfigurationAdapter adapter) throws IllegalArgumentException, UnsupportedOperationException, InvocationTargetException, Exception {
		Method getter = null;
		PropertyAccessorMethodsEntry accessor = findPropertyAccessor (name);
		if (accessor != null)
			getter = accessor.readMethod;
		if (getter == null) {
			PropertyDescriptor descr = findPropertyDescriptor (name);
			if (descr != null)
				getter = descr.getReadMethod ();
		}
		if (getter == null)
			throw new UnsupportedOperationException ("No getter found for " + name);
		// Invoke the getter and return the result
		Object val = getter.invoke (adapter);
		return val;
	}

	/**
	 * Update the value of the field.
	 * @param name
	 * @param value
	 * @param adapter
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException
	 * @throws InvocationTargetException
	 * @throws Exception
	 */
	protected void updateValue (String name, Object value, ConfigurationAdapter adapter) throws IllegalArgumentException, UnsupportedOperationException, InvocationTargetException, Exception {
		Method setter = null;
		PropertyAccessorMethodsEntry accessor = findPropertyAccessor (name);
		if (accessor != null)
			setter = accessor.writeMethod;
		if (setter == null) {
			PropertyDescriptor descr = findPropertyDescriptor (name);
			if (descr != null)
				setter = descr.getWriteMethod ();
		}
		if (setter == null)
			throw new UnsupportedOperationException ("No setter found for " + name);
		// Invoke the setter
		setter.invoke (adapter, value);
	}

	protected PropertyDescriptor findPropertyDescriptor (String name) throws IllegalArgumentException {
		PropertyDescriptor descr = propDescrsMap.get (name);
		if (descr == null)
			throw new IllegalArgumentException ("Unknown property: " + name);
		return descr;
	}

	protected PropertyAccessorMethodsEntry findPropertyAccessor (String name) {
		PropertyAccessorMethodsEntry entry = propAccessorsMap.get (name);
		return entry;
	}
    
    protected static class PropertyAccessorMethodsEntry {
		protected Method readMethod = null;		// getter
		protected Method writeMethod = null;	// setter
	}

    
    //ConfigurationAdapter2
	
	@Override
	public String getAwsiWarPath() {
		return (String) retrieveField("awsiWarPath");
	}

	@Override
	public void setAwsiWarPath(String path)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception {
		updateField ("awsiWarPath", path);

	}

	@Override
	public ConfigurationItemSupport getAwsiWarPathSupport() {
		return retrieveFieldSupport("awsiWarPath");
	}

	@Override
	public String getCustomizationPolicyPath() {
		return (String) retrieveField("customizationPolicyPath");
	}

	@Override
	public ConfigurationItemSupport getCustomizationPolicyPathSupport() {
		return retrieveFieldSupport("customizationPolicyPath");
	}

	@Override
	public void setCustomizationPolicyPath(String path)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception {
		updateField ("customizationPolicyPath", path);
	}

	@Override
	public String getCoreCustomizationLevel() {
		return (String) retrieveField("coreCustomizationLevel");
	}

	@Override
	public ConfigurationItemSupport getCoreCustomizationLevelSupport() {
		return retrieveFieldSupport("coreCustomizationLevel");
	}

	@Override
	public CustomizationPolicy getDefaultCustomizationPolicy() {
		return (CustomizationPolicy) retrieveField("defaultCustomizationPolicy");
	}

	@Override
	public ConfigurationItemSupport getDefaultCustomizationPolicySupport() {
		return retrieveFieldSupport("defaultCustomizationPolicy");
	}

	@Override
	public String getDefaultCustomizationLevel() {
		return (String)retrieveField ("defaultCustomizationLevel");
	}

	@Override
	public ConfigurationItemSupport getDefaultCustomizationLevelSupport() {
		return retrieveFieldSupport("defaultCustomizationLevel");
	}

	@Override
	public boolean getProjectFileAutomaticallyCreated() {
		Boolean bool = (Boolean)retrieveField("projectFileAutomaticallyCreated");
		return (Boolean.FALSE != bool);
	}

	@Override
	public ConfigurationItemSupport getProjectFileAutomaticallyCreatedSupport() {
		return retrieveFieldSupport("projectFileAutomaticallyCreated");
	}

	@Override
	public Boolean getMergeSimilarProfiles() {
		return (Boolean) retrieveField("mergeSimilarProfiles");
	}

	@Override
	public void setMergeSimilarProfiles(Boolean isMerge) throws UnsupportedOperationException, PropertyVetoException, java.io.IOException, Exception {
		updateField ("mergeSimilarProfiles", isMerge);
	}
	
	@Override
	public ConfigurationItemSupport getMergeSimilarProfilesSupport() {
		return retrieveFieldSupport("mergeSimilarProfiles");
	}
}
