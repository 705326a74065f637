/*
 * Initializes AIF once from the configuration manager. It requires the configuration path system
 * property, configures the ConfigManager with a resolver that answers XPath variables from system
 * properties, then finds the AIF root node and passes it to AifInitializer. init returns
 * immediately if AIF is already initialized, and both setup and lookup failures surface as
 * ConfigurationException.
 */
package com.mellano.aif.provider;

import mellano.core.ConfigurationException;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.XPathVariablesResolver;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.UnresolvableXPathException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Initializes AIF from the configuration manager
 */
public class ConfigStartup {
   public static final String CONFIG_NODE_PN = "mellano.config.aif";
   public static final String CONFIG_PATH_PN = "mellano.config.path";
   public static final String DEF_CONFIG_NODE = "/AifProject/Aif";
   

   /**
    * Only the presence of the path property is checked here; its value is not read in this method.
    */
   protected static ConfigManager getConfigManager() {
      ConfigManager confMgr = null;

      // Set the configuration manager
      if (System.getProperty(CONFIG_PATH_PN) == null) {
         throw new ConfigurationException(LStr.make(
            "expFailedInitializeMissing", CONFIG_PATH_PN).toString());
      }
      try {
         confMgr = ConfigManager.getInstance();
         confMgr.setxPathVariablesResolver(
                 XPathVariablesResolverFactory.getSystemPropertyResolver());
         confMgr.initialize();
      } catch (ConfigException e) {
         throw new ConfigurationException(
            LStr.make("expFailedInitialize").toString(), e);
      }
      return confMgr;
   }

   public static void init() {
      if (AifInitializer.isInitialized()) return;

      ConfigManager confMgr = getConfigManager();

      CNode root = confMgr.getRoot();
      try {
          // The root node path comes from the mellano.config.aif property; when that property is
          // unset, /AifProject/Aif is used.
          CNode aifRoot = root.getNode(System.getProperty(CONFIG_NODE_PN, DEF_CONFIG_NODE));
          AifInitializer.initialize(aifRoot);
      } catch (Exception e) {
          throw new ConfigurationException(
              LStr.make("expFailedInitialize").toString(), e);
      }
   }

   static public class XPathVariablesResolverFactory {
      static public XPathVariablesResolver getSystemPropertyResolver() {
         // The available variables are all current system property keys, and each value is read at
         // lookup time with System.getProperty, so an unset name yields null. Both context
         // arguments are ignored.
         XPathVariablesResolver resolver = new XPathVariablesResolver() {
            public List<String> getAvailableVariables(Object arg0) {
               List<String> propNames = new ArrayList<String>();

               Properties sysProps = System.getProperties();
               if (sysProps != null && sysProps.keySet() != null) {
                  for (Object key : sysProps.keySet()) {
                     propNames.add(String.valueOf(key));
                  }
               }
               return propNames;
            }

            public Object getVariableValue(String propertyName, Object context) throws UnresolvableXPathException {
               return System.getProperty(propertyName);
            }

         };
         return resolver;
      }
   }


}
