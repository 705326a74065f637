package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.ArtifactContainer;

/**
 * Main interface for invoking the different generation actions, e.g., generate entire project
 */
public interface Generator
{

  /**
   * Populates the code from the commonly used templates.
   * Invocation of this method should cause code to be generated
   * for Interface, Operation, and Binding artifact container instances.
   * @param artifactContainer
   */
  public abstract void generate(ArtifactContainer artifactContainer) throws AIFGenerationException;
  
  /**
   * Populates the code from the commonly used templates.
   * Unlike the previous method, this method accepts a filtering criteria
   * for the purpose of limiting the scope/level of the generation.
   * Different artifact container instances are affected by this filter criteria
   * as follows:
   * <ul>
   * <li>Interface - only interface level artifacts will be generated</li>
   * <li>Operation - only operation and interface level artifacts will be generated</li>
   * <li>Binding - only operation, interface, and binding (plugin) level artifacts will be generated</li>
   * </ul>
   * @param artifactContainer
   * @param levelFilter
   */
  public abstract void generate(ArtifactContainer artifactContainer, String levelFilter) throws AIFGenerationException;
  
   /**
    * Generates code according to the following filters.
    * All filters must be of the same artifactContainer, either of the following:
    * Interface, Operation or Binding.
    * 
    * @param artifactContainer the artifact container
    * @param filters The String array including the following filters:
    * <ul>
    *  <li>LEVEL_INTERFACE</li>
    *  <li>LEVEL_OPERATION</li>
    *  <li>LEVEL_BINDING</li>
    * </ul>
    * <b>Note:</b> For Operation level, Operation filter must be specified as well, or will not be generated.
    * @throws AIFGenerationException
    */
   public void generate(ArtifactContainer artifactContainer, String[] filters) throws AIFGenerationException;

  /**
   * Populates the code supported by the specific generation artifact type.
   * <b>Note:</b> The specified artifact type must exist in the generation model
   *
   * @param artifactContainer the artifact container
   * @param artifactTypeName the artifact type
   * @throws AIFGenerationException
   */
  public abstract void generateByArtifactType(ArtifactContainer artifactContainer, String artifactTypeName) throws AIFGenerationException;
  
  /**
   * Populates the code supported by the specific generation artifact types.
   * <b>Note:</b> The specified artifact types must exist in the generation model
   *
   * @param artifactContainer the artifact container
   * @param artifactTypeNames the artifact types
   * @throws AIFGenerationException
   */
  public abstract void generateByArtifactType(ArtifactContainer artifactContainer, String[] artifactTypeNames) throws AIFGenerationException;
  
  /**
   * Indicates if the specified generation artifact can generate code for the specified artifact container
   * @param artifact a generation artifact
   * @param artifactContainer the artifact container
   * @return true if artifact can generate code against artifactContainer
   * @throws AIFGenerationException
   */
  public abstract boolean canGenerate( Artifact artifact, ArtifactContainer artifactContainer) throws AIFGenerationException;


  /**
  * assigns MessageReporter to the Generator
  * 
  * @param messageReporter
  */
  public abstract void setMessageReporter(MessageReporter messageReporter);
  
  
  /**
   * use to set whether Generator should report on-going operation
   * 
   * @param verbose - use true to set enable reporting
   */
  public void setVerbose(boolean verbose);
   
}
