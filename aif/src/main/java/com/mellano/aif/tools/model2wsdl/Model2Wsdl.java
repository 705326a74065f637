/*
 * Command-line tool that reads interface models from a file repository, generates SEI sources,
 * compiles them and writes one WSDL per interface. It can optionally add repository documentation
 * to the WSDLs. main parses the options, then init sets shared static state that the later steps
 * rely on: temp and output directories, the Model2WsdlUtils helper, the repository and a
 * VersioningHelper. init must therefore run before generation, compilation and WSDL writing. Any
 * failure is logged and the temp folder is removed; a compile failure just skips the WSDL steps.
 */
package com.mellano.aif.tools.model2wsdl;

import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.DefaultSEITemplateGenerator;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.tools.ant.wsdl.WsdlDocumenter;
import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;

/**
 * This class:
 * <br>
 * (1) generates JWS classes from model<br>
 * (2) Compiles them.<br>
 * (3) Creates WSDL<br>
 */
public class Model2Wsdl {
	public static final String ARG_HELP = "-help";
	public static final String ARG_VERBOSE = "-verbose";
	public static final String ARG_INTF_IDS_LIST = "-intf";
	public static final String ARG_REP_DIR = "-rep";
	public static final String ARG_GEN_DIR = "-gen";
	public static final String PROJ_DIR_DIR = "-projDir";
	public static final String ADD_DOCUMENTATION_FLAG = "-wsdlDoc";
	public static final String BASELINE_VERSION_ARG = "-baselineVersion";
	
	public static final String SEPARATOR = ":";

	public static final Logger LOGGER = Logger.getLogger(Model2Wsdl.class
			.getName());

	/**
	 * Set by init and read by main and cleanupAll; because they are static, they hold the state of
	 * one run per JVM.
	 */
	public static String wsdlGenDirPath = null;
	public static String tmpGenDirPath = null;
	public static String wsdlTmpGenDirPath = null;
	private static Model2WsdlUtils model2WsdlUtils = null;
	private static FileRepository fileRep = null;
	
	protected static VersioningHelper versioningHelper = null;

