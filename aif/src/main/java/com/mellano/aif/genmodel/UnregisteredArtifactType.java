/*
 * An artifact type known only by a name: the display name and the name both return it, there is no
 * metadata, and the base is built with nulls.
 */
package com.mellano.aif.genmodel;

public class UnregisteredArtifactType extends BasicArtifactType {

	private String name;

	public UnregisteredArtifactType(String name) {
		super(null, null);
		this.name = name;
	}

	@Override
	public String getDisplayName() throws AIFGenerationException {
		return name;
	}

	@Override
	public AttributeMetadata getMetaData() throws AIFGenerationException {
		return null;
	}

	@Override
	public String getName() throws AIFGenerationException {
		return name;
	}

}
