package com.mellano.aif.configuration;

import com.mellano.aif.repository.customization.CustomizationPolicy;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Map;

/**
 * ConfigurationAdapter is not a real adapter, but rather the default data related to any AWSI project.
 * In this context data means Java properties, file paths, generation options (e.g. CSS or customization files), etc.
 * 
 * <p>All getter and setter methods have an additional method that end with "Support" which provide support to the getter/setter methods.
 * For example: <code>getProperty</code> would have <code>getPropertySupport</code>.
 * <p>The <code>*Support</code> methods provide data related to supported operation on the data value.
 * For example, English name for the displayed properties, name in properties file, short description, etc.</p> 
 */
public interface ConfigurationAdapter
{
	/**
	 * This method should be invoked before the first usage of the Configuration
	 * adapter.
	 * 
	 * This method may perform further validations of the configuration provided before the first use.
	 * 
	 * @param source
	 *            The source of the resource bundle. The source could be a path, url or any other way of asking for a property bundle file.
	 *            The source may be null - which means the default values will be used.
	 * @throws IOException
	 *             In case the source provided exists, but the adapter fails to
	 *             retrieve or read the information from the source.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setSource(final String source) throws IOException, Exception;

	/**
	 * This method is invoked to refresh the configuration retrieved from the
	 * source provide at setSource.
	 * 
	 * This method may perform further validations of the configuration provided since the last use.
	 * 
	 * @throws IOException
	 *             In case the source provided exists, but the adapter fails to
	 *             retrieve or read the information from the source.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void refresh() throws IOException, Exception;

	/**
	 * Returns the <code>ConfigurationItemSupport</code> for the repository root
	 * directory.
	 * 
	 * @return An instance of the <code>ConfigurationItemSupport</code> for the
	 *         repository root path.
	 */
	public ConfigurationItemSupport getRepositoryRootSupport();

	/**
	 * @return The repository root directory. This path does not contain any
	 *         name space related information and serves to find the non-namespace link maps
	 *		   related to a project.
	 */
	public String getRepositoryRoot();

	/**
	 * Sets the repository root directory. This path does not contain any name
	 * space related information and serves to find the non-namespace link maps
	 * related to a project.
	 * 
	 * @param repositoryRoot
	 *            The path to the repository root directory.
	 * @throws UnsupportedOperationException
	 *             If the operation is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the property value provided is in conflict with the
	 *             system rules.
	 * @throws IOException
	 *             If the action required by the operation can't reach its
	 *             location for writing as defined and the operation is not
	 *             implicitly supposed to create it.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setRepositoryRoot(final String repositoryRoot)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Returns the <code>ConfigurationItemSupport</code> for the output path for
	 * generation.
	 * 
	 * @return An instance of <code>ConfigurationItemSupport</code> describing
	 *         the generation output path.
	 */
	public ConfigurationItemSupport getOutputPathSupport();

	/**
	 * @return The path to write generated artifacts to.
	 */
	public String getOutputPath();

	/**
	 * Sets the path for the generated artifacts.
	 * 
	 * @param outputPath
	 *            The path for the generated artifacts.
	 * @throws UnsupportedOperationException
	 *             If the operation is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the property value provided is in conflict with the
	 *             system rules.
	 * @throws IOException
	 *             If the action required by the operation can't reach its
	 *             location for writing as defined and the operation is not
	 *             implicitly supposed to create it.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setOutputPath(final String outputPath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Provides an instance of <code>ConfigurationItemSupport</code> per the
	 * customization level.
	 * 
	 * @return An instance of <code>ConfigurationItemSupport</code> which desribes
	 *         the customization level configuration item.
	 */
	public ConfigurationItemSupport getCustomizationLevelSupport();

	/**
	 * @return The property of the customization level being used by this
	 *         instance.
	 */
	public String getCustomizationLevel();

	/**
	 * Sets the customization level to be used by generation.
	 * 
	 * @param customizationLevel
	 *            The customization level for generation.
	 * @throws UnsupportedOperationException
	 *             If the operation is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the property value provided is in conflict with the
	 *             system rules.
	 * @throws IOException
	 *             If the action required by the operation can't reach its
	 *             location for writing as defined and the operation is not
	 *             implicitly supposed to create it.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setCustomizationLevel(final String customizationLevel)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * @return The <code>ConfigurationItemSupport</code> instance for
	 *         <code>configurationResourcePath</code> property.
	 */
	public ConfigurationItemSupport getConfigurationResourcePathSupport();


	/**
	 * @return The path for configuration properties, properties like
	 *         <code>&lt;a-propety&gt;&lt;<br>property-name&gt;</code>.
	 */
	public String[] getConfigurationResourcePath();

	/**
	 * Sets the path for configuration properties.
	 * 
	 * @param configurationResourcePath
	 *            The path of the configuration resources
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the implementation
	 *             adapter.
	 * @throws PropertyVetoException
	 *             If the property value suggested to be set is not valid or
	 *             allowed.
	 * @throws IOException
	 *             When the change in value of the property requires access
	 *             to resources, mainly for writing, and
	 *             these resources can't be instantiated.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setConfigurationResourcePath(
			final String[] configurationResourcePath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * @return The <code>ConfigurationItemSupport</code> instance for
	 *         <code>generationConfigurationPath</code> property.
	 */
	public ConfigurationItemSupport getGenerationConfigurationPathSupport();

