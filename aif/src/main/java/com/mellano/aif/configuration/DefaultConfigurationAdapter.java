/*
 * A configuration adapter that supports no item. Every Support query answers
 * ConfigurationItemSupport.Unsupported, and every setter, setSource and refresh do nothing and
 * throw nothing. The value getters return null, apart from two fixed answers. Callers should check
 * the matching Support method before trusting a value, since null here means "no value" rather
 * than an error. The class holds no state, so its methods may be called in any order and from any
 * thread.
 */
package com.mellano.aif.configuration;

import com.mellano.aif.repository.customization.CustomizationPolicy;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Map;

/**
 * A default implementation for {@link ConfigurationAdapter2} which does
 * nothing and implements the existing default behavior.
 */
public class DefaultConfigurationAdapter implements ConfigurationAdapter2 {
    /**
     * Accepts any URI, including null, and reads nothing, so every getter keeps returning its
     * fixed default afterwards.
     */
    public void setSource(String sourceURI) throws IOException, Exception {
    }

    /**
     * Nothing is cached, so there is nothing to reload and this returns at once.
     */
    public void refresh() throws IOException, Exception {
    }

    public ConfigurationItemSupport getRepositoryRootSupport() {
        // Each Support method answers Unsupported in the same way, so a caller that checks first
        // will skip the getter and setter for that item.
        return ConfigurationItemSupport.Unsupported;
    }

    public String getRepositoryRoot() {
        // Returns null, meaning no root is known; callers must handle null rather than expect an
        // empty string.
        return null;
    }

    /**
     * Discards the given root and throws none of the declared exceptions, so the value is lost and
     * getRepositoryRoot still returns null.
     */
    public void setRepositoryRoot(String root) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getOutputPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getOutputPath() {
        return null;
    }

    public void setOutputPath(String path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getShouldCreateDirsOnGenerationSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    /**
     * Returns a null Boolean rather than FALSE, so unboxing the result straight into a boolean
     * would throw NullPointerException.
     */
    public Boolean getShouldCreateDirsOnGeneration() {
        return null;
    }

    public void setShouldCreateDirsOnGeneration(Boolean shouldCreate) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getCoreCustomizationLevelSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getCoreCustomizationLevel() {
        return null;
    }

    public ConfigurationItemSupport getCustomizationLevelSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getCustomizationLevel() {
        return null;
    }

    public void setCustomizationLevel(String level) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getDefaultCustomizationLevelSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getDefaultCustomizationLevel() {
        return null;
    }

    public ConfigurationItemSupport getCustomizationPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    /**
     * Returns null, not an empty array, so iterating the result needs a null check; the other
     * String[] getters behave the same way.
     */
    public String[] getCustomizationPath() {
        return null;
    }

    public void setCustomizationPath(String[] customizationPath) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getDefaultCustomizationPolicySupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    /**
     * No policy object is created; the result is null.
     */
    public CustomizationPolicy getDefaultCustomizationPolicy() {
        return null;
    }

    public ConfigurationItemSupport getCustomizationPolicyPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getCustomizationPolicyPath() {
        return null;
    }

    public void setCustomizationPolicyPath(String path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getConfigurationResourcePathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String[] getConfigurationResourcePath() {
        return null;
    }

    public void setConfigurationResourcePath(String[] path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getGenerationConfigurationPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String[] getGenerationConfigurationPath() {
        return null;
    }

    public void setGenerationConfigurationPath(String[] path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getGenerationAttributesPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String[] getGenerationAttributesPath() {
        return null;
    }

    public void setGenerationAttributesPath(String[] path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getCustomizationGenerationUtilsClassSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getCustomizationGenerationUtilsClass() {
        return null;
    }

    public void setCustomizationGenerationUtilsClass(String className) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getProviderProfilePathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String[] getProviderProfilePath() {
        return null;
    }

    public void setProviderProfilePath(String[] path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getProjectFileAutomaticallyCreatedSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    /**
     * One of only two getters with a non-null answer: it gives true, even though the matching
     * Support method reports Unsupported.
     */
    public boolean getProjectFileAutomaticallyCreated() {
        return true;
    }

    public ConfigurationItemSupport getMergeSimilarProfilesSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    /**
     * Unlike getShouldCreateDirsOnGeneration, this gives Boolean.FALSE rather than null, so
     * callers can unbox it safely; the setter below does not change it.
     */
    public Boolean getMergeSimilarProfiles() {
        return Boolean.FALSE;
    }

    public void setMergeSimilarProfiles(Boolean isMerge) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getAwsiWarPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getAwsiWarPath() {
        return null;
    }

    public void setAwsiWarPath(String path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getAscRootPathSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getAscRootPath() {
        return null;
    }

    public void setAscRootPath(String path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public ConfigurationItemSupport getAscRootNodeSupport() {
        return ConfigurationItemSupport.Unsupported;
    }

    public String getAscRootNode() {
        return null;
    }

    public void setAscRootNode(String path) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    /**
     * The name is never examined, so any name, even null, is reported Unsupported.
     */
    public ConfigurationItemSupport getPropertySupport(String name) {
        return ConfigurationItemSupport.Unsupported;
    }

    /**
     * Returns null for every name; setProperty below stores nothing, so a value set there is never
     * read back.
     */
    public String getProperty(String name) {
        return null;
    }

    public void setProperty(String name, String value) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    /**
     * Returns null for every name, as getProperty does, and never an empty array.
     */
    public String[] getArrayProperty(String name) {
        return null;
    }

    public void setArrayProperty(String name, String[] value) throws UnsupportedOperationException,
            PropertyVetoException, IOException, Exception {
    }

    public Map<String, String> getProperties() throws UnsupportedOperationException,
    PropertyVetoException, IOException, Exception
    {
    	// Returns null instead of an empty map, so callers iterating the properties must check for
    	// null first.
    	return null;
    }
}
