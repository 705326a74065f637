package com.mellano.aif.genmodel;

/**
 * A named artifact type with an optional parent and provider. Two types are equal when their
 * classes have the same name and getName() agrees.
 */
public abstract class BasicArtifactType {
	
	private BasicArtifactType m_parentType;
	protected String m_artifactProvider;

	public BasicArtifactType (BasicArtifactType parentType, String artifactProvider)
	{
		super ();
		
		m_parentType = parentType;
		// Goes through the setter so that a blank provider is normalised to null from the start.
		setArtifactProvider (artifactProvider);
	}
	
	public abstract String getName () throws AIFGenerationException;
	public abstract String getDisplayName () throws AIFGenerationException;
	public abstract AttributeMetadata getMetaData () throws AIFGenerationException;
	
	/**
	 * Returns the parent type of this type, or null if this type has not parent.
	 * @return this type's parent
	 */
	public BasicArtifactType getParentType ()
	{
		return m_parentType;
	}

	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		else if (this == other)
			return true;
		else if (!getClass ().getName ().equals (other.getClass ().getName ()))
			return false;
		else
		{
			try
			{
				return getName ().equals (((BasicArtifactType) other).getName ());
			}
			catch (AIFGenerationException ge)
			{
				return false;
			}
		}
	}
	
	/**
	 * Returns the artifact provider
	 * @return the type's artifact provider
	 */
	public String getArtifactProvider ()
	{
		return m_artifactProvider;
	}

	/**
	 * Sets the type's artifact provider.
	 * If the provider is null or empty, sets it to null.
	 * @param artifactProvider the new artifact provider
	 */
	public void setArtifactProvider (String artifactProvider)
	{
		if (artifactProvider != null)
		{
			// "  " becomes null and " x " becomes "x".
			artifactProvider = artifactProvider.trim ();
			if ("".equals (artifactProvider))
				artifactProvider = null;
		}
		m_artifactProvider = artifactProvider;
	}
	
	/**
	 * Same as getArtifactProvider().
	 * Returns the profile
	 * @return the type's profile
	 */
	public String getProfile ()
	{
		return getArtifactProvider ();
	}

	/**
	 * Same as setArtifactProvider().
	 * Sets the type's profile.
	 * If the profile is null or empty, sets it to null.
	 * @param profile the new profile
	 */
	public void setProfile (String profile)
	{
		setArtifactProvider (profile);
	}
	
	public String toString ()
	{
		try {
			return getName ();
		}
		catch (Exception e) {
			// Returns null instead of throwing when the name cannot be resolved.
			return null;
		}
	}
	
	public int hashCode ()
	{
		try
		{
			// Consistent with equals: the hash is the name's hash. When the name cannot be
			// resolved, it falls back to the class's hash.
			return getName ().hashCode ();
		}
		catch (Exception e)
		{
			return getClass ().hashCode ();
		}
	}
	
}
