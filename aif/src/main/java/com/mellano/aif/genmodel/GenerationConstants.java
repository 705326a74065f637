package com.mellano.aif.genmodel;

/**
 * Templates and configuration refer to these keys by their string values, so changing a value
 * means changing every place that uses the old string.
 */
public class GenerationConstants {
   public static final String SEMICOLON_DELIMITER = ";";
   public static final String PRODUCT_TYPE_FILTER = "filter";
   public static final String PRODUCT_TYPE_GENERATION_MODES = "generationModes";
   public static final String PRODUCT_TYPE_INITIALLY_SELECTED = "initiallySelected";
   public static final String CUSTOMIZATION_MIN_LEVEL_FILTER = "customizationMinLevel";
   public static final String CUSTOMIZATION_MAX_LEVEL_FILTER = "customizationMaxLevel";
   public static final String BINDING_TYPES = "bindingTypes";

   /*
    * All constants below are exposed to templates
    */

   /** Velocity context key for specifying generation context values */
   public static final String GENERATION_CONTEXT_KEY = "ctx";

   /** Velocity context key for specifying an artifact value */
   public static final String ARTIFACT_KEY = "artifact";

   /** Velocity context key for the AifProject */
   public static final String AIFPROJECT_KEY = "aifproject";

   /** Velocity context key for specifying an interface artifact value */
   public static final String INTERFACE_KEY = "interface";

   /** Velocity context key for specifying an operation artifact value */
   public static final String OPERATION_KEY = "operation";

   /** Velocity context key for the set of all interfaces */
   public static final String INTERFACES_KEY = "interfaces";
   
   /** Velocity context key for the set of all operations */
   public static final String OPERATIONS_KEY = "operations";

   /** Velocity context key for specifying an AIF generation utilities value.
    */
   public static final String AIF_GENERATION_UTILS_OBJECT_KEY = "utilsObjAIF";
   
   /** Velocity context key for specifying a customization generation utilities value.
    */ 
   public static final String CUST_GENERATION_UTILS_OBJECT_KEY = "utilsObjCust";
}
