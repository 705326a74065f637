package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.util.CodeGen;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.VersioningHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Class AdtGen 
 * <p>
 * Handles simple type generation of AIF ADT elements.
 */
public class AdtGen extends CodeGen {

	/**
	 * Shared instance built with no versioning helper, so every type generated through it gets
	 * only the generic mode. Its jdkVersion and config persist between callers.
	 */
	private static AdtGen instance = new AdtGen();

	private Config config = null;

	private String jdkVersion = "5.0";
	
	private VersioningHelper m_VersioningHelper;

	/**
	 * Constructor.
	 */
	private AdtGen() {
		// A null helper means no type is ever treated as versioned.
		this(null);
	}
	
	/**
	 * Constructor.
	 */
	public AdtGen(VersioningHelper versioningHelper) {
		super(ADT_GENERATOR, System.currentTimeMillis());
		init();
		
		m_VersioningHelper = versioningHelper;
	}

	/**
	 * Singleton access.
	 * 
	 * @return return the instance of the class
	 */
	public static AdtGen getInstance() {
		return instance;
	}

	/**
	 * @param ver
	 *            the JDK version; "5.0" is used when null or blank
	 */
	public void setJdkVersion(String ver) {
		// Null or blank input falls back to the default; for example, "  " becomes "5.0".
		if ((ver == null) || (ver.trim().length() <= 0)) {
			ver = "5.0";
		}
		this.jdkVersion = ver;
	}

	/**
	 * @return the JDK version
	 */
	public String getJdkVersion() {
		return jdkVersion;
	}

	/**
	 * Initializes the velocity parameters
	 */
	void init() {
		// Velocity is set up only once; if the inherited flag is already set, this step is
		// skipped.
		if (!m_bVelInitDone) {
            Properties velProps = null;
            try {
                // A missing or unreadable properties file is tolerated, and empty defaults are
                // used instead.
                velProps = loadProperties("com/mellano/aif/tools/velocity.properties");
            } catch (IOException ioe) {
                // expected
            }
            if (velProps == null) {
                velProps = new Properties();
            }
			// Velocity logging goes to a no-op logger. Removing "runtime.log" drops any log file
			// setting taken from the properties file.
			velProps.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
			velProps.remove("runtime.log");
			try {
				super.init(velProps);
			} catch (Exception e) {
				// Wraps the checked failure so the constructors need no throws clause.
				throw new CoreRuntimeException(e);
			}
		}
	}
	
	/**
	 * Generates the package-info file for this Package
	 * 
	 * @param pckg
	 *            package element
	 * @param outDir
	 *	 	      output path for generated code
	 * @param isMethod
	 * 			  generate DF and Aspect code
	 */
	private void generatePackage(
	        com.mellano.aif.datamodel.Package pckg,
			String outDir,
			boolean isMethod,
			ValidType[] validTypes,
			FileRepository frep,
			boolean immutable_BC,
			boolean dirtyField_BC) {
		// A versioned package is rendered once per mode, giving one package-info pass per mode.
		Set<GenerationMode> modes = GenerationMode.GENERIC_ONLY;
		if ((m_VersioningHelper != null) && (m_VersioningHelper.isVersioned(pckg))) {
			modes = GenerationMode.BOTH;
		}
		
		for (GenerationMode mode : modes) {
			config = new Config(frep, outDir, isMethod, validTypes, immutable_BC, dirtyField_BC);
			config.setJdkVersion(jdkVersion);
			config.setGenerationMode(mode);
			config.setVersioningHelper(m_VersioningHelper);
			
			// The context is cleared before each render so views from an earlier type or mode
			// never leak into this template.
			cleanupContext();
			addToContext("util", new AdtGenUtil());
			PackageView pv = new PackageView(pckg, config);
			addToContext("pckgView", pv);
			addToContext("config", config);
			
			String pckPath = pv.getPackageInfoClassPackage();
			// Turns the dotted package name into a directory, e.g. "a.b.c" becomes "a/b/c" on
			// Unix.
			pckPath = pckPath.replace(".", File.separator);
			this.createTextFile("package-info.java", outDir + File.separator + pckPath, velTemplateDir + "AdtPackage.vm");
		}
	}

