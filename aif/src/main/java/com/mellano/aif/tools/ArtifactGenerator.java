package com.mellano.aif.tools;

import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifNonpersistentConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.genmodel.Generator;
import com.mellano.aif.genmodel.MessageReporter;
import com.mellano.aif.genmodel.VersioningEnabled;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.repository.customization.SdkFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This is a wrapper class for invoking Generator object
 */
public class ArtifactGenerator {
  public final static String ARG_CONFIG_FILES = "-conf";
  public final static String ARG_ATTR_FILES = "-attr";
  public final static String ARG_ARTIFACTS = "-artf";
  public final static String ARG_INTERFACES = "-intf";
  public final static String ARG_OPERATIONS = "-oper";
  public final static String ARG_FILE_REPOSITORY = "-rep";
  public final static String ARG_OUT_DIR = "-outdir";
  public final static String ARG_AWSI_WAR_FILE = "-awsiWarPath";
  public final static String PROJ_LEVEL = "-proj";
  public final static String HELP = "-help";
  public final static String VERBOSE = "-verbose";
  /**
   * Operation ids are split at the last occurrence of this separator.
   */
  public static final String OP_SEPARATOR = ".";
  public static final String CUST_LEVEL = "-custLevel";
  public static final String CUST_PATH = "-custPath";
  public static final String  BASELINE_VERSION = "-baselineVersion";
  
  private static final Logger LOGGER = Logger.getLogger(ArtifactGenerator.class.getName());

  private static final int UNSET = 2826;

  private GenerationModelProvider modelProvider;
  private Interface[] interfaces;
  private Operation[] operations;
  private String[] artifactTypeNames;
  private AifProject project;
  private boolean verbose;
  private VersioningHelper versioningHelper;

