package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;

import java.util.EnumSet;

/**
 * Provides entry level access to the additional generation data that is required
 * for fulfilling the AIF generation and customization tasks.
 *
 */
public interface GenerationModelProvider
{
  /**
   * Returns the metadata information on the different Artifact Type groups
   * @return  an array of ArtifactTypeGroup objects
   */
  public ArtifactTypeGroup[] getAvailableArtifactTypeGroups();

  /**
   * Adds the GenerationData for the Interface and corresponding operation
   */
  public abstract void addAvailableInterfaceArtifacts(Interface intr, Operation oper)
      throws AIFGenerationException;

  public abstract Artifact[] arrangeByNestingOrder(Artifact[] artifacts)
      throws AIFGenerationException;

  public abstract Artifact[] getAsFlatList(Artifact[] artifacts);

  /**
   * Provides the metadata information on an {@link BasicArtifactType} for the specified artifact type name
   * @param artifactTypeName the artifact type name
   * @return a {@link BasicArtifactType} instance
   */
  public abstract BasicArtifactType getArtifactType(String artifactTypeName);

  /**
   * Provides the metadata information on all available {@link AttributeMetadata} for specified artifact type
   * @param artifactType BasicArtifactType for which AttributeMetadata needs to be retrieved
   * @param attrDefinitionLevel - identifies the attribute definition level that should be used for filtering
   * @return an {@link AttributeMetadataList} instance
   * @throws AIFGenerationException
   */
  public AttributeMetadataList getAttributesMetadata(BasicArtifactType artifactType,
      AttributesDefinitionLevel attrDefinitionLevel) throws AIFGenerationException;

  /**
   * returns the artifact type filter level according artifactContainer type. 
   * There are 3 levels:
   * 1. project. projects will receive artifacts defined for it.
   * 2. service interface. interfaces will receive only artifacts defined for it.
   * 3. service operation. operations will receive artifacts defined for the interface and operation.
   * 
   * @param artifactContainer relevant artifactContainer for the artifact
   * @return set of ArtifactTypeFilterLevel values.
   * @throws AIFGenerationException if artifactType is unknown, or if interface nor operation 
   * parameters are not relevant on "interface" filter and vice versa
   */
  public EnumSet<ArtifactTypeFilterLevel> getArtifactTypeFilterLevel(
      ArtifactContainer artifactContainer) throws AIFGenerationException;

  /**
   * returns the AttributesDefinitionLevel for an artifactContainer. this can be one of the 
   * following:
   * 1. project. the artifact has no attribute definition control levels.
   * 2. interface. the artifact has attribute definition control level per interface.
   * 3. operation. the artifact has attribute definition control level per operation.
   * 
   * @param artifactContainer the artifactContainer needed, e.g. aifProject, interface, operation.
   * @return AttributesDefinitionLevel enum.
   * @throws AIFGenerationException in case of unknown artifactType.
   */
  public AttributesDefinitionLevel getAttributesDefinitionLevel(
      ArtifactContainer artifactContainer) throws AIFGenerationException;

  /**
   * Adds the default generation artifacts for the specified ArtifactContainer
   * @param artifactContainer the artifact container (AIFProject, Interface or Operation)
   */
  public abstract void addDefaultArtifacts(ArtifactContainer artifactContainer)
      throws AIFGenerationException;

  /**
   * Adds the GenerationData for every interface and operation in the service.
   * The way that the artifacts will be added is by using the Service-Interface-Operation
   * hierarchy
   * @param service the Service instance
   */
  public abstract void addArtifacts(Service service) throws AIFGenerationException;

  /**
   * Adds the GenerationData for every operation, and the interface in the binding,
   * depending on the filter level. The artifacts of the service interfaces will also be added.
   *
   * @param binding the Binding instance
   */
  public abstract void addArtifacts(Binding binding) throws AIFGenerationException;

  public Artifact[] getArtifacts(ArtifactContainer artifactContainer, boolean mergeWithParents)
      throws AIFGenerationException;

  /**
   * Removes the GenerationData for every interface & operation in the service.
   * @param service the Service instance
   */
  public abstract void removeArtifacts(Service service) throws AIFGenerationException;

  /**
   * Removes the GenerationData for every operation in the binding.
   */
  public abstract void removeArtifacts(Binding binding) throws AIFGenerationException;

  /**
   * Refreshes the change relevant values of all the artifacts in the ArtifactContainer
   * hierarchy including the provided artifactContainer.
   * The list of available ArtifactTypes is not changed. However, their updated values 
   * are reflected in available ArtifactType objects.
   * In contrast to the behavior on ArtifactTypes, this refresh operation re-create 
   * Artifacts 
   * @param container the artifact container
   */
  public abstract void refreshArtifacts(ArtifactContainer container)
      throws AIFGenerationException;

  /**
   * Returns the core (public) generator.
   *
   * @return the generator.
   */
  public abstract Generator getGenerator();

  /**
   * Returns the generation context.
   *
   * @return the generation context.
   */
  public abstract GenerationContext getGenerationContext();

  /**
   * Verifies the uniqueness and completeness of generation data
   * per artifact container instance
   * @param container the artifact container
   */
  public abstract void verifyGenerationData(ArtifactContainer container)
      throws AIFGenerationException;

  /**
   * Removes from the model obsolete data, i.e. generation data that is not new && does not match some defining artifact.
   *
   * @param container the artifact container
   * @return boolean <code>true</code> if some changes were made to the model, <code>false</code> if the model was already synchronized
   */
  public abstract boolean synchronizeGenerationData(ArtifactContainer container)
      throws AIFGenerationException;

  /**
   * Creates an attribute instance out of the specified metadata information and assigns an id to it.
   *
   * @param attrMetadata     the attribute metadata
   * @param artifactContainer the artifact container
   * @param owningArtifact    the encapsulating generation model object
   * @return Attribute the newly created attribute instance
   */
  public abstract Attribute createAttribute(AttributeMetadata attrMetadata,
      ArtifactContainer artifactContainer, Artifact owningArtifact) throws AIFGenerationException;

  /**
   * Sorts the attributes and nested artifact attributes of the specified artifact container.
   * The sorting mechanism is based on closest depth from bottom level to top level
   * and then UIDisplayOrder. E.g.:
   * IExec: UIDisplayOrder=1
   * IExec.id: UIDisplayOrder=1
   * IExec.id.AA: UIDisplayOrder=1
   * IExec.id.AA.AAA:UIDisplayOrder=1
   * Will give
   * 1. IExec.id.AA.AAA:UIDisplayOrder=1
   * 2. IExec.id.AA
   * 3. IExec.id
   * 4. IExec
   *
   * @param container the artifact container
   * @param generationModel     the generation model (genModInterface or genModOperation)
   */
  public abstract void sortAttributesOnArtifact(ArtifactContainer container, Artifact generationModel)
      throws AIFGenerationException;
}
