package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.ArtifactContainer;

/**
 * This interface defines the services available by the internal generation model provider implementation.
 * 
 *
 */
public interface GenerationModelProviderExtended extends GenerationModelProvider {
  
  /**
   * Invoked just before synchronization logic is invoked
   * @param container the artifact container to be synchronized
   */
  void preSynchronize(ArtifactContainer container);
  
  /**
   * Invoked after the synchronization logic has been invoked
   * @param container the artifact container that has been synchronized
   */
  void postSynchronize(ArtifactContainer container);

}
