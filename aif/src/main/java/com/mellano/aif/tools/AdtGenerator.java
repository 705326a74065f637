package com.mellano.aif.tools;

import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifNonpersistentConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.repository.customization.SdkFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/** 
 * <dl>
 * <dt><b>Title:</b><dd>AdtGenerator class</dd>
 * <dt><b>Description:</b><dd>This class is used to create ADT's.
 * It generates the ADT code for the packages of a given repository.</dd>
 * </dl>
 */
public class AdtGenerator {

    /**
     * Option names below are matched with equalsIgnoreCase, so "-REPDIR" works as well as
     * "-repDir"; every option except -help takes the following argument as its value.
     */
    private static final String PROJECT = "-projdir";

    private static final String IN_DIR = "-repDir";

    private static final String CUST_LEVEL = "-custLevel";
    
    private static final String CUST_PATH = "-custPath";

    private static final String OUT_DIR = "-outdir";
    
    private static final String REQUIRED_PROJ = "-reqprojdir";
    
    private static final String JAVA_COMP = "-javacomp";

    private static final String HELP = "-help";

    private static final Logger LOGGER = Logger.getLogger(AdtGenerator.class.getName());
    
    /** Constructor*/
    public AdtGenerator() {
        initLogger();
    }

    /**
     * the main method
     * @param args - arguments for the code generation - 
     * repository directory and path, output directory and path
     */
    public static void main(String args[]) {
        // Exit status is 1 on a false result or any exception; success and the usage path both
        // return normally.
        AdtGenerator generator = new AdtGenerator();

        try {
            if (args != null && args.length > 0) {
                if (generator.go(args)) {
                    println(LStr.make("msgCodeGenSuccess").toString());
                } else {
                    println(LStr.make("msgCodeGenFailed").toString());
                    System.exit(1);
                }
            }
            else {
                System.out.println(LStr.make("msgADTCodeGenUsage"));
            }
        } catch (Exception e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed"), e);
            System.exit(1);
        }
    }