	/**
	 * @return The path to generation XML configuration files (aka
	 *         generators.xml and genaration-tasks.xml).
	 */
	public String[] getGenerationConfigurationPath();

	/**
	 * Sets the path for the generation XML configuration files (aka
	 * generators.xml and generation-tasks.xml).
	 * 
	 * @param generationConfigurationPath
	 *            The generators path of the generation configuration files.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the implementation
	 *             adapter.
	 * @throws PropertyVetoException
	 *             If the property value suggested to be set is not valid or
	 *             allowed.
	 * @throws IOException
	 *             When the change in value of the property requires access
	 *             to resources, mainly for writing, and
	 *             these resources can't be instantiated.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setGenerationConfigurationPath(  final String[] generationConfigurationPath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * A method to retrive an instance of {@link ConfigurationItemSupport} for
	 * the property <code>generationAttributesPath</code>.
	 * 
	 * @return the instance of {@link ConfigurationItemSupport} that describes
	 *         the accepted operations on property
	 *         <code>generationAttributesPath</code>.
	 */
	public ConfigurationItemSupport getGenerationAttributesPathSupport();

	/**
	 * @return the path of the generators configuration properties. These
	 *         properties are internal to the generation.
	 */
	public String[] getGenerationAttributesPath();

	/**
	 * A method to set the generation attributes configuration path.
	 * 
	 * @param generationAttributesPath
	 *            the generation attributes configuration path.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the implementation
	 *             adapter.
	 * @throws PropertyVetoException
	 *             If the property value suggested to be set is not valid or
	 *             allowed.
	 * @throws IOException
	 *             When the change in value of the property requires access
	 *             to resources, mainly for writing, and
	 *             these resources can't be instantiated.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setGenerationAttributesPath(final String[] generationAttributesPath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * @return The <code>ConfigurationItemSupport</code> instance for
	 *         <code>providerProfilePath</code> property.
	 */
	public ConfigurationItemSupport getProviderProfilePathSupport();

	/**
	 * @return The path for the provider profiles.
	 */
	public String[] getProviderProfilePath();

	
	
	/**
	 * Sets the path for the provider profiles.
	 * 
	 * @param providerProfilePath
	 *            The path for the provider profiles.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setProviderProfilePath(final String[] providerProfilePath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Retrieves the instance of the {@link ConfigurationItemSupport} for
	 * <code>customizationGenerationUtilsClass</code> property.
	 * 
	 * @return the instance of the {@link ConfigurationItemSupport} for
	 *         <code>customizationGenerationUtilsClass</code> property.
	 */
	public ConfigurationItemSupport getCustomizationGenerationUtilsClassSupport();

	/**
	 * @return The fully qualified name of the utilities class for customization
	 *         generation. If non provided the default engine
	 *         <code>CssGenerationUtil</code> is used.
	 */
	public String getCustomizationGenerationUtilsClass();

	/**
	 * Sets the <code>utilityClass</code> for customization generation. If
	 * non-provided the default engine <code>CssGenerationUtil</code> is used.
	 * 
	 * @param customizationGenerationUtilsClass
	 *            The fully qualified name for the customization generation
	 *            utilities class.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setCustomizationGenerationUtilsClass(
			final String customizationGenerationUtilsClass)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Returns the instance of the {@link ConfigurationItemSupport} for
	 * <code>shouldCreateDirsOnGeneration</code> property.
	 * 
	 * @return the instance of the {@link ConfigurationItemSupport} for
	 *         <code>shouldCreateDirsOnGeneration</code> property.
	 */
	public ConfigurationItemSupport getShouldCreateDirsOnGenerationSupport();

	/**
	 * @return <code>true</code> if the generators should automatically create
	 *         referenced paths or directories that do not exist.
	 */
	public Boolean getShouldCreateDirsOnGeneration();

	/**
	 * Sets the value for <code>shouldCreateDirsOnGeneration</code>.
	 * 
	 * @param bCreateDirsOnGeneration
	 *            the value for <code>shouldCreateDirsOnGeneration</code>.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setShouldCreateDirsOnGeneration(Boolean bCreateDirsOnGeneration)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Returns the instance of <code>ConfigurationItemSupport</code> for
	 * <code>customizationPath</code> property.
	 * 
	 * @return the instance of <code>ConfigurationItemSupport</code> for
	 *         <code>customizationPath</code> property.
	 */
	public ConfigurationItemSupport getCustomizationPathSupport();

	/**
	 * @return the path associated with the property <code>customizationPath</code>. 
	 */
	public String[] getCustomizationPath();

