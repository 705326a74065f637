package com.mellano.aif.configuration;

import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.genmodel.ArtifactType;
import com.mellano.aif.repository.customization.CustomizationPolicyProvider;
import com.mellano.aif.tools.ParameterType;

/**
 * The default dummy implementation of AIF Extension.
 * 
 * - provides some basic implementation, that can be serve as a base class for custom implementations.
 */
public class DefaultAifExtension implements AifExtension
{
	
	/** Construct a DefaultAifExtension [default constructor]. */
	public DefaultAifExtension ()
	{
	}
	/**
	 * Filters the artifact type within the container.
	 * @param artifactType
	 * @return ArtifactFilterOption.Default by default.
	 */
	public ArtifactFilterOption filterArtifactType (ArtifactType artifactType, ArtifactContainer container)
	{
		return ArtifactFilterOption.Default;
	}

	/** The default implementation returns null.
	 * @see com.mellano.aif.configuration.AifExtension#getCustomizationPolicy() */
	public CustomizationPolicyProvider getCustomizationPolicy ()
	{
		return null;
	}

	/** The default implementation returns a new DefaultConfigurationAdapter.
	 * @see com.mellano.aif.configuration.AifExtension#getExternalConfigurationAdapter() */
	public ConfigurationAdapter getExternalConfigurationAdapter ()
	{
		// Each call returns a new adapter. ConfigurationManager puts it in slot 0, the
		// highest-priority slot, above the AIF file adapter.
		return new DefaultConfigurationAdapter();
	}

	/** The default implementation returns null.
	  * @see AifExtension#getExternalParameterType(String)
	  */
	 public ParameterType getExternalParameterType (String parameterDefinitionClassName)
	{
		return null;
	}

	/** The default implementation returns null.
	  * @see AifExtension#getExternalParameterTypes()
	  */
	 public ParameterType[] getExternalParameterTypes ()
	 {
		// Returns null rather than an empty array, so callers must check for null before
		// iterating.
		return null;
	 }

	/** The default implementation returns false.
	 * @see AifExtension#isParentRequiredIfParameterRequired() */
	public boolean isParentRequiredIfParameterRequired ()
	{
		return false;
	}
	
	/** The default implementation returns false.
	 * @see AifExtension#isRefreshable() */
	public boolean isRefreshable ()
	{
		return false;
	}
	/** The default implementation ignores the project.
	 * @see com.mellano.aif.configuration.AifExtension#setProject(java.lang.Object) */
	public void setProject (Object project)
	{}
}
