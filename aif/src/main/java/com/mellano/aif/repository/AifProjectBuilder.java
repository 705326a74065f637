package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;

/**
 * Builds AifProject object from DOM or other object model and vice-versa.
 */
public class AifProjectBuilder extends PrimaryModelObjectBuilder {
  /**
   * Builds an AifProject from the given xml element, attaching its
   * generation data when a generation model provider is available.
   */
  public AifProject buildAifProject(Element e) throws AIFGenerationException {
    AifProject project = (AifProject) createPrimaryModelObject(e);

    // With no repository there is no provider, so generation data is skipped and the project is
    // returned as built from the element.
    GenerationModelProvider gmProvider = m_Repository == null
      ? null
      : m_Repository.getGenerationModelProvider();
    if (gmProvider != null) {
      try {
        GenerationDataBuilder genDataBuilder
          = new GenerationDataBuilder(m_Repository);
        GenerationData genData = genDataBuilder.buildGenerationData(e, project);
        // Generation data without artifacts, either a null or an empty array, is not attached to
        // the project.
        if (genData != null && genData.getArtifacts() != null && genData.getArtifacts().length > 0) {
          project.setGenerationData(genData);
        }
      }
      catch (AIFGenerationException genex) {
        // Wrapped unchecked, so callers get a RuntimeException here rather than the
        // AIFGenerationException in the throws clause.
        throw new RuntimeException(genex);
      }
    }
    return project;
  }

  /**
   * Builds the xml element representing the given AifProject.
   */
  public Element buildXml(AifProject aifProject) throws AIFGenerationException {
    Element root = createPrimaryModelElement(aifProject);
    // Add generation data information
    GenerationDataBuilder gendataBuilder = new GenerationDataBuilder(m_Repository);
    root.addContent(gendataBuilder.buildXml(aifProject.getGenerationData()));

    return root;
  }

  /**{@inheritDoc}*/
  @Override
  protected String rootModelObjectTag() {
    return "AifProject";
  }

  @Override
  protected PrimaryModelObject instantiateModelObject(String id) {
    // The id is not used; the project is bound to this builder's repository.
    return new AifProject(getRepository());
  }
}
