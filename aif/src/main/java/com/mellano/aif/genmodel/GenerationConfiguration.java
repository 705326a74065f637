/*
 * Supplies the settings a generation run reads: resource and metadata paths, properties, the
 * customization utilities class, output and war paths, the directory-creation flag and the
 * customization level. Most getters ask the configuration adapter first and fall back to values
 * held locally, so the public setters only change fallbacks that any non-null adapter value hides.
 * The adapter and the extension are fetched lazily from the global configuration manager on first
 * use and cached, and the protected setters can pre-empt that lookup.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.configuration.AifExtension;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapterHelper;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.ConfigurationHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class GenerationConfiguration { 
   /**
    * Fallback for getConfigResourcePath; it stays null until setConfigResourcePath is called, so
    * with no adapter path the getter returns null.
    */
   private String[] DEFAULT_CONFIG_RES = null;
   
   /**
    * Classpath resources used when the adapter gives null or an empty array; the setter replaces
    * the whole array rather than adding to it.
    */
   private String[] DEFAULT_GEN_CONFIGS = {"com/mellano/aif/genmodel/metadata/AIFGenerationConfig.xml"};
   private String[] DEFAULT_GEN_ATTRIBUTES = {"com/mellano/aif/genmodel/metadata/AIFAttributes.xsd"};

   /**
    * Only the class name is kept; it is loaded again on every getCustomizationGenerationUtilsClass
    * call, possibly through an adapter-derived loader.
    */
   private String m_customizationGenerationUtilsClassName = null;
   private int m_customizationLevel = 0;
   private String m_outputDir;   
   private boolean m_shouldCreateDirsOnGeneration = true;
   private Map<String, String> m_properties = new HashMap<>();
   private AifExtension aifExtension;
   /**
    * A separate flag lets a null result be cached; without it a null adapter or extension would
    * repeat the manager lookup on every call.
    */
   private boolean aifExtensionInitialized; 
   private ConfigurationAdapter configurationAdapter;
   private boolean configurationAdapterInitialized;
   
   private String m_awsiWarFile;
   
   private FileRepository m_rep;
   /**
    * When false, getOutputDir skips the adapter entirely and returns m_outputDir.
    */
   private boolean preferConfigurationAdapterOutDir = true;
   
   public String[] getConfigResourcePath() {
      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();

      if (adapter != null) {
         String[] classpath = ConfigurationAdapterHelper.getConfigurationResourcePath(adapter);

         // Only null falls through to the local value; unlike the file-list getters, an empty
         // array from the adapter is returned as is.
         if (classpath != null) {
            return classpath;
         }
      }

      return DEFAULT_CONFIG_RES;
   }

   public void setConfigResourcePath(String[] configResources) {
      this.DEFAULT_CONFIG_RES = configResources;
   }

   public String[] getGenerationConfigFiles() {
      String[] res = null;
      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();

      if (adapter != null) {
         String[] adapterConfs = adapter.getGenerationConfigurationPath();
         // An empty array counts as unset, so an adapter returning {} still yields
         // DEFAULT_GEN_CONFIGS.
         if ((adapterConfs != null) && (adapterConfs.length > 0)) {
            res = adapterConfs;
         }
      }

      if (res == null) {
         res = DEFAULT_GEN_CONFIGS;
      }

      return res;
   }

   public void setGenerationConfigFiles(String[] generationConfigFiles) {
      DEFAULT_GEN_CONFIGS = generationConfigFiles;
   }

   public String[] getGenerationAttributeFiles() {
      String[] res = null;
      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();

      if (adapter != null) {
         String[] adapterAttrs = adapter.getGenerationAttributesPath();
         if ((adapterAttrs != null) && (adapterAttrs.length > 0)) {
            res = adapterAttrs;
         }
      }

      if (res == null) {
         res = DEFAULT_GEN_ATTRIBUTES;
      }

      return res;
   }

   public void setGenerationAttributeFiles(String[] generationAttributeFiles) {
      DEFAULT_GEN_ATTRIBUTES = generationAttributeFiles;
   }

   public String getProperty(String key) {
      String res = null;
      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();

      if (adapter != null) {
         // Precedence is decided per key: if the adapter maps "a" to "x" and the local map has "a"
         // to "y", the result is "x"; a key the adapter returns null for falls back to the local
         // map.
         String adapterProp = adapter.getProperty(key);
         if (adapterProp != null) {
            res = adapterProp;
         }
      }

      if (res == null) {
         res = m_properties.get(key);
      }
      return res;
   }

   public void setProperty(String key, String value) {
      m_properties.put(key, value);
   }

   public Map<String, String> getProperties() {
      // A fresh map protects m_properties from callers; local entries go in first so adapter
      // entries overwrite them on a shared key, the same precedence getProperty uses.
      Map<String, String> res = new HashMap<>();
      //initalize wiht the ones defined on this generation config object
      res.putAll(m_properties);
      
      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();
      if (adapter != null) {
         try {
            Map<String, String> adapterProps = adapter.getProperties();
            if (adapterProps != null) {
               res.putAll(adapterProps); // override the ones defined on this generation config object
            }
         } catch (Exception e) {
            // Runtime exceptions from the adapter pass through unchanged; checked ones are wrapped
            // so the method needs no throws clause.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException(e);
         }
      }
      return res;
   }

   public Class<?> getCustomizationGenerationUtilsClass() {
      try {
         Class<?> res = null;

         // Use the generation configuration adapter(if any)
         ConfigurationAdapter adapter = getConfigurationAdater();
         if (adapter != null) {
            String adapterUtilsClass = adapter.getCustomizationGenerationUtilsClass();
            // An empty name is treated like null and the local name is tried; but if a non-empty
            // adapter name fails to load, the exception ends the call with no fallback to the
            // local name.
            if ((adapterUtilsClass != null) && (adapterUtilsClass.length() > 0)) {
               res = loadCustomizationGenerationUtilsClass(adapterUtilsClass);
            }
         }

         // if didn't find one - use the default customization generation utils class
         if ((res == null) && (m_customizationGenerationUtilsClassName != null)) {
            res = loadCustomizationGenerationUtilsClass(m_customizationGenerationUtilsClassName);
         }

         return res;
      } catch (Throwable t) {
         // Any Throwable, including ClassNotFoundException and linkage errors from loading,
         // surfaces as a RuntimeException.
         throw new RuntimeException(t);
      }
   }

   /**
    * Loads a customization generation utilities class
    * @param className the fully qualified name of the class
    */
   protected Class<?> loadCustomizationGenerationUtilsClass(String className) throws ClassNotFoundException {
      ClassLoader loader = GenerationConfiguration.class.getClassLoader(); // Default loader is the one loaded by this type
      ConfigurationAdapter adapter = getConfigurationAdater();
      if (adapter != null) {
         // With an adapter present, loading goes through a loader derived from this class's loader
         // and the adapter's configuration resource path instead of the default loader.
         loader = ConfigurationHelper.getClassLoaderForPath(loader, ConfigurationAdapterHelper.getConfigurationResourcePath(adapter));
      }
      
      return loader.loadClass(className);
   }
   
   public void setCustomizationGenerationUtilsClass(Class<?> customizationGenerationUtilsClass) {
      // A null argument throws NullPointerException; since only the name is stored, the class must
      // also be findable by the loader chosen later.
      m_customizationGenerationUtilsClassName = customizationGenerationUtilsClass.getName();
   }

   protected ClassLoader createContextClassLoader() { 
     
      // Uses the loader of the runtime subclass, which can differ from the
      // GenerationConfiguration.class loader used in loadCustomizationGenerationUtilsClass.
      return getClass().getClassLoader(); 
   }

   public String getOutputDir() {
      String res = null;
      
      if(isPreferConfigurationAdapterOutDir()) {
        // Use the generation configuration adapter(if any)
        ConfigurationAdapter adapter = getConfigurationAdater();
      
        if (adapter != null) {
           String adapterOutdir = adapter.getOutputPath();
           if (adapterOutdir != null) {
              res = adapterOutdir;
           }
        }
      //if no value was returned from the configuration adapter, then
      //use the default value (using the local variable)
      }

      if (res == null) {
         res = m_outputDir;
      }

      return res;
   }

   public String getAwsiWarPath() {
      String res = null;

      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();

      if (adapter != null) {
         String adapterAwsiWarPath = adapter.getAwsiWarPath();
         if (adapterAwsiWarPath != null) {
            res = adapterAwsiWarPath;
         }
      }

      if (res == null) {
         res = m_awsiWarFile;
      }

      return res;
   }

   public void setOutputDir(String outputDir) {
      m_outputDir = outputDir;
   }

   public void setAwsiWarPath(String path) {
      m_awsiWarFile = path;
   }

   public boolean shouldCreateDirsOnGeneration() {
      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();

      if (adapter != null) {
         // The Boolean wrapper lets the adapter leave the flag unset (null), in which case the
         // local value, true unless changed, applies.
         Boolean adapterShouldCreate = adapter.getShouldCreateDirsOnGeneration();
         if (adapterShouldCreate != null) {
            return adapterShouldCreate.booleanValue();
         }
      }
      return m_shouldCreateDirsOnGeneration;
   }

   public void setShouldCreateDirsOnGeneration(boolean shouldCreateDirsOnGeneration) {
      m_shouldCreateDirsOnGeneration = shouldCreateDirsOnGeneration;
   }

   public ConfigurationAdapter getConfigurationAdater() {
      if (!configurationAdapterInitialized) {
         // Only the first call consults the manager; later calls return the cached adapter even if
         // the manager's adapter changes afterwards.
         configurationAdapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
         configurationAdapterInitialized = true;
      }
      return configurationAdapter;
   }

   protected void setConfigurationAdater(ConfigurationAdapter configurationAdater) {
      this.configurationAdapter = configurationAdater;
      // Marking it initialized means passing null here switches off adapter lookup for this
      // instance for good.
      this.configurationAdapterInitialized = true;
   }
   
   protected void setAifExtension(AifExtension aifExtension) {
      this.aifExtension = aifExtension;
      this.aifExtensionInitialized = true;
   }

   public AifExtension getAifExtension() {
      if (!aifExtensionInitialized) {
         aifExtension = ConfigurationManager.getAifConfigurationManager().getAIFExtension();
         aifExtensionInitialized = true;
      }
      return aifExtension;
   }
   
   public int getCustomizationLevel() {
      int res = m_customizationLevel;

      // Use the generation configuration adapter(if any)
      ConfigurationAdapter adapter = getConfigurationAdater();
      if (adapter != null) {
        String strVal = adapter.getCustomizationLevel();
        if ((strVal != null) && (strVal.length() > 0)) {
           // The adapter's string overrides the local level, e.g. "2" gives 2; a non-numeric value
           // throws NumberFormatException to the caller.
           res = Integer.parseInt(strVal);
        }
     }

      return res;
   }

   public void setCustomizationLevel(int level) {
      m_customizationLevel = level;
   }

   public FileRepository getRepository() {
     // Unlike the other getters, the adapter is not consulted; this returns only what
     // setRepository stored, or null.
     return m_rep;
   }

   public void setRepository(FileRepository rep) {
     m_rep = rep;
   }

   public void setPreferConfigurationAdapterOutDir(boolean preferConfigurationAdapterOutDir)
   {
      this.preferConfigurationAdapterOutDir = preferConfigurationAdapterOutDir;
   }

   public boolean isPreferConfigurationAdapterOutDir()
   {
      return preferConfigurationAdapterOutDir;
   }
   
}