  public static void main(String[] args)
  {
    try
    {
      String[] configFiles = null;
      String[] attributeFiles = null;
      String[] artifactTypeNames = null;
      String[] interfaceIds = null;
      String[] operationIds = null;
      String fileRepositoryDir = null;
      String outDir = null;
      boolean verbose = false;
      boolean isProjLevel = false;
      // Without -custLevel the level is Integer.MAX_VALUE, while the convenience overloads of
      // generate pass 0. A non-numeric value throws NumberFormatException, which the outer catch
      // turns into exit code 1.
      int custLevel = Integer.MAX_VALUE;
      String[] custPath = null;
      String awsiWarFile = "";
      String baselineVersion = "";

      initConsoleLogger(ArtifactGenerator.class.getName());

      for (int i = 0; i < args.length; i++)
      {
        // -help prints usage and returns at once, even if other options came before it. Option
        // names are matched case-insensitively.
        if (args[i].equalsIgnoreCase( HELP ))
        {
          System.out.println( getUsage() );
          return;
        }
        else if (args[i].equalsIgnoreCase( ARG_CONFIG_FILES ))
          configFiles = args[++i].split( File.pathSeparator );
        else if (args[i].equalsIgnoreCase( ARG_ATTR_FILES ))
          attributeFiles = args[++i].split( File.pathSeparator );
        else if (args[i].equalsIgnoreCase( ARG_ARTIFACTS ))
          artifactTypeNames = args[++i].split( ":" );
        else if (args[i].equalsIgnoreCase( ARG_INTERFACES ))
          interfaceIds = ArgUtil.getInterfaceNames(args[++i]);
        else if (args[i].equalsIgnoreCase( ARG_OPERATIONS ))
          operationIds = args[++i].split( ":" );
        else if (args[i].equalsIgnoreCase( ARG_FILE_REPOSITORY ))
          fileRepositoryDir = args[++i];
        else if (args[i].equalsIgnoreCase( ARG_OUT_DIR ))
          outDir = args[++i];
        else if (args[i].equalsIgnoreCase( ARG_AWSI_WAR_FILE ))
          awsiWarFile = args[++i];
        else if (args[i].equalsIgnoreCase( PROJ_LEVEL ))
          isProjLevel = true;
        else if (args[i].equalsIgnoreCase( VERBOSE ))
          verbose = true;
        else if (args[i].equalsIgnoreCase( CUST_LEVEL ))
          custLevel = new Integer(args[++i]);
        else if (args[i].equalsIgnoreCase( CUST_PATH ))
          custPath = args[++i].split( File.pathSeparator );
        else if (args[i].equalsIgnoreCase( BASELINE_VERSION ))
          baselineVersion = args[++i]; 
        else
        {
          // Any unknown argument ends the run with exit code 1 before anything is configured.
          LOGGER.log(LogLevel.SEVERE, LStr.make("msgInvalidArg", args[i]).toString());
          LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
          System.exit( 1 );
        }
      }

      if(interfaceIds != null && operationIds != null)
      {
        LOGGER.log(LogLevel.SEVERE, LStr.make("msgIntfOperConflictArg").toString());
        LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
        System.exit( 1 );
      }
      
      // Zero is accepted; only negative levels stop the run.
      if (custLevel < 0) {
    	  LOGGER.log(LogLevel.SEVERE, LStr.make("msgInvalidCustLevel",custLevel).toString());
          System.exit( 1 );
      }
      
      List<SdkFile> sdksList = new ArrayList<SdkFile>();
      // The list is split on File.pathSeparator, ':' on Unix and ';' on Windows. Empty elements
      // such as the middle of "/a::/b" are skipped, and each remaining element is canonicalized
      // and must exist.
      if (custPath != null && custPath.length > 0)
      {
    	  for(int i=0; i<custPath.length; i++)
    	  {
    		  
    		  if (custPath[i] != null && custPath[i].length() > 0)
    		  {
    			  File f = new File(custPath[i]).getCanonicalFile();
    			  if (!f.exists())
    			  {
    				  LOGGER.log(LogLevel.SEVERE, LStr.make("msgInvalidCustPathElement",  custPath[i]).toString());
    				  // System.exit does not run the enclosing finally blocks; adapter is still
    				  // null at this point, so nothing needs restoring.
    				  System.exit( 1 );
    			  }
    			  sdksList.add(new SdkFile(f));
    		  }
    	  }
      }
      
      // Always an array, empty when no path was given, so the customization path written below is
      // an empty array rather than null.
      SdkFile[] sdks = sdksList.toArray(new SdkFile[0]);

      ConfigurationAdapter adapter = null;
      String oldCustLevel = null;
      try
      {
        // Only items the adapter reports as ReadWrite are written. Any exception while configuring
        // is printed and generation still goes ahead with whatever settings were applied.
        try {
          
          // Pre-initialize AIF configuration manager for non-persistent configuration adapter.
          ConfigurationManager mgr = ConfigurationManager.getAifConfigurationManager();
          mgr.setAifConfigurationAdapter(new AifNonpersistentConfigurationAdapter());

          adapter = mgr.getConfigurationAdapter();
          if (adapter.getGenerationConfigurationPathSupport() == ConfigurationItemSupport.ReadWrite)
              adapter.setGenerationConfigurationPath(configFiles);
          if (adapter.getGenerationAttributesPathSupport() == ConfigurationItemSupport.ReadWrite)
              adapter.setGenerationAttributesPath(attributeFiles);
          if (adapter.getRepositoryRootSupport() == ConfigurationItemSupport.ReadWrite)
              adapter.setRepositoryRoot(fileRepositoryDir);
          if (adapter.getOutputPathSupport() == ConfigurationItemSupport.ReadWrite)
              adapter.setOutputPath(outDir);
          if (adapter.getAwsiWarPathSupport() == ConfigurationItemSupport.ReadWrite)
            adapter.setAwsiWarPath(awsiWarFile);
          if (adapter.getCustomizationLevelSupport() == ConfigurationItemSupport.ReadWrite)
          {
            // Reading the current level may fail; the failure is ignored and oldCustLevel stays
            // null, so the finally block then writes null back as the level.
            try {
              oldCustLevel = adapter.getCustomizationLevel();
            } catch (Throwable t) {}
            adapter.setCustomizationLevel(String.valueOf(custLevel));
          }

          if (adapter.getCustomizationPathSupport() == ConfigurationItemSupport.ReadWrite)
          {
          	// sdks is never null here, so the guard only covers an empty array.
          	int pathLen = (sdks == null ? 0 : sdks.length);
          	String[] path = new String[pathLen];
          	for (int i=0; i<pathLen; i++)
          		path[i] = sdks[i].getPath();
              adapter.setCustomizationPath(path);
          }
          
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        // This 13-argument call passes no configuration resource path and prefers the adapter's
        // output directory.
        generate( configFiles, attributeFiles, artifactTypeNames, interfaceIds, operationIds,
                fileRepositoryDir, custLevel, sdks, outDir, isProjLevel, awsiWarFile, baselineVersion, verbose );

        // Reached only if generate returned normally; every exception goes to the outer catch and
        // exit code 1.
        println(LStr.make("msgCodeGenSuccess").toString());
      }
      finally
      {
        // restore the customization level that was configured before this run
        if ((adapter != null) && (adapter.getCustomizationLevelSupport() == ConfigurationItemSupport.ReadWrite))
        {
          // Runs after both success and failure of generate, so the level set for this run does
          // not stay in the shared configuration manager.
          adapter.setCustomizationLevel(oldCustLevel);
        }
      }
    }
    catch (Exception e)
    {
      LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
      LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
      System.exit( 1 );
    }
  }

  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configResPath String array of configuration resource paths.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configResPath, String[] configFiles, String[] attributeFiles, String[] artifactNames,
         String[] interfaceIds, String[] operationIds, String fileRepositoryDir, String outDir,
         boolean verbose)
  throws AIFGenerationException, RepositoryException {
      // Fills the remaining options with fixed values: customization level 0, no customization
      // path, not project level, and empty war path and baseline version.
      generate(configResPath, configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, 0, null, outDir, false, "", "", verbose, true);
  }

  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configFiles, String[] attributeFiles, String[] artifactNames,
         String[] interfaceIds, String[] operationIds, String fileRepositoryDir, String outDir, boolean verbose)
  throws AIFGenerationException, RepositoryException {
      // Same as the full variant with customization level 0, no customization path and no
      // project-level generation.
      generate(configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, 0, null, outDir, false, verbose);
  }

  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param isProjectLevel boolean flag indicating if it is a project level generation.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configFiles, String[] attributeFiles, String[] artifactNames,
          String[] interfaceIds, String[] operationIds, String fileRepositoryDir,
          String outDir, boolean isProjectLevel, boolean verbose)
  throws AIFGenerationException, RepositoryException {
      generate(configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, 0, null, outDir, isProjectLevel, verbose);
  }

  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param customizationLevel the customization level of the repository.
   * @param custPath the customization path of the repository, may be null.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param isProjectLevel boolean flag indicating if it is a project level generation.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configFiles, String[] attributeFiles, String[] artifactNames,
    String[] interfaceIds, String[] operationIds, String fileRepositoryDir, int customizationLevel, SdkFile[] custPath, String outDir,
    boolean isProjectLevel, boolean verbose)
    throws AIFGenerationException, RepositoryException {
      // Uses an empty war path.
      generate(configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, customizationLevel, custPath, outDir, isProjectLevel, "", verbose);
  }
  
  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param isProjectLevel boolean flag indicating if it is a project level generation.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configFiles, String[] attributeFiles, String[] artifactNames,
    String[] interfaceIds, String[] operationIds, String fileRepositoryDir, int customizationLevel, SdkFile[] custPath, String outDir,
    boolean isProjectLevel, String awsiWarPath, boolean verbose)
    throws AIFGenerationException, RepositoryException {
      // Uses an empty baseline version.
      generate(configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, customizationLevel, custPath, outDir, isProjectLevel, awsiWarPath, "", verbose);
  }
  
  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param isProjectLevel boolean flag indicating if it is a project level generation.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configFiles, String[] attributeFiles, String[] artifactNames,
    String[] interfaceIds, String[] operationIds, String fileRepositoryDir, int customizationLevel, SdkFile[] custPath, String outDir,
    boolean isProjectLevel, String awsiWarPath, String baselineVersion, boolean verbose)
    throws AIFGenerationException, RepositoryException {
      // No configuration resource path, and the adapter's output directory is preferred.
      generate(null, configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, customizationLevel, custPath, outDir, isProjectLevel, awsiWarPath, baselineVersion, verbose, true);
  }

  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param isProjectLevel boolean flag indicating if it is a project level generation.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  public static void generate(String[] configFiles, String[] attributeFiles, String[] artifactNames,
    String[] interfaceIds, String[] operationIds, String fileRepositoryDir, int customizationLevel, SdkFile[] custPath, String outDir,
    boolean isProjectLevel, String awsiWarPath, String baselineVersion, boolean verbose, boolean preferConfigurationAdapterOutDir)
    throws AIFGenerationException, RepositoryException {
      // Public form of the full variant with no configuration resource path.
      generate(null, configFiles, attributeFiles, artifactNames, interfaceIds, operationIds, fileRepositoryDir, customizationLevel, custPath, outDir, isProjectLevel, awsiWarPath, baselineVersion, verbose, preferConfigurationAdapterOutDir);
  }

  /**
   * Generates the specified artifact types from the artifact containers (AifProject, Interface or Operation)
   * found in the specified repository directory and needed interfaces/operations, for the specified configuration files names.
   * This variant takes all parameters.
   * @param configFiles String array of configuration file names.
   * @param attributeFiles String array of attribute file names.
   * @param artifactNames String array of artifact names.
   * @param interfaceIds the list of interface full ids in the form
   *                     'root_container_name.interface_path.interfaceName'. If the value is null,
   *                     generation applies to all interfaces.
   * @param operationIds the list of operation full ids in the form
   *                     'root_container_name.interface_path.interfaceName.operationName'. If the value is null,
   *                     generation applies to all operations.
   * @param fileRepositoryDir the directory for the root of the repository.
   * @param outDir the output directory for generated artifacts, if null, the current working
   *               directory is used.
   * @param isProjectLevel boolean flag indicating if it is a project level generation.
   * @param verbose boolean flag indicating whether to output all processing information.
   * @throws AIFGenerationException
   * @throws RepositoryException
   */
  private static void generate(String[] configResPath, String[] configFiles, String[] attributeFiles, String[] artifactNames,
    String[] interfaceIds, String[] operationIds, String fileRepositoryDir, int customizationLevel, SdkFile[] custPath, String outDir,
    boolean isProjectLevel, String awsiWarPath, String baselineVersion, boolean verbose, boolean preferConfigurationAdapterOutDir) throws AIFGenerationException, RepositoryException {
  	
    // The global generation-time flag is saved and restored in the finally block, so a caller that
    // was not in generation mode gets its state back even when loading or generation throws.
    boolean oldGenerationTime = AifInitializer.isGenerationTime();
    AifInitializer.setGenerationTime(true);
    try {
    	
      // Both directories default to the working directory and end in a separator after this, so
      // later code can append names directly.
      fileRepositoryDir = normalizeDir(fileRepositoryDir);
      outDir = normalizeDir(outDir);
      
      AifProject project = null;
      Interface[] interfaces = null;
      Operation[] operations = null;
      
      // Customization path entries are listed by absolute path and joined with ':'; null arrays
      // print as empty strings.
      if (verbose)
      {
      	String[] custPathString = null;
      	if (custPath != null)
      	{
      		custPathString = new String[custPath.length];
      		for (int i=0; i<custPathString.length; i++)
      			custPathString[i] = custPath[i].getAbsolutePath();
      	}
        println(LStr.make("msgAtrifactGenOptions",
        		new Object[] { stringsAsString(configFiles, File.pathSeparator),
	                  			 stringsAsString(attributeFiles, File.pathSeparator),
	                   			 stringsAsString(artifactNames, ":"),
	                   			 stringsAsString(interfaceIds, ":"),
	                   			 stringsAsString(operationIds, ":"),
	                   			 fileRepositoryDir,
	                   			 outDir,
	                   			 stringsAsString(custPathString, ":"),
	                   			 String.valueOf(customizationLevel),
	                   			 awsiWarPath,
	                   			 stringsAsString(configResPath, File.pathSeparator)}).toString());
      }
      // The empty anonymous subclass adds no behaviour; all settings come from the setters below.
      // Null arrays leave the configuration's own defaults in place.
      GenerationConfiguration config = new GenerationConfiguration(){};      
      if (configResPath != null)
    	  config.setConfigResourcePath(configResPath);
     if (configFiles != null)
        config.setGenerationConfigFiles(configFiles);
      if (attributeFiles != null)
        config.setGenerationAttributeFiles(attributeFiles);
      config.setOutputDir(outDir);
      config.setAwsiWarPath(awsiWarPath);
      config.setPreferConfigurationAdapterOutDir(preferConfigurationAdapterOutDir);
      
      // The model provider is created from config before the repository exists; the repository is
      // attached to config only afterwards.
      GenerationModelProvider modelProvider = GenerationModelProviderFactory.getInstance().createGenerationModelProvider(config);
      FileRepository fileRepository = new FileRepository(fileRepositoryDir, modelProvider);
      fileRepository.setCustomizationLevel(customizationLevel);
      config.setRepository(fileRepository);
      // A null customization path leaves the repository's own setting untouched.
      if (custPath != null)
      	fileRepository.setCustomizationPath(custPath);
      VersioningHelper versioningHelper = new VersioningHelper(fileRepository); 
      // main passes "" when -baselineVersion is absent.
      versioningHelper.setBaselineVersion(baselineVersion);
      ArtifactGenerator artifactGenerator = new ArtifactGenerator(modelProvider,versioningHelper);
      
      // Project level wins over everything else; without it, a null operationIds selects interface
      // mode, and any non-null operationIds selects operation mode. main rejects -intf and -oper
      // together, but direct callers of generate are not checked.
      if (isProjectLevel) {
        project = fileRepository.loadAifProject();
        interfaces = project.getInterfaces();
      } else if (operationIds == null) {
        interfaces = loadInterfaces(modelProvider, fileRepository, interfaceIds);
      } else {
        operations = loadOperations(fileRepository, operationIds);
      }
      // When only interfaces were loaded, their operations are flattened into one array.
      // generate() then runs over the interfaces and again over every operation of each.
      // Project-level runs cover the project, its interfaces and all their operations. In
      // operation mode interfaces stays null, so only the selected operations are generated.
      if (operations == null && interfaces != null) {
        List<Operation> opl = new ArrayList<Operation>();
        for (Interface intf : interfaces) {
          Operation[] ops = intf.getOperations();
          for (Operation op : ops) {
            opl.add(op);
          }
        }
        operations = new Operation[opl.size()];
        opl.toArray(operations);
      }
      artifactGenerator.setProject(project);
      artifactGenerator.setInterfaces(interfaces);
      artifactGenerator.setOperations(operations);
      artifactGenerator.setArtifactTypeNames(artifactNames);
      artifactGenerator.setVerbose(verbose);

      AIFGenerationUtils.keepContextClassPath();
      artifactGenerator.generate();
    } finally {
      AifInitializer.setGenerationTime(oldGenerationTime);
    }
  }

  private static Interface[] loadInterfaces(GenerationModelProvider modelProvider, FileRepository fileRepository, String[] interfaceIds)
    throws RepositoryException {
    Interface[] interfaces = null;
    // A null or empty id list loads every interface in the repository.
    if (interfaceIds == null || interfaceIds.length == 0) {
      interfaces = fileRepository.loadAllInterfaces();
    } else {
      interfaces = new Interface[interfaceIds.length];
      for (int i = 0; i < interfaces.length; i++) {
        interfaces[i] = fileRepository.loadInterface(interfaceIds[i]);
      }
    }
    return interfaces;
  }

  private static Operation[] loadOperations(FileRepository fileRepository, String[] operationIds)
    throws AIFGenerationException, RepositoryException {
    // No ids means no operation list. The caller then has neither interfaces nor operations,
    // unless it is in project mode.
    if (operationIds == null || operationIds.length == 0) {
      return null;
    }

    List<Operation> operList = new ArrayList<Operation>();
    Map<String, Interface> intfMap = new HashMap<String, Interface>();
    for (int i = 0; i < operationIds.length; i++) {
      // The id is split at the last separator, so "root.pkg.Intf.doIt" gives interface
      // "root.pkg.Intf" and operation "doIt". An index of 0 or -1 means no interface part, as in
      // ".doIt" or "doIt", and is rejected.
      int x = operationIds[i].lastIndexOf(OP_SEPARATOR);
      if (x <= 0) {
        throw new AIFGenerationException(LStr.make("msgInvalidOperationId", operationIds[i]).toString());
      }
      String intfId = operationIds[i].substring(0, x);
      // Interfaces are cached per call, so several operations of one interface load it from the
      // repository only once.
      Interface intf = intfMap.get(intfId);
      if (intf == null) {
        intf = fileRepository.loadInterface(intfId);
        intfMap.put(intfId, intf);
      }
      String operName = operationIds[i].substring(x + 1);
      Operation[] ops = intf.getOperations();
      for (int j = 0; j < ops.length; j++) {
        // "*" selects every operation of the interface. A name listed twice, or matched by both
        // "*" and its own id, is added once per match, so duplicates are generated again.
        if ("*".equals(operName) || ops[j].getName().equals(operName)) {
          operList.add(ops[j]);
        }
      }
    }
    Operation[] operations = new Operation[operList.size()];
    operList.toArray(operations);
    return operations;
  }

  private static String getUsage()
  {
    // The platform is taken as Unix when the file separator is "/". That choice only picks the
    // script suffix shown in the usage text.
    boolean isUnix = "/".equals( File.separator );
    String scriptEnding = isUnix ? "sh" : "bat" ;
    return LStr.make("msgArtifactGeneratorUsage", scriptEnding, File.pathSeparator, ":").toString(); 
  }

  /**
   * A null dir becomes the user.dir system property. Either slash counts as a trailing separator,
   * so "/tmp/out" becomes "/tmp/out/" while "C:\out\" is unchanged.
   */
  private static String normalizeDir(String dir) {
    if (dir == null) {
      dir = System.getProperty("user.dir");
    }
    if (!dir.endsWith("/") && !dir.endsWith("\\")) {
      dir += java.io.File.separator;
    }
    return dir;
  }

  public ArtifactGenerator(GenerationModelProvider modelProvider) throws AIFGenerationException
  {
    this.modelProvider = modelProvider;
  }

  public ArtifactGenerator(GenerationModelProvider modelProvider,VersioningHelper versioningHelper) throws AIFGenerationException
  {
    this.modelProvider = modelProvider;
    this.versioningHelper = versioningHelper;
  }

  /**
   * Runs the provider's generator over the project, then the interfaces, then the operations; any
   * of them may be null and is then skipped.
   */
  public void generate() throws AIFGenerationException
  {
    Generator generator = modelProvider.getGenerator();
    // Only generators implementing VersioningEnabled receive the helper. With the single-argument
    // constructor that helper is null.
    if (generator instanceof VersioningEnabled)
      ((VersioningEnabled)generator).setVersioningHelper(versioningHelper);

    if (verbose) {
      generator.setVerbose(true);
      // Verbose generator messages go straight to standard output, not through LOGGER.
      generator.setMessageReporter(new MessageReporter() {
        @Override
        public void report(String message) {
          System.out.println(message);
        }});
    }
    if (project != null) {
      generate(generator, project, artifactTypeNames);
    }
    if (interfaces != null) {
      for( int i = 0 ; i < interfaces.length ; i++ ) {
        generate(generator, interfaces[i], artifactTypeNames);
      }
    }
    if (operations != null) {
      for (int i = 0; i < operations.length; i++) {
        generate(generator, operations[i], artifactTypeNames);
      }
    }
  }

  /**
   * Generates one container; a null artifactTypeNames means all artifact types, otherwise only the
   * named types.
   */
  private void generate(Generator generator, ArtifactContainer ac, String[] artifactTypeNames)
    throws AIFGenerationException {
    if (verbose) {
      String s;
      String n;
      if (ac instanceof Interface) {
        s = "interface";
        n = ((Interface)ac).getName();
      } else if (ac instanceof Operation
          ) {
        s = "operation";
        n = ((Operation)ac).getName();
      } else {
        s = "AifProject";
        n = ((AifProject)ac).getName();
      }
      println(LStr.make("msgGenArtifactsFor", s, n).toString());
    }
    if (artifactTypeNames == null) {
      generator.generate(ac);
    } else {
      generator.generateByArtifactType(ac, artifactTypeNames);
    }

  }

  public GenerationModelProvider getModelProvider(){
    return modelProvider;
  }

  public String[] getArtifactTypeNames()
  {
    return artifactTypeNames;
  }

  public void setArtifactTypeNames(String[] artifactTypeNames)
  {
    this.artifactTypeNames = artifactTypeNames;
  }

  public Interface[] getInterfaces()
  {
    return interfaces;
  }

  public void setInterfaces(Interface[] interfaces)
  {
    this.interfaces = interfaces;
  }

  public Operation[] getOperations()
  {
    return operations;
  }

  public void setOperations(Operation[] operations)
  {
    this.operations = operations;
  }

  public boolean isVerbose()
  {
    return verbose;
  }

  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  public AifProject getProject()
  {
    return project;
  }

  public void setProject(AifProject project)
  {
    this.project = project;
  }

  /**
   * Joins the strings with the separator, so {"a","b"} with ":" gives "a:b"; null gives "".
   */
  private static String stringsAsString(String[] s, String separator)
  {
    StringBuffer sb = new StringBuffer();
    if (s != null)
      for (int i = 0; i < s.length; i++)
      {
        if (i > 0)
          sb.append(separator);
        sb.append(s[i]);
      }
    return sb.toString();
  }

  /**
   * The console handler passes INFO and above, which includes the progress lines written by
   * println.
   */
  private static void initConsoleLogger(String name) {
    Logger.addRootLogger(name);
    ConsoleHandler ch = new ConsoleHandler();
    ch.setLevel(Level.INFO);
    Logger.addRootHandler(ch);
  }

  /**
   * Progress output goes through LOGGER at INFO, so it appears only when a handler at that level
   * is installed.
   */
  private static void println(String str) {
    LOGGER.log(LogLevel.INFO, str);
  }
}
