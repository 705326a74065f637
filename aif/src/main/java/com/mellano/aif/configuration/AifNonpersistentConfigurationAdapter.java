/*
 * Keeps configuration values in one in-memory string map and reads them back. A scalar item is
 * stored under its key name, and an array item is stored as one entry per element under key.0,
 * key.1 and so on, with no gaps. Named properties use the same layout under the prefix
 * "NamedProperty.". Every typed getter and setter goes through a few protected hooks: getValue,
 * getArrayValue, update and defaultAccessLevel. A subclass can change how values are loaded,
 * stored and guarded by overriding just these hooks and refresh.
 */
package com.mellano.aif.configuration;

import com.mellano.aif.repository.customization.CustomizationPolicy;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
  *  Stores configuration data in the memory. Does not use a persistent source.
  *
  */
public class AifNonpersistentConfigurationAdapter implements com.mellano.aif.configuration.ConfigurationAdapter2 {

    /**
     * Basic constructor. Do nothing.
     */
    public AifNonpersistentConfigurationAdapter() {
    }

    /**
     * The URI is ignored here, and refresh does nothing in this class, so the call matters only
     * when a subclass overrides refresh.
     */
    public void setSource(String sourceURI) throws IOException, Exception {
        refresh();
    }

    /**
     * Re-get values from persistent storage (as configuration attributes).
     * Does nothing for the memory-based implementation.
     */
    public void refresh() throws IOException, Exception {
    }

    // ------- access to specific properties (get | set) ---------