	/**
	 * Generates WSDL file for interface.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String[] intfIds = null;
		String repDirPath = null;
		String projDir = null;
		boolean verbose = false;
		String genDirPath = null;
		Interface[] intfArr = null;
		boolean validArg = true;
		boolean addDoc = false;
		String baselineVersion = null;

		if (args.length == 0) {
			System.out.println(getUsage());
			return;
		}
		
		// Runs before the arguments are parsed, while verbose is still false, so the console
		// handler is set to SEVERE; -verbose is only passed on to generateWsdl.
		initConsoleLogger(Model2Wsdl.class.getName(), verbose);
		
		// Options match case-insensitively, and value options take the next argument via
		// args[++i]. A value option given last therefore throws ArrayIndexOutOfBoundsException
		// outside the try. Any unknown argument is logged and stops the run before any work is
		// done.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(ARG_HELP)) {
				System.out.println(getUsage());
				return;
			} else if (args[i].equalsIgnoreCase(ARG_REP_DIR)) {
				repDirPath = args[++i];
			} else if (args[i].equalsIgnoreCase(ARG_INTF_IDS_LIST)) {
				// Colon-separated ids, for example A:B gives {"A", "B"}.
				intfIds = args[++i].split(SEPARATOR);
			} else if (args[i].equalsIgnoreCase(ARG_GEN_DIR)) {
				genDirPath = args[++i];
			} else if (args[i].equalsIgnoreCase(PROJ_DIR_DIR)) {
				projDir = args[++i];
			} else if (args[i].equalsIgnoreCase(ARG_VERBOSE)) {
				verbose = true;
		    } else if (args[i].equalsIgnoreCase(BASELINE_VERSION_ARG)){
		    	baselineVersion = args[++i];
		    } else if (args[i].equalsIgnoreCase(ADD_DOCUMENTATION_FLAG)) {
		    	addDoc = true;
		    } else {
				LOGGER.log(LogLevel.SEVERE, LStr.make("msgInvalidArg", args[i]).toString());
				LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
				return;
			}
		}

		// With neither -intf nor -rep, the repository is the working directory; with -intf alone,
		// it is the absolute form of ".".
		if ((intfIds == null && repDirPath == null)){
			repDirPath = System.getProperty("user.dir");
		}
		if(repDirPath == null){
			repDirPath = new File(".").getAbsolutePath();
		}

		// The default output is repDir/gen, created here; a directory given with -gen is created
		// later by init.
		if (genDirPath == null) {
			// create gen dir.
			genDirPath = repDirPath + File.separator + "gen";
			File genDir = new File(genDirPath);
			genDir.mkdirs();
		}

		try {
			// Must come first: it creates the fileRep, versioningHelper and model2WsdlUtils
			// objects that the following calls read.
			intfArr = init(genDirPath, repDirPath, intfIds, baselineVersion);

			
			DefaultSEITemplateGenerator jwsGenerator = new DefaultSEITemplateGenerator(fileRep, intfArr, projDir);
			
			jwsGenerator.setBaselineVersion(baselineVersion);
			jwsGenerator.setVersioningHelper(versioningHelper);
			jwsGenerator.generate();

			// When compilation fails, no WSDL is written, the temp folder is kept and no success
			// message is logged.
			boolean successfulComp = model2WsdlUtils.compileGenCode(intfArr);

			if (successfulComp) {
				String [] seiClassesArr =  model2WsdlUtils.prepareSeiArr(intfArr);
				// seiClassesArr is indexed in step with intfArr, so the i-th SEI class is paired
				// with the i-th interface id.
				for (int i = 0; i < seiClassesArr.length; i++) {
					model2WsdlUtils.generateWsdl(seiClassesArr[i], intfArr[i].getId(), verbose);
				}
			
				// cleanup temp dir of generated class files
				if (tmpGenDirPath != null) {
					model2WsdlUtils.cleanup(tmpGenDirPath);
				}
				
				//add the WSDLs documentation from the repository-stored records
				if (addDoc) {
					addWsdlsDocumentation(repDirPath);
				}
				LOGGER.log(LogLevel.INFO, LStr.make("msgWsdlGenSuccess").toString());
			}

		} catch (Throwable e) {
			// Throwable is caught, so errors as well as exceptions end here; the temp folder is
			// removed and main returns normally.
			LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
			LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
			cleanupAll();
		}
	}

	/**
	 * Runs WsdlDocumenter, with the repository directory and a global cache, on each .wsdl file
	 * directly inside each reported directory. Null entries and non-directories are skipped, and a
	 * failure on one file logs a warning and moves on.
	 */
	private static void addWsdlsDocumentation(String repDirPath) {
		String[] generatedWsdlDirs = model2WsdlUtils.getGeneratedWsdlDirs();
		File dirFile = null;
		
		for (String wsdlDir : generatedWsdlDirs){
			if (wsdlDir != null){
				dirFile = new File(wsdlDir);
				if (dirFile.isDirectory()){
						String[] wsdlFiles = dirFile.list(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								if (name.endsWith(".wsdl"))
									return true;
		
								return false;
							}
						});
						
						// File.list returns null when the directory cannot be read.
						if (wsdlFiles != null){
							for (String wsdlFile : wsdlFiles){
								// A new documenter for each file, so no settings carry over
								// between WSDLs.
								WsdlDocumenter documenter = new WsdlDocumenter();
								documenter.setRepositoryDir(new File(repDirPath));
								documenter.setUseGlobalCache(true);
								final String wsdlPath=wsdlDir + File.separator + wsdlFile;
								documenter.setWsdl(new File(wsdlPath));
								try {
									documenter.execute();
								} catch (Exception e) {
									LOGGER.log(LogLevel.WARNING, LStr.make("msgWsdlDocFailed", wsdlPath).toString());
								}
							}
						}
				}
			}
		}
	}

	/*
	 * initialize required directories and repository
	 */
	private static Interface[] init(String gen_dir, String rep_dir,
			String[] intf_ids, String baselineVersion)
			throws AIFGenerationException, RepositoryException {

		// create tmp interfaces gen directory for temp. files.
		tmpGenDirPath = FileUtil.getTempFolder(System.getProperty("java.io.tmpdir"));
		// A fresh folder under java.io.tmpdir holds the temporary generated files, with a wsdl
		// subfolder for intermediate WSDLs; final WSDLs go to gen_dir.
		File tmpGenDir = new File(tmpGenDirPath);
		tmpGenDir.mkdirs();

		// create tmp wsdl gen dir
		wsdlTmpGenDirPath = tmpGenDirPath + File.separator + "wsdl";
		File wsdlTmpGenDir = new File(wsdlTmpGenDirPath);
		wsdlTmpGenDir.mkdirs();

		// create wsdl gen dir
		wsdlGenDirPath = gen_dir;
		File wsdlsGenDir = new File(wsdlGenDirPath);
		wsdlsGenDir.mkdirs();

		model2WsdlUtils = new Model2WsdlUtils(wsdlTmpGenDir, wsdlsGenDir,
				tmpGenDir);

		// init file repository
		fileRep = model2WsdlUtils.initFileRep(rep_dir);

		// This same helper, carrying the baseline version, is shared by the utils here and by the
		// generator in main.
		versioningHelper = new VersioningHelper(fileRep);
		versioningHelper.setBaselineVersion(baselineVersion);
		model2WsdlUtils.setVersioningHelper(versioningHelper);
		
		// init array of interfaces to wrap
		Interface[] intfArr = null;
		try {
			intfArr = model2WsdlUtils.initIntfArr(fileRep, intf_ids);
		} catch (RepositoryException e) {
			// Logged here and rethrown, so main's catch logs it again and removes the temp folder.
			LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
			LOGGER.log(LogLevel.SEVERE, LStr.make("expRepInitFailed").toString());
			throw e;
		}

		return intfArr;
	}

	// usage text
	private static String getUsage() {
		return LStr.make("msgModelWsdlUsage").toString();
	}

	private static void initConsoleLogger(String name, boolean verbose){
		Logger.addRootLogger(name);
		ConsoleHandler ch = new ConsoleHandler();
		if(verbose){
			ch.setLevel(Level.INFO);
		}
		else{
			ch.setLevel(Level.SEVERE);
		}		
		Logger.addRootHandler(ch);
	}


	
	/**
	 * Removes the temp folder only if init got far enough to choose it.
	 */
	private static void cleanupAll(){
		if (tmpGenDirPath != null){
			model2WsdlUtils.cleanup(tmpGenDirPath);
		}
	}
}
