package com.mellano.aif.genmodel;

public enum AttributesDefinitionLevel {
	Project (GenerationModelLevel.Project),
	Interface (GenerationModelLevel.Interface),
	Operation (GenerationModelLevel.Operation),
	AuxInterface (GenerationModelLevel.AuxInterface),
	AuxOperation(GenerationModelLevel.AuxOperation);
	
	private static final String ATTRIBUTES_SUFFIX = "Attributes";
	
	private GenerationModelLevel m_generationModelLevel;
	
	/**
	 * Returns the full name of the attributes definition level, when referenced by the given artifact type.
	 * @param artifactTypeName the artifact type
	 * @param attributesLevel the attributes level
	 * @return the full <AttributeLevel>Attributes-suffixed name
	 */
	public static String getFullName (String artifactTypeName, AttributesDefinitionLevel attributesLevel)
	{
		// Concatenation uses toString(), which prints the GenerationModelLevel, not the constant
		// name. If Operation prints "Operation", then "Order" gives "OrderOperationAttributes".
		return artifactTypeName + attributesLevel + ATTRIBUTES_SUFFIX;
	}
	
	private AttributesDefinitionLevel (GenerationModelLevel generationModelLevel)
	{
		m_generationModelLevel = generationModelLevel;
	}

	/**
	 * Returns the attributes definition level as string.
	 * @return attributes definition level as string.
	 */
	public String toString () {
		// Overridden to print the model level. name() still gives the enum constant name.
		return m_generationModelLevel.toString ();
	}
}
