package com.mellano.aif.genmodel;

/**
 * Eagerly created singleton with no state of its own. Each create call returns a new, independent
 * provider.
 */
public class GenerationModelProviderFactory {

  private static GenerationModelProviderFactory instance = new GenerationModelProviderFactory();

  public static GenerationModelProviderFactory getInstance() {
    return instance;
  }

  /**
   * Creates a new generation model provider based on the specified
   * generation configuration
   * @param generationConfiguration a {@link GenerationConfiguration}
   * instance
   * @return a newly created {@link GenerationModelProvider} instance
   * @throws AIFGenerationException
   */
  public GenerationModelProvider createGenerationModelProvider(
      GenerationConfiguration generationConfiguration)
      throws AIFGenerationException {
    // Fails early with a checked exception instead of passing null into the provider's
    // constructor.
    if (generationConfiguration == null) {
      throw new AIFGenerationException("The generation configuration " +
          "should not be null!");
    }
    return new GenerationModelProviderImpl(generationConfiguration);
  }
}