	/**
	 * Sets the customization paths.
	 * 
	 * @param customizationPaths
	 *            The customization paths associated with
	 *            <code>customizationPath</code> property.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setCustomizationPath(final String[] customizationPaths)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Fetches the instance of the {@link ConfigurationItemSupport} for the
	 * property with the given key.
	 * 
	 * @param key The property key.
	 * @return the instance of the {@link ConfigurationItemSupport} for the
	 *         property with the given key. 
	 */
	public ConfigurationItemSupport getPropertySupport(final String key);

	/**
	 * Retrieves a property from the configuration.
	 * 
	 * @param key The requested key.
	 * @return the property at the key requested.
	 */
	public String getProperty(final String key);

	/**
	 * Retrieves an array value from the configuration.
	 * 
	 * @param key The requested key.
	 * @return the property at the key request.
	 */
	public String[] getArrayProperty(final String key);

	/**
	 * Retrieves the path of the <code>awsi.war</code> file.
	 * 
	 * @return the path of the <code>awsi.war</code> file.
	 */
	public String getAwsiWarPath();

	/**
	 * Sets for the path of the <code>awsi.war</code> file.
	 * 
	 * @param awsiWarPath
	 *            the path of the <code>awsi.war</code> file.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setAwsiWarPath(final String awsiWarPath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Fetches the {@link ConfigurationItemSupport} instance for
	 * <code>awsiWarPath</code> property.
	 * 
	 * @return {@link ConfigurationItemSupport} instance for
	 *         <code>awsiWarPath</code> property.
	 */
	public ConfigurationItemSupport getAwsiWarPathSupport();

	/**
	 * Retrieves the value of customization policy path.
	 * 
	 * @return The customizationPolicyPath property.
	 */
	public String getCustomizationPolicyPath();

	/**
	 * Sets the customization policy path value.
	 * 
	 * @param customizationPolicyPath
	 *            The path value for customization policy.
	 * @throws UnsupportedOperationException
	 *             If the method is not supported by the adapter.
	 * @throws PropertyVetoException
	 *             If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setCustomizationPolicyPath(final String customizationPolicyPath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Retrieves the {@link ConfigurationItemSupport} for the
	 * customizationPolicyPath property.
	 * 
	 * @return The {@link ConfigurationItemSupport} instance which relates to
	 *         customizationPolicyPath property.
	 */
	public ConfigurationItemSupport getCustomizationPolicyPathSupport();

	/**
	 * Retrieves the default customization policy provided by the
	 * ConfigurationAdapter.
	 * 
	 * @return The customization policy provided by the configuration adapter.
	 */
	public CustomizationPolicy getDefaultCustomizationPolicy();

	/**
	 * Retrieves the {@link ConfigurationItemSupport} for the default
	 * customization policy.
	 * 
	 * @return The {@link ConfigurationItemSupport} for the default
	 *         customization policy.
	 */
	public ConfigurationItemSupport getDefaultCustomizationPolicySupport();

	/**
	 * Retrieves the default customization level provided by the configuration
	 * adapter.
	 * 
	 * @return the customization level provided by the configuration adapter.
	 */
	public String getDefaultCustomizationLevel();

	/**
	 * Retrieves the {@link ConfigurationItemSupport} for the default
	 * customization level.
	 * 
	 * @return The {@link ConfigurationItemSupport} for the default
	 *         customization level.
	 */
	public ConfigurationItemSupport getDefaultCustomizationLevelSupport();

	/**
	 * Retrieves the value for the core customization level.
	 * 
	 * All customization that is performed on a core customization level is
	 * generated to the core, while all other customization levels names are
	 * generated to their sub level.
	 * 
	 * @return The core customization level.
	 */
	public String getCoreCustomizationLevel();

	/**
	 * Retrieves the property support for the core customization level
	 * 
	 * @return the property support for the core customization level
	 */
	public ConfigurationItemSupport getCoreCustomizationLevelSupport();

	/**
	 * Retrieves the indicator for whether project file should automatically be created.
	 * @return the indicator for whether project file should automatically be created.
	 */
	public boolean getProjectFileAutomaticallyCreated();

	/**
	 * Retrieves the support for the projectFileAutomaticallyCreated property
	 * 
	 * @return the support for the projectFileAutomaticallyCreated property
	 */
	public ConfigurationItemSupport getProjectFileAutomaticallyCreatedSupport();

	
	/**
	 * Stores the <code>value</code> on the property 'key'.
	 * 
	 * @param key The property key.
	 * @param value The value of the property 'key'.
	 * 
	 * @throws UnsupportedOperationException If the method is not supported by the adapter.
	 * @throws PropertyVetoException If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setProperty(final String key, final String value)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Stores an array property into the configuration.
	 * 
	 * @param key The property key.
	 * @param value The property that needs to be stored into the configuration.
	 * 
	 * @throws UnsupportedOperationException If the method is not supported by the adapter.
	 * @throws PropertyVetoException If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setArrayProperty(final String key, final String[] value)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;


	/**
	 * Retrieves all the properties as a Map.
	 * 
	 * @return A  set of properties represnted in a  Map.
	 */
	public Map<String, String> getProperties() throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

}
