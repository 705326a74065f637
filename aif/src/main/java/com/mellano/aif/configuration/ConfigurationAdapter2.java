package com.mellano.aif.configuration;

import java.beans.PropertyVetoException;
import java.io.IOException;

/**
 * Adds the ASC root path, the ASC root node name and whether similar profiles are merged to the
 * base configuration. As in ConfigurationAdapter, each value has a *Support getter describing it.
 * Setters may refuse a value with UnsupportedOperationException or PropertyVetoException, so
 * callers should not assume a value they set was stored.
 */
public interface ConfigurationAdapter2 extends ConfigurationAdapter
{

	/**
	 * Returns the ASC root path. It is written through setAscRootPath and described by
	 * getAscRootPathSupport, so a change to its meaning must be kept in step across all three.
	 */
	public String getAscRootPath();
	/**
	 * Sets the ASC root path.
	 * 
	 * @param ascRootPath The ASC root path.
	 * @throws UnsupportedOperationException If the method is not supported by the adapter.
	 * @throws PropertyVetoException If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setAscRootPath(String ascRootPath)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Retrieves the support for the ASC root path
	 * 
	 * @return the support for the ASC root path
	 */
	public ConfigurationItemSupport getAscRootPathSupport();

	/**
	 * 
	 * @return The name of root node in the XML configration resource. 
	 */
	public String getAscRootNode();

	
	/**
	 * Configures the provider for the AIF.<br/>
	 * 
	 * The <code>ascRootNode</code> is the name of the root node in the
	 * configuration XML file that holds ASC content. That is the root node that
	 * holds children profiles.
	 * 
	 * @param ascRootNode The name of the ASC root node.
	 * @throws UnsupportedOperationException If the method is not supported by the adapter.
	 * @throws PropertyVetoException If the value cannot be applied to the property.
	 * @throws IOException If the generation configuration file cannot be
	 *             accessed.
	 * @throws Exception In case of a customer specific exception.                       
	 */
	public void setAscRootNode(String ascRootNode)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;

	/**
	 * Retrieves the support for the ASC root node
	 * 
	 * @return the support for the ASC root node
	 */
	public ConfigurationItemSupport getAscRootNodeSupport();

	/**
	 * @return whether the ASC root profiles would be merged.
	 */
	public Boolean getMergeSimilarProfiles();

	/**
	 * Sets whether the ASC root profiles would be merged.
	 * 
	 * @param bMerge Whether to merge similar profiles.
	 * @throws UnsupportedOperationException If the method is not supported by the adapter.
	 * @throws PropertyVetoException If the value cannot be applied to the property.
	 * @throws IOException In case of the value of the property requires a
	 *             resource that cannot be read or written to.
	 * @throws Exception In case of a customer specific exception.           
	 */
	public void setMergeSimilarProfiles(Boolean bMerge)
			throws UnsupportedOperationException, PropertyVetoException,
			IOException, Exception;



	/**
	 * Retrieves the {@link ConfigurationItemSupport} for the
	 * mergeSimilarProfiles property.
	 * 
	 * @return the {@link ConfigurationItemSupport} for the
	 *         mergeSimilarProfiles property.
	 */
	public ConfigurationItemSupport getMergeSimilarProfilesSupport();
}
