package com.mellano.aif.genmodel;

import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.VersioningHelper;

import java.util.Map;

/**
 * This class is for storing the configuration values and data used by generation artifacts
 *
 */
public class GenerationContext {
  
  private GenerationConfiguration m_generationConfiguration;  
  
  /**
   * Created on the first setCurrentClassLoader call. Each thread sees only the loader it set
   * itself.
   */
  private ThreadLocal<ClassLoader> currentClassLoaderLocal;
  
  /**
   * provides the utility methods for versioning
   */
  private VersioningHelper m_versioningHelper; 


  /**
   * GENERIC until setGenerationMode is called.
   */
  private GenerationMode m_generationMode = GenerationMode.GENERIC;  
  

  /**
   * getRepository tolerates a null configuration; every other delegating method requires a
   * non-null one.
   */
  public GenerationContext(GenerationConfiguration generationConfiguration) {
    m_generationConfiguration = generationConfiguration;   
  }
  
  /**
   * Provides information from the generation configuration
   */
  public GenerationConfiguration getGenerationConfiguration() {
    return m_generationConfiguration;
  }  
  
  /**
   * Provides a way for generation artifacts to access properties (only constant strings) defined in the configuration.
   */
  public String getProperty(String name)  
  {  
    return m_generationConfiguration.getProperty(name);
  }  

  /**
   * Provide Access to all properties available
   */
  public Map<String, String> getProperties() {
    // Delegates to the configuration, which builds a new merged map on each call.
    return m_generationConfiguration.getProperties();
  }

  /**
   * Provides a way for generation artifacts to access output dir defined in the configuration.
   */
  public String getOutputDir() {
    return m_generationConfiguration.getOutputDir();
  }
  
  /**
   * Loads the customization generation utilities class.
   */
  public Class<?> getCustomizationGenerationUtilsClass() {
    return m_generationConfiguration.getCustomizationGenerationUtilsClass();
  }

  public void setCurrentClassLoader(ClassLoader cl) {
    if(currentClassLoaderLocal == null) {
      currentClassLoaderLocal  = new ThreadLocal<ClassLoader>();
    }
    
    currentClassLoaderLocal.set(cl);
  }
  
  public ClassLoader getCurrentClassLoader()  
  {  
    // Null if no loader has been set yet on any thread, or if the calling thread never set one.
    return (currentClassLoaderLocal == null) ? null : currentClassLoaderLocal.get();
  }
  
  
  /**
   * Return the current {@link GenerationMode}
   */
  public GenerationMode getGenerationMode() {
    return m_generationMode;
  }

  
  public void setVersioningHelper(VersioningHelper helper) {
    this.m_versioningHelper = helper;
  }

  /**
   * get the VersioningHelper to use
   */
  public VersioningHelper getVersioningHelper() {
    return this.m_versioningHelper;
  }

  
  /**
   * Set the current {@link GenerationMode}
   * @param generationMode
   */
  public void setGenerationMode(GenerationMode generationMode) {
    this.m_generationMode = generationMode;
  }


  /**
   * @return the local fileRepository or null if not set
   */
  public FileRepository getRepository() {    
    return m_generationConfiguration == null ? null : m_generationConfiguration.getRepository();
  }

}