    private void initLogger() {
        Logger.addRootLogger(AdtGenerator.class.getName());
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.INFO);
        Logger.addRootHandler(ch);
    }

    /**
     * Unknown arguments are skipped silently. Defaults are custLevel 0, no linked projects and
     * Java compliance "5.0".
     */
    private boolean go(String args[]) throws Exception {

        String repDir = null;
        String outDir = null;
        String projDir = null;
        String[] linkedProjs = null;
        int custLevel = 0;
        String[] custPath = null;
        String javaComp ="5.0";

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(PROJECT)) {
                projDir = getParamValue(args, ++i);
            } else if (args[i].equalsIgnoreCase(IN_DIR)) {
                repDir = getParamValue(args, ++i);
            } else if (args[i].equalsIgnoreCase(CUST_LEVEL)) {
                String s = getParamValue(args, ++i);
                // A non-numeric value, including the "" returned for a missing value, throws
                // NumberFormatException, which main reports as a failed generation.
                custLevel = Integer.parseInt(s);
            } else if (args[i].equalsIgnoreCase(CUST_PATH)) {
                String s = getParamValue(args, ++i);
                // The customization path uses the platform separator (":" on Unix, ";" on
                // Windows), while -reqprojdir below is always split on ";".
                custPath = s.split(File.pathSeparator);
            } else if (args[i].equalsIgnoreCase(OUT_DIR)) {
                outDir = getParamValue(args, ++i);
            } else if (args[i].equalsIgnoreCase(REQUIRED_PROJ)) {
            	String temp = getParamValue(args,++i);
            	// For example "a;;b" yields {"a", "", "b"}; generate skips the empty entry when
            	// checking directories.
            	linkedProjs = temp.split(";");
            } else if (args[i].equalsIgnoreCase(JAVA_COMP)) {
                javaComp = getParamValue(args, ++i);
            } else if (args[i].equalsIgnoreCase(HELP)) {
                System.out.println(LStr.make("msgADTCodeGenUsage"));
                System.exit(0);
            }
        }

        // Names of absent options accumulate with a leading space, e.g. " -projdir -outdir", so
        // they can be reported in one message.
        String missing = "";
        if (projDir == null) {
            missing += " " + PROJECT;
        }
        // -custPath is required only when a positive customization level is requested.
        if (custLevel > 0 && custPath == null) {
            missing += " " + CUST_PATH;
        }
        if (repDir == null) {
            missing += " " + IN_DIR;
        }
        if (outDir == null) {
            missing += " " + OUT_DIR;
        }

        if (missing.length() != 0) {
            println(LStr.make("expInstallerMissingArg", missing).toString());
            return false;
        }

        return this.generate(
            projDir,
            repDir,
            outDir,
            linkedProjs,
            custLevel,
            custPath,
            javaComp);
    }

    
    /**
    * This method does the actual generation of Adt's.
    * 
    * @param projDir which contains the repository to be generated its input.
    * @param repDir which contains the repository to be generated its input path.
    * @param outDir output directory and path.
    * @param linkedProjs,the linked repository, web to be generated from.
    * @param custLevel, the level of customized code.
    * @param custPath,  the path of customized code.
    * @param javaComp , the Java compliance level of the generated code.
    * @return true if the generation succeeded
    * @throws Exception
    */
	public boolean generate(String projDir, String repDir, String outDir,
			String[] linkedProjs, int custLevel, String[] custPath,
			String javaComp) throws Exception {
		// Delegates with ignoreMissingProjDir false, so a missing prefs file fails the run, and
		// with no qualified types.
		return generate(projDir, repDir, outDir, linkedProjs, custLevel,
				custPath, javaComp, false,
				null);

	}
    
	/**
    * This method does the actual generation of Adt's.
    * 
    * @param projDir which contains the repository to be generated its input.
    * @param repDir which contains the repository to be generated its input path.
    * @param outDir output directory and path.
    * @param linkedProjs,the linked repository, web to be generated from.
    * @param custLevel, the level of customized code.
    * @param custPath,  the path of customized code.
    * @param javaComp , the Java compliance level of the generated code.
    * @param ignoreMissingProjDir , true to go on even if the project property file is missing.
    * @param qualifiedTypes , the qualified types passed on to the code generation.
    * @return true if the generation succeeded
    * @throws Exception
    */
	public boolean generate(String projDir, String repDir, String outDir,
			String[] linkedProjs, int custLevel, String[] custPath,
			String javaComp, boolean ignoreMissingProjDir,
			String[] qualifiedTypes) throws Exception {
		// Only checks the directory; with createNew false the repository directory is never
		// created.
		if (!isDirExists(repDir, false)) {
			println(LStr.make("msgADTInputDirectory", repDir).toString());
			return false;
		}

		/** check if the required projects exist.
		 * In case there are no required projects nothing is done
		 * */
		if (linkedProjs != null && linkedProjs.length > 0) {
			for (int i = 0; i < linkedProjs.length; i++) {
				if (linkedProjs[i] != null && linkedProjs[i].length() > 0) {
					if (!isDirExists(linkedProjs[i], false)) {
						println(LStr.make("msgADTInputDirectory",
								linkedProjs[i]).toString());
						return false;
					}
				}
			}
		}

		File propFile = new File(projDir
				+ "/.settings/com.mellano.aif.plugin.util.RepositoryPlugin.prefs");

		// With ignoreMissingProjDir the run continues without the file; the load below then fails,
		// the failure is swallowed, and every property falls back to its default.
		if (!propFile.exists() && !ignoreMissingProjDir) {
			println(LStr.make("msgADTPropertyFile", projDir).toString());
			return false;
		}
		
		boolean validJavaComp = false;

		// Only the exact strings "1.4" and "5.0" are accepted. trim is used only to reject blank
		// input, so " 5.0" is rejected.
		if (javaComp != null && javaComp.trim().length() > 0) {
			if (javaComp.equals("1.4") || javaComp.equals("5.0"))
				validJavaComp = true;
		}

		if (!validJavaComp) {
			println(LStr.make("msgADTInvalidJavaComp", javaComp).toString());
			return false;
		}

		Properties prop = new Properties();
		String validTypes = null;
		String baselineVersion = "";

		try {
			prop.load(new FileInputStream(propFile));

			validTypes = (String) prop.getProperty("ValidTypes");
			// getProperty returns null for an absent key, so baselineVersion can be null despite
			// its "" initial value.
			baselineVersion = (String) prop.getProperty("BaselineVersion");
		} catch (Exception e) {
			if (!ignoreMissingProjDir) {
				println(LStr.make("msgADTPropertyFile", projDir).toString(), e);
				return false;
			}
		}

		// If valid types are not found, try to upgrade the properties of a Brazil project
		if (validTypes == null) {
			try {
				validTypes = AdtGenUtil.upgradePropertiesFromBrazil(projDir);
			} catch (Exception e) {
				println(LStr.make("msgADTBrazilUpgrade").toString(), e);
				if (!ignoreMissingProjDir)
					return false;
			}
		}

		// In ignoring mode, a project with no type list proceeds with an empty ValidTypes string
		// rather than failing.
		if (ignoreMissingProjDir && validTypes == null) {
			validTypes = "";
		}

		if (validTypes == null) {
			// if we are missing the valid types, just quit
			println(LStr.make("msgADTPropertyFileError", projDir).toString());
			return false;
		}

		ValidType[] validValues = new ValidType[0];

		// The set collapses types that are equal under ValidType equals/hashCode; the order of the
		// resulting array is unspecified.
		HashSet lnkTypes = new HashSet();

		if (linkedProjs != null && linkedProjs.length > 0) {
			for (int i = 0; i < linkedProjs.length; i++) {
				// A linked project whose types cannot be read contributes none, and generation
				// goes on.
				try {
					ValidType[] types = AdtGenUtil
							.getValidTypes(linkedProjs[i]);
					lnkTypes.addAll(Arrays.asList(types));
				} catch (Exception e) {

				}
			}
		}

		lnkTypes.addAll(Arrays.asList(AdtGenUtil.readValidTypes(validTypes)));

		validValues = (ValidType[]) lnkTypes.toArray(new ValidType[0]);

		String isMethod = prop.getProperty("IsMethod", "false");

		// Boolean(String) is true only for "true" in any case; absent or other values give false.
		boolean isMethodBoolean = new Boolean(isMethod);

		String isADTImmutable = prop.getProperty("BC_ADT_Immutable", "false");

		boolean isADTImmutableBoolean = new Boolean(isADTImmutable);

		String isADTDirtyField = prop.getProperty(
				"BC_ADT_DirtyField", "false");

		boolean isADTDirtyFieldBoolean = new Boolean(isADTDirtyField);

		// This check follows the property handling, so a negative level is reported only after the
		// earlier checks pass.
		if (custLevel < 0) {
			println(LStr.make("msgInvalidCustLevel", new Integer(custLevel))
					.toString());
			return false;
		}

		List<SdkFile> sdks = new ArrayList<SdkFile>(); 
		if (custPath != null && custPath.length > 0) {
			for (int i = 0; i < custPath.length; ++i) {
				if (custPath[i] != null && custPath[i].length() > 0) {
					// Relative entries resolve against the working directory. getCanonicalFile may
					// throw IOException, which leaves generate. Empty entries are skipped.
					File f = new File(custPath[i]).getCanonicalFile();
					if (!f.exists()) {
						println(LStr.make("msgInvalidCustPathElement", custPath[i])
								.toString());
						return false;
					}
					sdks.add(new SdkFile(f));
				}
			}
		}
		
		// Replaces the global configuration adapter with a non-persistent one and sets only the
		// items it reports as ReadWrite. Any failure here is printed and generation continues.
		try {
			ConfigurationManager mgr = ConfigurationManager
					.getAifConfigurationManager();
			mgr
				.setAifConfigurationAdapter(new AifNonpersistentConfigurationAdapter());

			ConfigurationAdapter adapter = mgr.getConfigurationAdapter();

			if (adapter.getRepositoryRootSupport() == ConfigurationItemSupport.ReadWrite) {
				adapter.setRepositoryRoot(repDir);
			}

			if (adapter.getOutputPathSupport() == ConfigurationItemSupport.ReadWrite) {
				adapter.setOutputPath(outDir);
			}

			if (adapter.getCustomizationLevelSupport() == ConfigurationItemSupport.ReadWrite) {
				adapter.setCustomizationLevel(String.valueOf(custLevel));
			}
			
			if (adapter.getCustomizationPathSupport() == ConfigurationItemSupport.ReadWrite) {
				// Receives the raw path strings, not the canonical files given to the repository.
				adapter.setCustomizationPath(custPath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		GenerationModelProvider gmProvider = GenerationModelProviderFactory
				.getInstance().createGenerationModelProvider(
						new GenerationConfiguration() {
						});

		FileRepository fRep = new FileRepository(repDir, gmProvider);
		// Overwritten below when the prefs file defines CustomizationLevel.
		fRep.setCustomizationLevel(custLevel);
		if (!sdks.isEmpty())
			fRep.setCustomizationPath(sdks.toArray(new SdkFile[]{}));

		// Stays null when there are no linked projects; otherwise linkFReps[i] belongs to
		// linkedProjs[i]. Linked repositories use Integer.MAX_VALUE as their level, and any
		// failure aborts the run.
		FileRepository[] linkFReps = null;
		int i = 0;
		if (linkedProjs != null && linkedProjs.length > 0) {
			linkFReps = new FileRepository[linkedProjs.length];
			while (i < linkedProjs.length) {
				try {
					linkFReps[i] = new FileRepository(AdtGenUtil
							.getRepositoryRoot(linkedProjs[i]));
					linkFReps[i].setCustomizationLevel(Integer.MAX_VALUE);
				} catch (Exception e) {
					println(LStr.make("msgADTRepRootNotFound").toString(), e);
					return false;
				}
				++i;
			}
		}

		com.mellano.aif.datamodel.Package[] pkgs = null;

		try {
			// The prefs value takes precedence, and the command-line level is only its default.
			// For example, CustomizationLevel=2 with -custLevel 1 gives 2. A non-numeric value
			// fails the run.
			fRep.setCustomizationLevel(new Integer(prop.getProperty(
					"CustomizationLevel", String.valueOf(custLevel))).intValue());
		} catch (Exception e) {
			println(LStr.make("msgADTCustomizationError").toString(), e);
			return false;
		}

		// load all packages from the given repository
		try {
			pkgs = fRep.loadAllPckgs();
		} catch (Exception e) {
			println(LStr.make("msgADTPropertyFile", projDir).toString(), e);
			return false;
		}

		VersioningHelper versioningHelper = new VersioningHelper(fRep);
		versioningHelper.setBaselineVersion(baselineVersion);

		AdtGen adtGen = new AdtGen(versioningHelper);

		adtGen.setJdkVersion(javaComp);

		HashSet<String> qualifiedTypesMap = new HashSet<String>();
		if (qualifiedTypes != null && qualifiedTypes.length > 0) {
			for (String qualifiedType : qualifiedTypes) {
				qualifiedTypesMap.add(qualifiedType);
			}
		}

		// Every package is generated into the same outDir; an exception from generateCode
		// propagates out of generate.
		for (i = 0; i < pkgs.length; i++) {
			adtGen.generateCode(pkgs[i], outDir, isMethodBoolean, validValues,
					isADTImmutableBoolean,
					isADTDirtyFieldBoolean, fRep, linkFReps,
					qualifiedTypesMap);
		}

		return true;
	}
    
    /**
     * Returns "" when the value would lie past the last argument. A value equal to -projdir,
     * -repDir, -outdir or -help is treated as missing: "" is returned and the preceding option is
     * named. Any other token, including other option names, is taken as the value.
     */
    private String getParamValue(String params[], int paramIndex) {

        String ret = "";
        if (paramIndex < params.length) {
            ret = params[paramIndex];
        }
        if (ret.equalsIgnoreCase(PROJECT)
            || ret.equalsIgnoreCase(IN_DIR)
            || ret.equalsIgnoreCase(OUT_DIR)
            || ret.equalsIgnoreCase(HELP)) {

            ret = "";
            // Only this local copy steps back, to name the option; the caller's index is
            // unchanged.
            paramIndex--;
            println(LStr.make("expInstallerMissingArg", params[paramIndex]).toString().toLowerCase());
        }

        return ret;
    }

    /**
     * Everything, including error messages, is logged at INFO.
     */
    private static void println(String str) {
        LOGGER.log(LogLevel.INFO, str);
    }

    private static void println(String str, Throwable t) {
        LOGGER.log(LogLevel.INFO, str, t);

    }

    /**
     * True only if the path exists as a directory, or if createNew is set and mkdir creates it.
     * mkdir makes a single level, and any exception gives false.
     */
    private boolean isDirExists(String dirPath, boolean createNew) {
        boolean ret = true;
        File dirFile = new File(dirPath);

        if (!dirFile.exists() || !dirFile.isDirectory()) {
            if (createNew) {
                try {
                    ret = dirFile.mkdir();
                } catch (Exception e) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }

        return ret;
    }

}
