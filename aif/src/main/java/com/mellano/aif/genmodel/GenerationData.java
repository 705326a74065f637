package com.mellano.aif.genmodel;

import mellano.jf.common.utils.MappingList;

import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.ModelObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Generation data
 */
public class GenerationData extends ModelObject 
{
  private static final String GENERATION_DATA_NAME = "GenerationData";

  /**
   * Artifacts are keyed by name; addArtifact uses artifact.getName() as the key, and lookups and
   * removal use the same name.
   */
  private MappingList m_artifacts = new MappingList();

  private boolean verified;
  private boolean syncronizationRequired;
  /**
   * These lists stay null until their setters are called; this class never fills them itself.
   */
  private List<Artifact> unregisteredArtifacts;
  private List<Artifact> missingArtifacts;
  private List<Attribute> unregisteredAttributes;
  private List<Attribute> missingAttributes;

  private ArtifactContainer m_artifactContainer;

  public ArtifactContainer getArtifactContainer() {
    return m_artifactContainer;
  }
  
  public void setArtifactContainer(ArtifactContainer container) {
    this.m_artifactContainer = container;
  }
  
  /**
   * Returns a flat list of artifacts
   *
   */
  public Artifact[] getArtifacts() 
  {
    // Result order follows the mapping list's key order.
    Collection<String> keys = m_artifacts.keyList();
    Collection<Artifact> values = new ArrayList<Artifact>();

    for (String key : keys) {
      Artifact artifact = (Artifact) m_artifacts.getValue(key);
      values.add(artifact);
    }

    Artifact[] artifacts = new Artifact[values.size()];
    values.toArray(artifacts);

    return artifacts;
  }

  /**
   * Adds the specified {@link Artifact} under its name and registers this object as its listener
   * @param artifact the artifact to add
   */
  public void addArtifact(Artifact artifact)  throws AIFGenerationException{
    // The artifact takes on this object's state and registers this object as its listener.
    // removeArtifact and clear only drop the mapping and leave that registration on the artifact.
    m_artifacts.add(artifact.getName(), artifact);
    artifact.setState(getState());
    artifact.addListener(this);
  }

  public void removeArtifact(String artifactName)  {
    m_artifacts.remove(artifactName);
  }

  public Artifact getArtifact(String artifactName) 
  {
    return (Artifact)m_artifacts.getValue(artifactName);
  }
  
  
  public void clear() {
    m_artifacts.clear();
  }

  /**
   * Finds the artifact with the specified name or null, if no such
   * artifact has been configured.
   *
   * This method will try to find the artifact at the top level first.
   * If it did not find it, it will use a recursive descendant to
   * search for it at a nested level. A nested child would have a name of the following format
   * {parentArtifact}.{childArtifact} ...
   * If it could not find it there either, it will return null
   *
   * @param artifactName
   * @return Artifact
   */
  public Artifact findArtifact(String artifactName) {
    // An exact top-level name match is tried first. Only then is each top-level artifact's nested
    // tree searched in order, stopping at the first hit.
    Artifact result = (Artifact) m_artifacts.getValue(artifactName);
    if (result == null) {
      Artifact[] artifacts = getArtifacts();
      if (artifacts != null) {
        for (int i = 0; result == null && i < artifacts.length; i++) {
          result = artifacts[i].findNestedChild(artifactName);
        }
      }
    }

    return result;
  }

  /**
   * Retrieves all the top level artifacts of the specified artifact type
   * along with all nested artifacts of the same type
   * @param artifactTypeName
   * @return Artifact[] array of Artifact objects
   */
  public Artifact[] findArtifactsByType(String artifactTypeName) throws AIFGenerationException {
    // A null type name yields an empty array rather than an exception.
    Collection<Artifact> artifacts = new ArrayList<>();
    if (artifactTypeName != null) {
      Collection<Artifact> values = m_artifacts.values();
      Iterator<Artifact> iter = values.iterator();
      while (iter.hasNext()) {
        Artifact artifact = iter.next();
        // Each top-level match is added before its own nested matches, so results come in
        // parent-then-children order per top-level artifact.
        if (artifactTypeName.equals(artifact.getType().getName())) {
          artifacts.add(artifact);
        }
        
        //now check the nested children
        artifact.findChildrenByType(artifactTypeName, artifacts);
      }
    }
    
    Artifact[] res = new Artifact[artifacts.size()];
    artifacts.toArray(res);

    return res;
  }

  @Override
  public String getName() {
    return GENERATION_DATA_NAME;
  }

  public boolean isVerified()
  {
    return verified;
  }

  public void setVerified(boolean verified)
  {
    this.verified = verified;
  }

  public boolean isSyncronizationRequired()
  {
    return syncronizationRequired;
  }

  public void setSyncronizationRequired(boolean syncronizationRequired)
  {
    this.syncronizationRequired = syncronizationRequired;
  }

  public List<Artifact> getUnregisteredArtifacts()
  {
    return unregisteredArtifacts;
  }

  public void setUnregisteredArtifacts(List<Artifact> unregisteredArtifacts)
  {
    this.unregisteredArtifacts = unregisteredArtifacts;
  }

  public List<Artifact> getMissingArtifacts()
  {
    return missingArtifacts;
  }

  public void setMissingArtifacts(List<Artifact> missingArtifacts)
  {
    this.missingArtifacts = missingArtifacts;
  }

  public List<Attribute> getUnregisteredAttributes()
  {
    return unregisteredAttributes;
  }

  public void setUnregisteredAttributes(List<Attribute> unregisteredAttributes)
  {
    this.unregisteredAttributes = unregisteredAttributes;
  }

  public List<Attribute> getMissingAttributes()
  {
    return missingAttributes;
  }

  public void setMissingAttributes(List<Attribute> missingAttributes)
  {
    this.missingAttributes = missingAttributes;
  }  
}