	/**
	 * this method generates code for a package element that comes from the model.
	 * this will call the generate methods for the data types, exception types and enums.
	 * @param packg
	 * @param outDir
	 * @param isMethod
	 */
	public void generateCode(
		com.mellano.aif.datamodel.Package packg, 
		String outDir, 
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC,
		FileRepository frep) {
			
		// first generate the package.
		config = new Config(outDir, isMethod, validTypes, immutable_BC, dirtyField_BC);
		// The config field is reassigned by generatePackage and by every per-type call. Each
		// getOutputPath() below therefore reads the Config left by the most recent call, not this
		// one.
		config.setJdkVersion(jdkVersion);
		
		this.generatePackage(
			packg, 
			outDir,
			isMethod,
			validTypes,
			frep,
			immutable_BC,
			dirtyField_BC);
		
		// generate all the data types.
		DataType[] dtps = packg.getDataTypes();
		for (int i=0; i< dtps.length; i++) {
			this.generateCode(dtps[i], config.getOutputPath(), frep, isMethod, validTypes, immutable_BC, dirtyField_BC);
		}
		
		// generate all the error data types.
		ExceptionType[] exTypes = packg.getExceptionTypes();
		for (int i=0; i< exTypes.length; i++) {
			// Exception and enum types are written under outDir as passed; only data types use the
			// config output path.
			this.generateCode(exTypes[i], outDir, frep, isMethod, validTypes, immutable_BC, dirtyField_BC);
		}
		
		// generated all the enums
		EnumType[] enTypes = packg.getEnumTypes();
		for (int i=0; i<enTypes.length; i++) {
			// This overload supplies no linked repositories for enums.
			this.generateCode(enTypes[i], outDir, frep, (FileRepository[]) null);
		}
	}
	
	/**
	 * this method generates code for a package element that comes from the model.
	 * this will call the generate methods for the data types, exception types and enums.
	 * this uses a set of repositories that will be used for the package element
	 * specified. When qualifiedTypes is non-empty, only the types whose ids
	 * it contains are generated.
	 * @param packg
	 * @param outDir
	 * @param isMethod
	 */
	public void generateCode(
		com.mellano.aif.datamodel.Package packg, 
		String outDir, 
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC,
		FileRepository frep,
		FileRepository[] lnkFreps,
	    HashSet<String> qualifiedTypes) {
			
		// first generate the package.
		config = new Config(outDir, isMethod, validTypes, immutable_BC, dirtyField_BC);
		config.setJdkVersion(jdkVersion);
		
		this.generatePackage(
			packg, 
			outDir,
			isMethod,
			validTypes,
			frep,
			immutable_BC,
			dirtyField_BC);
		
		// A null or empty set disables filtering, and every type is generated.
		boolean filterTypes = false;
		if ((qualifiedTypes != null) && (qualifiedTypes.size() > 0)) {
			filterTypes = true;
		}
		// generate all the data types.
		DataType[] dtps = packg.getDataTypes();
		for (int i=0; i< dtps.length; i++) {
			// Matching is by type id, so qualifiedTypes must hold ids.
			if (!filterTypes || qualifiedTypes.contains(dtps[i].getId())) {
				this.generateCode(dtps[i], config.getOutputPath(), frep, isMethod, validTypes, immutable_BC, dirtyField_BC);
			}
		}
		
		// generate all the error data types.
		ExceptionType[] exTypes = packg.getExceptionTypes();
		for (int i=0; i< exTypes.length; i++) {
			if (!filterTypes || qualifiedTypes.contains(exTypes[i].getId())) {
				this.generateCode(exTypes[i], outDir, frep, isMethod, validTypes, immutable_BC, dirtyField_BC);
			}
		}
		
		// generated all the enums
		EnumType[] enTypes = packg.getEnumTypes();
		for (int i=0; i<enTypes.length; i++) {
			if (!filterTypes || qualifiedTypes.contains(enTypes[i].getId())) {
				this.generateCode(enTypes[i], outDir, frep, lnkFreps);
			}
		}
	}
	