    public ConfigurationItemSupport getRepositoryRootSupport() {
        // Every *Support getter returns defaultAccessLevel(), so overriding that one method
        // changes the access level reported for all items.
        return defaultAccessLevel();
    }
    public String getRepositoryRoot() {
        // Reads go through getValue, which refreshes first. A key that was never set gives null,
        // and a key set to null reads back as an empty string, because update stores "" for null.
        return getValue(this.RepositoryRoot);
    }
    public void setRepositoryRoot(String root) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // Writes go through update, which trims the value: " /repo " is stored as "/repo".
        update(this.RepositoryRoot, root);
    }
    public ConfigurationItemSupport getOutputPathSupport() {
        return defaultAccessLevel();
    }
    public String getOutputPath() {
        return getValue(this.OutputPath);
    }
    public void setOutputPath(String path) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        update(OutputPath, path);
    }
    public ConfigurationItemSupport getCustomizationLevelSupport() {
        return defaultAccessLevel();
    }
    public String getCustomizationLevel() {
        return getValue(this.CustomizationLevel);
    }
    public void setCustomizationLevel(String level) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        update(CustomizationLevel, level);
    }
    public ConfigurationItemSupport getConfigurationResourcePathSupport() {
        return defaultAccessLevel();
    }
    public String[] getConfigurationResourcePath() {
        // Elements are read from ConfigurationResourcePath.0, .1 and so on, up to the first
        // missing index. The result is an empty array, not null, when nothing is set.
        return getArrayValue(this.ConfigurationResourcePath);
    }
    public void setConfigurationResourcePath(String[] path) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // The array update removes the old elements before writing the new ones, so a shorter
        // array leaves no stale tail elements behind.
        update(ConfigurationResourcePath, path);
    }
    public ConfigurationItemSupport getGenerationConfigurationPathSupport() {
        return defaultAccessLevel();
    }
    public String[] getGenerationConfigurationPath() {
        return getArrayValue(this.GenerationConfigurationPath);
    }
    public void setGenerationConfigurationPath(String[] path) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        update(GenerationConfigurationPath, path);
    }
    public ConfigurationItemSupport getGenerationAttributesPathSupport() {
        return defaultAccessLevel();
    }
    public String[] getGenerationAttributesPath() {
        return getArrayValue(this.GenerationAttributesPath);
    }
    public void setGenerationAttributesPath(String[] path) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        update(GenerationAttributesPath, path);
    }
    public ConfigurationItemSupport getProviderProfilePathSupport() {
        return defaultAccessLevel();
    }
    public String[] getProviderProfilePath() {
        return getArrayValue(this.ProviderProfilePath);
    }
    public void setProviderProfilePath(String[] path) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        update(ProviderProfilePath, path);
    }
    public ConfigurationItemSupport getCustomizationGenerationUtilsClassSupport() {
        return defaultAccessLevel();
    }
    public String getCustomizationGenerationUtilsClass() {
        return getValue(this.CustomizationGenerationUtilsClass);
    }
    public void setCustomizationGenerationUtilsClass(String className) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        update(CustomizationGenerationUtilsClass, className);
    }
    public ConfigurationItemSupport getShouldCreateDirsOnGenerationSupport() {
        return defaultAccessLevel();
    }
    public Boolean getShouldCreateDirsOnGeneration() {
        String val = getValue(this.ShouldCreateDirsOnGeneration);
        // Gives null only when the key is missing. After setting null the stored "" reads as
        // false, because Boolean.valueOf returns true only for "true", ignoring case.
        return val == null ? null : Boolean.valueOf(val);
    }
    public void setShouldCreateDirsOnGeneration(Boolean shouldCreate) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // A null Boolean is passed on as a null string, which update turns into "".
        update(ShouldCreateDirsOnGeneration, shouldCreate == null ? null : shouldCreate.toString());
    }
    public ConfigurationItemSupport getMergeSimilarProfilesSupport() {
        return defaultAccessLevel();
    }
    public Boolean getMergeSimilarProfiles() {
        String val = getValue(this.MergeSimilarProfiles);
        // Unlike ShouldCreateDirsOnGeneration, a missing key reads as FALSE here rather than null.
        return val == null ? Boolean.FALSE : Boolean.valueOf(val);
    }
    public void setMergeSimilarProfiles(Boolean isMerge) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // isMerge must not be null, because toString is called on it directly.
        update(MergeSimilarProfiles, isMerge.toString());
    }
    public ConfigurationItemSupport getCustomizationPathSupport() {
        return defaultAccessLevel();
    }
    public String[] getCustomizationPath() {
        return getArrayValue(this.CustomizationPath);
    }
    public void setCustomizationPath(String[] customizationPath)
               throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // Replaces the whole list of customization paths, using the same element-key layout as the
        // other array items.
        update(CustomizationPath, customizationPath);
    }
    // ------------ named properties ---------------------

    /**
     *  Return ConfigurationItemSupport for named property.
     */
    public ConfigurationItemSupport getPropertySupport(String name) {
        // The name is ignored, so every named property gets the same access level as the fixed
        // items.
        return defaultAccessLevel();
    }

    /**
     * Get named property of scalar value.
     * @return Property value, null if it's undefined
     */
    public String getProperty(String name) {
        // For name "color" the stored key is "NamedProperty.color".
        return getValue(namedPropertyKeyName(name));
    }

    /**
     * Get named array property.
     * @return Array property value, empty if it's undefined
     */
    public String[] getArrayProperty(String name) {
        // For name "list" the elements sit under "NamedProperty.list.0", "NamedProperty.list.1"
        // and so on.
        return getArrayValue(namedPropertyKeyName(name));
    }

    public void setProperty(String name, String value) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // Stored trimmed, with null stored as "", the same as the fixed scalar items.
        update(namedPropertyKeyName(name), value);
    }

    public void setArrayProperty(String name, String[] value) throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // Uses the same remove-then-write array update as the fixed array items.
        update(namedPropertyKeyName(name), value);
    }

    /**
     * Get named properties
     * @return map of (String)name - (String)value entries
     */
    public Map<String, String> getProperties() throws UnsupportedOperationException, PropertyVetoException, IOException, Exception {
        // A failed refresh is printed and swallowed, so the map is built from the values already
        // in memory.
        try {
            refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Map<String, String> res = new HashMap<String, String>();
        // Iterating a ConcurrentHashMap key set does not throw ConcurrentModificationException
        // when another thread updates the map.
        Iterator<String> iter = props.keySet().iterator(); 
        while (iter.hasNext()) {
            String key = String.valueOf(iter.next());
            // Only keys with the named-property prefix are returned. This includes array elements,
            // so an array property named "list" shows up as entries "list.0", "list.1" and so on.
            if (key != null && key.startsWith(NamedProperty)) {
                String value = String.valueOf(props.get(key));
                // Drops the prefix and its dot: "NamedProperty.color" becomes "color".
                key = key.substring(NamedProperty.length() + 1);
                res.put(key, value);
            }
        }
        return res;
    }

    // ------- lookup ---------
    /**
     * Get default support for configuration parameters
     */
    protected com.mellano.aif.configuration.ConfigurationItemSupport defaultAccessLevel() {
        // Without an override, every item is reported as read-write.
        return com.mellano.aif.configuration.ConfigurationItemSupport.ReadWrite;
    }

    /**
     * Set new value for key
     */
    protected void update(String key, String value) throws IOException, PropertyVetoException  {
        // ConcurrentHashMap cannot hold null values, so null is stored as "". Non-null values are
        // trimmed.
        props.put(key, (value == null ? "" : value.trim()));
    }

    /**
     * Set new array value for key
     */
    protected void update(String key, String[] value) throws IOException, PropertyVetoException  {
        String entryK;
        // Removal stops at the first missing index. For example, with keys K.0, K.1 and K.3, only
        // K.0 and K.1 are removed and K.3 is left in place.
        for(int i = 0; props.containsKey(entryK = arrayItemKeyName(key, i)); i++) {
            props.remove(entryK);
        }
        // A null array counts as empty, so the call only clears the old elements.
        int len = value == null ? 0 : value.length;
        for(int i = 0; i < len; i++) {
            // Null elements are stored as "" so that they keep their index and do not end the
            // sequence early.
            props.put(arrayItemKeyName(key, i), (value[i] == null ? "" : value[i].trim()));
        }
    }

    /**
     * Find value of property with key. Force to refresh configuration  first.
     */
    protected String getValue(String key) {
        try {
            // Refresh failures are printed and ignored, and the value already in memory is
            // returned.
            refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns null for a missing key, since the map never holds null values.
        return props.get(key);
    }

    /**
     * Find value of array property with key.
     */
    protected String[] getArrayValue(String key) {
        // Unlike getValue, this method does not refresh first. It collects K.0, K.1 and so on
        // until an index is missing, so keys K.0, K.1 and K.3 give two elements.
        ArrayList<String> val = new ArrayList<String>();
        String entryK;
        for(int i = 0; props.containsKey(entryK = arrayItemKeyName(key, i)); i++) {
            val.add(props.get(entryK));
        }
        String[] res = val.toArray(new String[0]);
        return res;
    }

    /**
     * Get name of key of array property item
     */
    protected String arrayItemKeyName(String name, int inx) {
        // For example, ("Path", 2) gives "Path.2".
        return name + "." + inx;
    }

    /**
     * Get key of named property
     */
    protected String namedPropertyKeyName(String propertyName) {
        // This is the key for a scalar named property and the prefix for an array one.
        return NamedProperty + "." + propertyName;
    }

    public String getAwsiWarPath() {
        // A scalar item read through getValue, so it is refreshed first and a missing key gives
        // null.
        return getValue(this.AwsiWarPath);
    }

    public void setAwsiWarPath(String path)
            throws UnsupportedOperationException, PropertyVetoException,
            IOException, Exception {
        // Stored trimmed, with null stored as "".
        update(AwsiWarPath, path);
    }

    public ConfigurationItemSupport getAwsiWarPathSupport() {
        return defaultAccessLevel();
    }

    public String getAscRootPath() {
        // The ASC root path item, read in the same way as the other scalar items.
        return getValue(this.AscRootPath);
    }

    public ConfigurationItemSupport getAscRootPathSupport() {
        return defaultAccessLevel();
    }

    public void setAscRootPath(String path)
            throws UnsupportedOperationException, PropertyVetoException,
            IOException, Exception {
        // Written through update, so the value is trimmed.
        update(AscRootPath, path);
        
    }

    public String getAscRootNode() {
        // The ASC root node item, read in the same way as the other scalar items.
        return getValue(this.AscRootNode);
    }

    public ConfigurationItemSupport getAscRootNodeSupport() {
        return defaultAccessLevel();
    }

    public void setAscRootNode(String node)
            throws UnsupportedOperationException, PropertyVetoException,
            IOException, Exception {
        // Written through update, so the value is trimmed.
        update(AscRootNode, node);
    }

    public String getCustomizationPolicyPath() {
        // The customization policy path, read in the same way as the other scalar items.
        return getValue(this.CustomizationPolicyPath);
    }

    public ConfigurationItemSupport getCustomizationPolicyPathSupport() {
        return defaultAccessLevel();
    }

    public void setCustomizationPolicyPath(String path)
            throws UnsupportedOperationException, PropertyVetoException,
            IOException, Exception {
        // Written through update, so the value is trimmed.
        update(CustomizationPolicyPath, path);
    }

    public String getCoreCustomizationLevel() {
        // A fixed value that is never kept in the map and has no setter in this class.
        return "0";
    }

    public ConfigurationItemSupport getCoreCustomizationLevelSupport() {
        return defaultAccessLevel();
    }

    public CustomizationPolicy getDefaultCustomizationPolicy() {
        // A fixed policy, not read from the map.
        return CustomizationPolicy.CAN_OVERRIDE;
    }

    public ConfigurationItemSupport getDefaultCustomizationPolicySupport() {
        return defaultAccessLevel();
    }

    public String getDefaultCustomizationLevel() {
        // A fixed value, not read from the map.
        return "0";
    }

    public ConfigurationItemSupport getDefaultCustomizationLevelSupport() {
        return defaultAccessLevel();
    }

    public boolean getProjectFileAutomaticallyCreated() {
        // Always true. No stored value and no setter back this item.
        return true;
    }

    public ConfigurationItemSupport getProjectFileAutomaticallyCreatedSupport() {
        return defaultAccessLevel();
    }    

    /**
     * The key names are final instance fields. The same strings are used as whole map keys for
     * scalar items and as key prefixes for array elements.
     */
    public final String AwsiWarPath = "AwsiWarPath";
    public final String AscRootPath = "AscRootPath";
    public final String AscRootNode = "AscRootNode";
    public final String CustomizationPolicyPath = "CustomizationPolicyPath";
    
    /**
     * Changing any of these strings changes the keys the values are stored under, so values stored
     * under the old key would no longer be found.
     */
    public final String RepositoryRoot = "RepositoryRoot";
    public final String OutputPath = "OutputPath";
    public final String CustomizationLevel = "CustomizationLevel";
    public final String ConfigurationResourcePath = "ConfigurationResourcePath";
    public final String GenerationConfigurationPath = "GenerationConfigurationPath";
    public final String GenerationAttributesPath = "GenerationAttributesPath";
    public final String ProviderProfilePath = "ProviderProfilePath";
    public final String MergeSimilarProfiles = "MergeSimilarProfiles";
    public final String CustomizationGenerationUtilsClass = "CustomizationGenerationUtilsClass";
    public final String ShouldCreateDirsOnGeneration = "ShouldCreateDirsOnGeneration";
    public final String CustomizationPath = "CustomizationPath";
    /**
     * The named-property prefix. getProperties also relies on it to pick out and strip named
     * entries.
     */
    public final String NamedProperty = "NamedProperty";
    public final String NamedArrayProperty = "NamedArrayProperty";
    /**
     * The in-memory property values.
     */
    protected ConcurrentMap<String, String> props = new ConcurrentHashMap<String, String>();
}
