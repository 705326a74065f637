package com.mellano.aif.genmodel;

/**
 * Interface to be implemented by generation artifacts that require access to the generation context
 */
public interface GenerationContextReceiver
{
  /**
   * Sets the generation context.
   */
  public void setGenerationContext(GenerationContext context);
}
