/*
 * Base for primary model objects that own generation data. The container links itself to the data
 * as its container and listener, and it can remove all artifacts that belong to one service.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.GenerationData;

public abstract class BaseArtifactContainer  extends PrimaryModelObject
		implements ArtifactContainer
{

	/**
	 * Marked transient, so the generation data is not serialized and is null after deserialization
	 * until it is set again.
	 */
	protected transient GenerationData m_GenerationData;

	public GenerationData getGenerationData()
	{
		return m_GenerationData;
	}

	public void setGenerationData(GenerationData generationData)
	{
		m_GenerationData = generationData;
		if (generationData != null)
		{
			generationData.setArtifactContainer(this);
			m_GenerationData.addListener(this);
		}
	}

	/**
	 * Removes each artifact whose service name equals serviceName exactly. A null name, missing
	 * generation data, null artifacts and artifacts without a service name are all skipped.
	 */
	protected void removeArtifacts(String serviceName)
	{
		if (serviceName == null)
		{
			return;
		}
		GenerationData genData = m_GenerationData;
		if (genData != null)
		{
			// Removal goes by artifact name on the array that getArtifacts returned before the
			// loop began.
			Artifact[] artifacts = genData.getArtifacts();
			for (Artifact artifact : artifacts)
			{
				if (artifact != null)
				{
					String artifactServiceName = artifact.getServiceName();
					if (artifactServiceName != null
							&& artifactServiceName.equals(serviceName))
					{
						genData.removeArtifact(artifact.getName());
					}
				}
			}
		}
	}

}