	/**
	 * this method generates code for a package element that comes from the model.
	 * this will call the generate methods for the data types, exception types and enums.
	 * This uses a set of repositories that will be used for the package element
	 * specified.
	 * @param packg
	 * @param outDir
	 * @param isMethod
	 */
	public void generateCode(
		com.mellano.aif.datamodel.Package packg, 
		String outDir, 
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC,
		FileRepository frep,
		FileRepository[] lnkFreps) {
			
            /* No type filter: generate all types */
            generateCode(packg, outDir, isMethod, validTypes, 
                         immutable_BC, dirtyField_BC, frep, lnkFreps, null);
        }

	protected void generateCode(
		DataType desc, 
		String outDir, 
		FileRepository frep, 
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC) {
		Set<GenerationMode> modes = GenerationMode.GENERIC_ONLY;
		// Old AVo data types stay generic-only, even when the helper reports them as versioned.
		if ((m_VersioningHelper != null) && (m_VersioningHelper.isVersioned(desc)) && ! desc.isOldAVo()) {
			modes = GenerationMode.BOTH;
		}
	
		for (GenerationMode mode : modes) {
			config = new Config(frep, outDir, isMethod, validTypes, immutable_BC, dirtyField_BC);
			config.setJdkVersion(jdkVersion);
			config.setGenerationMode(mode);
			config.setVersioningHelper(m_VersioningHelper);
			
			cleanupContext();
			addToContext("util", new AdtGenUtil());
			DataTypeView dtpView = new DataTypeView(desc, config);
			addToContext("dtpView", dtpView);
			addToContext("config", config);
	
			// The old AVo file is named after the type id; all others are named after the view's
			// class name.
			if (dtpView.isOldAVo()) {
				createJavaFile(desc.getId(), outDir, velTemplateDir + "AdtOldAvoGen.vm");
			} else {
				createJavaFile(dtpView.getClassName(), outDir, velTemplateDir + "AdtGen.vm");
			}
		}
	}

	protected void generateCode(
		ExceptionType excpType, 
		String outDir, 
		FileRepository frep, 
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC) {
		Set<GenerationMode> modes = GenerationMode.GENERIC_ONLY;
		if ((m_VersioningHelper != null) && (m_VersioningHelper.isVersioned(excpType))) {
			modes = GenerationMode.BOTH;
		}
	
		for (GenerationMode mode : modes) {
		    // This Config is built without the repository; the repository goes to the view
		    // instead.
		    config = new Config(outDir, isMethod, validTypes, immutable_BC, dirtyField_BC);
		    config.setJdkVersion(jdkVersion);
		    config.setGenerationMode(mode);
			config.setVersioningHelper(m_VersioningHelper);

	        cleanupContext();
	        addToContext("util", new AdtGenUtil());
	        ExceptionTypeView dtpView = new ExceptionTypeView(excpType, frep, config);
	        addToContext("extpView", dtpView);
	        addToContext("config", config);
	        
			createJavaFile(dtpView.getName(), outDir, velTemplateDir + "AdtExcpTypeGen.vm");
		}
	}

	protected void generateCode(EnumType enumType, String outDir, FileRepository frep, FileRepository[] lnkFreps) {
	    // Enums get a single pass with fixed settings: method code on, no valid types, both BC
	    // flags off, and no mode or versioning helper.
	    config = new Config(outDir, true, AdtGenUtil.EMPTY_VALID_TYPES, false, false);
	    config.setJdkVersion(jdkVersion);
		
	    cleanupContext();
	    addToContext("util", new AdtGenUtil());
	    EnumTypeView entpView = new EnumTypeView(enumType, frep, lnkFreps);
	    addToContext("entpView", entpView);
	    addToContext("config", config);
	    
	    String enumTemplateName = "AdtEnumTypeGen";
            // Java enums use a separate template; every other enum uses the ADT template.
            if (enumType.isJavaEnum()) {
              enumTemplateName = "JavaEnumTypeGen";
            }
	    
	    createJavaFile(enumType.getId(), outDir, velTemplateDir + enumTemplateName + ".vm");
	}

	/**
	 * Template names are appended to this prefix, e.g. "com/mellano/aif/tools/AdtGen.vm".
	 */
	private static String velTemplateDir = "com/mellano/aif/tools/";
	private static String ADT_GENERATOR = "Adt Code Generator";
}
