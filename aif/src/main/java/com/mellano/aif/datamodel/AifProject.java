/*
 * Models the top-level project: its interfaces, its id and the generation data it owns. Setting
 * generation data makes this project that data's artifact container and one of its listeners.
 * Interface arrays are copied on the way in and out, so callers cannot change the stored array
 * through their own reference.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.repository.FileRepository;

public class AifProject
     extends PrimaryModelObject
       implements ArtifactContainer, Identifiable
{
  static final long serialVersionUID = 2740144908448364958L;
  protected Interface[] interfaces = null;
  protected GenerationData generationData;
  protected String id = "";

  /**
   * Delegates with a null repository, then prints a warning that the repository constructor should
   * be used instead.
   */
  public AifProject()
  {
    this(null);
    System.out.println("WARNING! In order to initialize the AifProject please use the following constructor: public AifProject(FileRepository p_rep)");

  }


  public AifProject(FileRepository p_rep)
  {
    this.m_repository = p_rep;
  }

  public String getName()
  {
    return "AifProject";
  }

  public GenerationData getGenerationData()
  {
    return generationData;
  }
  public void setGenerationData(GenerationData generationData)
  {
    this.generationData = generationData;
    // A null argument only clears the field, and registration as container and listener happens
    // only for a real object.
    if(generationData != null)
    {
      generationData.setArtifactContainer(this);
      generationData.addListener(this);
    }
  }

  public Interface[] getInterfaces()
  {
    // A null field is returned as a new empty array, never as null; the clone is shallow, so it
    // shares the Interface objects.
    Interface[] res = (interfaces == null ? new Interface[0] : (Interface[])interfaces.clone());
    return res;

  }


  public void setInterfaces(Interface [] interfaces)
  {
    // A null argument stays null rather than becoming an empty array, so getInterfaces is what
    // turns it into length zero.
    this.interfaces = (interfaces == null ? null : (Interface[])interfaces.clone());
  }

  /**
   * Getter for the AifProject's id
   * @return  The Id
   */
  public String getId()
  {
    return this.id;
  }

  /**
   * Setter for the AifProject's ID
   * @param id The Id
   */
  public void setId(String id)
  {
    this.id = id;
  }
}
