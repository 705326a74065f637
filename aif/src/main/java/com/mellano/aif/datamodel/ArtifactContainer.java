/*
 * Gives model objects a shared get and set for their generation data.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.genmodel.GenerationData;

public interface ArtifactContainer
{
	public GenerationData getGenerationData();
	public void setGenerationData(GenerationData genData);
}
