/*
 * Imports an exported zip of model files into a file repository on disk. The zip is extracted into
 * a temporary repository and compared file by file, by model id, with the target. Packages and
 * their types are then merged into the target, followed by interfaces and operations. validateReps
 * must succeed before importModel. It builds the temporary source repository, the three comparison
 * lists and the id map, checks the content, writes the planned changes to mReport and sets
 * mValidated. importModel returns false while that flag is unset, and it always finishes with
 * cleanResources, which deletes the temporary folder and drops both repositories.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifNonpersistentConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.util.SyncHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports the model files from an exported zip file into a file repository.
 */
public class AifModelImporter {
	/**
	 * Flag names are matched case-insensitively in main. FILE, REP and BACKUP take the next
	 * argument as their value; DEL_EXISTING, EXISTING_ONLY and VERBOSE are plain switches.
	 */
	private static final String FILE = "-file";
	private static final String REP = "-rep";
	private static final String DEL_EXISTING = "-d";
	private static final String EXISTING_ONLY = "-e";
	private static final String BACKUP = "-backup";
	private static final String VERBOSE = "-verbose";
	private static final String HELP = "-help";

	/**
	 * println writes through this logger at INFO, so its output appears on the console only after
	 * initLogger has added the handler.
	 */
	private static final Logger LOGGER = Logger.getLogger(AdtImporter.class.getName());

	/**
	 * Collects report lines during validation and import. main prints it on failure, and also on
	 * success when -verbose is given.
	 */
	private StringBuffer mReport = new StringBuffer();
	private FileRepository mSrcRep;
	private FileRepository mTargetRep;

	/**
	 * Target files whose id also exists in the source are the ones that will be overwritten. This
	 * is the only list that isTargetRepWriteable checks.
	 */
	private ArrayList<File> mMatchingList = new ArrayList<File>();
	/**
	 * Target files with no source counterpart, deleted by importModel when -d is given.
	 */
	private ArrayList<File> mOnlyInTgtList = new ArrayList<File>();
	/**
	 * Source files with no target counterpart, plus the default interface and package files that
	 * checkAndCreateDefault creates during validation.
	 */
	private ArrayList<File> mOnlyInSrcList = new ArrayList<File>();

	/**
	 * Maps the id of each matching target file to that file. Under -e this map decides what
	 * printListToReport, mergeADT and mergeAIF let through.
	 */
	private Map<String, File> mMatchingMap = new HashMap<>();

	/**
	 * Both are created in validateReps only when the setters below have not supplied them.
	 */
	private GenerationModelProvider mGenMdlProvider = null;
	private ConfigurationAdapter mConfigAdapter = null;

	private boolean mVerbose = false;
	/**
	 * Set to true only at the end of a fully successful validateReps.
	 */
	private boolean mValidated = false;
	private boolean mExistingOnly = false;

	/**
	 * Exit code 0 means success, or that usage was printed for -help or an unknown token. Exit
	 * code 1 means no arguments, a validation or import failure, or an exception.
	 */
	public static void main(String[] args) {

		AifModelImporter mdlImporter = new AifModelImporter();
		mdlImporter.initLogger();

		String file = ""; // Exported zip file path
		String fileRep = ""; // Target repository
		String bckFile = "";
		boolean delExisting = false;
		boolean existingOnly = false;
		boolean verbose = false;

		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase(FILE)) {
					// The pre-increment moves the loop past the value, so "-file a.zip" uses up
					// two tokens. A missing value comes back as "".
					file = mdlImporter.getParamValue(args, ++i);
				} else if (args[i].equalsIgnoreCase(REP)) {
					fileRep = mdlImporter.getParamValue(args, ++i);
				} else if (args[i].equalsIgnoreCase(BACKUP)) {
					bckFile = mdlImporter.getParamValue(args, ++i);
				} else if (args[i].equalsIgnoreCase(DEL_EXISTING)) {
					delExisting = true;
				} else if (args[i].equalsIgnoreCase(EXISTING_ONLY)) {
					existingOnly = true;
				} else if (args[i].equalsIgnoreCase(VERBOSE)) {
					verbose = true;
				} else { // help or anything
					mdlImporter.println(ArgUtil.getUsage("msgModelImportUsage"));
					System.exit(0);
				}
			}

			mdlImporter.setExistingOnly(existingOnly);
			mdlImporter.setVerbose(verbose);

			boolean ret = false;
			try {
				if (mdlImporter.validateReps(file, fileRep, bckFile, delExisting)) {
					if (mdlImporter.importModel(file, fileRep, delExisting, bckFile)) {
						ret = true;
						if (verbose)
							mdlImporter.println(mdlImporter.getReport().toString()); // summary report
						// System.exit halts the JVM without running the finally block below. The
						// cleanup has already run inside importModel.
						mdlImporter.println(LStr.make("msgImportSuccess").toString());
						System.exit(0);
					}
				}
			} catch (Exception e) {
				// The exception is only printed here. The finally block then reports the failure
				// because ret is still false.
				e.printStackTrace();
			} finally {
				mdlImporter.cleanResources();
				// On every failure path the collected report is printed, whether or not -verbose
				// was given.
				if (!ret) {
					mdlImporter.println(mdlImporter.getReport().toString());
					mdlImporter.println(LStr.make("msgImportFailed").toString());
					System.exit(1);
				}
			}
		} else {
			mdlImporter.println(ArgUtil.getUsage("msgModelImportUsage"));
			System.exit(1);
		}
	}

	/**
	 * Registers a root logger and a console handler at INFO. main calls this first, before any
	 * println.
	 */
	private void initLogger() {
		Logger.addRootLogger(AdtImporter.class.getName());
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(Level.INFO);
		Logger.addRootHandler(ch);
	}

	/**
	 * Returns params[paramIndex], or "" when the index is past the end. A value equal to -d,
	 * -verbose or -help is treated as missing, and a missing-argument message is printed.
	 */
	private String getParamValue(String[] params, int paramIndex) {
		String ret = "";

		if (paramIndex < params.length) {
			ret = params[paramIndex];
		}

		if (ret.equalsIgnoreCase(DEL_EXISTING) || ret.equalsIgnoreCase(VERBOSE) || ret.equalsIgnoreCase(HELP)) {
			ret = "";
			// Steps back to the flag that lacked a value. With args ["-file", "-d"], paramIndex 1
			// becomes 0 and the message names "-file".
			paramIndex = paramIndex - 1;
			println(LStr.make("expInstallerMissingArg", params[paramIndex]).toString().toLowerCase());
		}
		return ret;
	}

	/**
	 * User messages go through the logger, while debug output is written straight to standard
	 * output.
	 */
	private void println(String str) {
		LOGGER.log(LogLevel.INFO, str);
	}

	private void report(String msg) {
		mReport.append(msg);
		mReport.append("\n");
	}

	/**
	 * Prints the title framed by asterisks, preceded by a blank line. A title made only of
	 * asterisks is used to close a section.
	 */
	private void groupHeader(String hdrName) {
		report("\n*************** " + hdrName + " ***************\n");
	}

	private void debug(String msg) {
		if (mVerbose)
			System.out.println("DEBUG: " + msg);
	}

	/**
	 * Sets the verbose mode flag
	 * 
	 * @param verbose
	 *            TRUE for verbose mode.
	 */
	public void setVerbose(boolean verbose) {
		this.mVerbose = verbose;
	}

	/**
	 * Sets the existing only flag
	 * 
	 * @param existingOnly
	 *            TRUE if existing element's properties are to be imported.
	 */

	public void setExistingOnly(boolean existingOnly) {
		this.mExistingOnly = existingOnly;
	}

	/**
	 * Imports the model (unzipped folder path passed in impFile) into mTargetRep
	 * 
	 * @param impFile
	 *            Exported zip file path
	 * @param fileRep
	 *            Target repository path
	 * @param delExisting
	 *            Flag to delete the elements present only in the target repository.
	 * @param backupFile
	 *            Backup file path
	 * @return Return TRUE if succeeds.
	 * @throws Exception
	 */
	public boolean importModel(String impFile, String fileRep, boolean delExisting, String backupFile)
			throws Exception {

		// The order is: backup of the untouched target, optional deletion of target-only files,
		// source cache reload, package and type merge, then interface and operation merge.
		// mergeAIF runs only when mergeADT returns true.
		boolean ret = false;
		try {
			if (!mValidated) {
				println(LStr.make("msgMdlImpValidFail").toString());
				return ret;
			}

			debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug1")).toString());
			if (!ArgUtil.isEmptyStr(backupFile))
				createBackupRep(backupFile, mTargetRep);

			if (delExisting) {
				debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug2")).toString());
				// Remove elements present only in target
				for (int i = 0; i < mOnlyInTgtList.size(); i++) {
					File f = mOnlyInTgtList.get(i);
					if (f != null && f.exists()) {
						// Deleting a file can leave its folders empty, so deleteEmptyParent prunes
						// them upward.
						f.delete();
						deleteEmptyParent(f);
					}
				}
				debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug2")).toString());
			}
			mSrcRep.reloadCache();

			if (mergeADT()) {
				ret = mergeAIF() ? true : false;
			}
		} finally {
			// Runs even when a merge throws, so the temporary extraction folder is always removed.
			cleanResources();
			debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug1")).toString());
		}
		return ret;
	}

	/**
	 * Validates the files in import zip and target repository for importing the model.
	 * 
	 * @param impFile
	 *            Exported zip file path
	 * @param fileRep
	 *            Target repository path
	 * @param backupFile
	 *            (Optional) Backup file path
	 * @return TRUE, if validation is success.
	 * @throws CoreRuntimeException
	 */
	public boolean validateReps(String impFile, String fileRep, String backupFile, boolean delExisting)
			throws CoreRuntimeException {
		// Steps: check the arguments, make sure a configuration adapter and a generation model
		// provider exist, open the target, and extract the zip. A source with no model files
		// fails. Otherwise the method builds the comparison lists, checks the matching files can
		// be written, adds default metadata, and rejects loose root files or unloadable source
		// elements. It returns true only if every check passes.
		boolean ret = false;
		debug(LStr.make("msgMdlImpOptions",
				new String[] { impFile, fileRep, backupFile, String.valueOf(delExisting), String.valueOf(mExistingOnly),
						String.valueOf(mVerbose) }).toString());
		if (validate(impFile, fileRep, backupFile)) {
			debug(LStr.make("msgMdlImpDbug3").toString());
			if (mConfigAdapter == null) {
				// Installs a nonpersistent adapter into the shared configuration manager. This
				// happens only when setConfigurationAdapter has not supplied one.
				ConfigurationManager mgr = ConfigurationManager.getAifConfigurationManager();
				mgr.setAifConfigurationAdapter(new AifNonpersistentConfigurationAdapter());
				mConfigAdapter = mgr.getConfigurationAdapter();
			}

			if (mGenMdlProvider == null) {
				try {
					// Uses an empty anonymous GenerationConfiguration. Any failure to create the
					// provider is rethrown as CoreRuntimeException.
					mGenMdlProvider = GenerationModelProviderFactory.getInstance()
							.createGenerationModelProvider(new GenerationConfiguration() {
							});
				} catch (Exception e) {
					throw new CoreRuntimeException(e);
				}
			}

			mTargetRep = new FileRepository(fileRep, mGenMdlProvider);

			// The provider must exist before this call, because the temporary repository is built
			// with it.
			mSrcRep = createTempRep(impFile);

			if (mSrcRep != null) {
				debug(LStr.make("msgMdlImpDbug4", impFile).toString());

				if (isRepositoryEmpty(mSrcRep)) {
					report(LStr.make("msgMdlImpDbug5").toString());
					ret = false;
				} else {
					// Must come before isTargetRepWriteable, which reads the mMatchingList built
					// here.
					createFilesList();

					if (isTargetRepWriteable()) {
						// Default interface and package files are saved into the extracted source
						// only, and new ones are added to mOnlyInSrcList.
						createDefaultMetadata(mSrcRep.getRoot());

						// Thanks to short-circuiting, source elements are loaded only when the
						// root holds no loose model files.
						if (!isFileExistsInRoot() && isSrcRepValid()) {
							printListToReport(delExisting, backupFile);
							mValidated = true;
							ret = true;
						}
					}
				}
			} else {
				report(LStr.make("msgMdlImpDbug6", impFile).toString());
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns import report.
	 * 
	 * @return the report buffer
	 */
	public StringBuffer getReport() {
		return this.mReport;
	}

	/**
	 * Both -file and -rep are required, and the missing ones are named together. With both empty
	 * the message gets " -file -rep". The backup path is checked only when one is given.
	 */
	private boolean validate(String impFile, String fileRep, String backupFile) {
		String missing = "";
		if (ArgUtil.isEmptyStr(impFile)) {
			missing += " -file";
		}
		if (ArgUtil.isEmptyStr(fileRep))
			missing += " -rep";
		if (missing.length() != 0) {
			println(LStr.make("expInstallerMissingArg", missing).toString());
			return false;
		}

		if (!ArgUtil.isValidFilePath(impFile, false)) {
			println(LStr.make("errInvalidPath", FILE, impFile).toString());
			return false;
		}

		if (!ArgUtil.isValidFilePath(fileRep, false)) {
			println(LStr.make("errInvalidPath", REP, fileRep).toString());
			return false;
		}

		if (!ArgUtil.isEmptyStr(backupFile) && !ArgUtil.isValidFilePath(backupFile, true)) {
			println(LStr.make("errInvalidPath", BACKUP, backupFile).toString());
			return false;
		}

		return true;
	}

	/**
	 * Loads every interface and package in the extracted source. Each RepositoryException is
	 * collected with the temporary root replaced by ".", so "/tmp/aifX/a/B.intf" is reported as
	 * "./a/B.intf". One failure is enough to fail validation.
	 */
	private boolean isSrcRepValid() {
		boolean ret = true;

		List<String> result = new ArrayList<>();
		if (mSrcRep != null) {
			String[] names = mSrcRep.queryInterfaceNames();
			for (int i = 0; i < names.length; i++) {
				try {
					mSrcRep.loadInterface(names[i]);
				} catch (RepositoryException re) {
					result.add(re.getMessage().replace(mSrcRep.getRoot().getAbsolutePath(), "."));
					re.printStackTrace();
				}
			}

			names = mSrcRep.queryPckgNames();
			for (int i = 0; i < names.length; i++) {
				try {
					mSrcRep.loadPackage(names[i]);
				} catch (RepositoryException re) {
					result.add(re.getMessage().replace(mSrcRep.getRoot().getAbsolutePath(), "."));
				}
			}

			if (result != null && result.size() > 0) {
				groupHeader(LStr.make("msgMdlImpDbug27").toString());

				for (int i = 0; i < result.size(); i++) {
					report(result.get(i));
				}

				groupHeader("*******************************************************");
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns true, which fails validation, when the extracted root directly holds a recognised
	 * model file other than one ending in aprj. Each such file is reported with a path relative to
	 * the root. Subfolders are not examined here.
	 */
	private boolean isFileExistsInRoot() {
		boolean ret = false;
		if (mSrcRep != null) {
			File repRoot = mSrcRep.getRoot();
			if (repRoot != null && repRoot.exists()) {
				java.util.ArrayList<String> invalid = new java.util.ArrayList<String>();
				File[] fs = repRoot.listFiles();
				for (File f : fs) {
					if (f.isFile()) {
						if (isValidFile(f.getName())) {
							if (!f.getName().endsWith("aprj"))
								invalid.add(f.getAbsolutePath());
						}
					}
				}
				if (invalid != null && invalid.size() > 0) {
					groupHeader(LStr.make("msgMdlImpDbug25").toString());
					report(LStr.make("msgMdlImpDbug26").toString());
					for (int i = 0; i < invalid.size(); i++) {
						report(invalid.get(i).replace(mSrcRep.getRoot().getAbsolutePath(), "."));
					}
					groupHeader("*******************************************************");
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Writes the whole target repository to backupLoc through exportToSdk. Returns true unless the
	 * export throws.
	 */
	private boolean createBackupRep(String backupLoc, FileRepository frep) throws RepositoryException {

		boolean ret = true;
		if (!ArgUtil.isEmptyStr(backupLoc)) {
			debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug6")).toString());
			debug(LStr.make("msgMdlImpDbug8", backupLoc).toString());
			if (frep != null)
				frep.exportToSdk(new File(backupLoc), null);
			debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug6")).toString());
		}
		return ret;
	}

	/**
	 * Creates a unique temporary name, turns it into a folder, extracts the zip into it and opens
	 * it as a FileRepository. Any I/O failure is wrapped in a CoreRuntimeException.
	 */
	private FileRepository createTempRep(String impFile) throws CoreRuntimeException {
		debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug9")).toString());
		FileRepository frep = null;
		File repRoot = null;
		try {
			repRoot = File.createTempFile("aif", "" + System.currentTimeMillis());
			if (repRoot != null) {
				// createTempFile only reserves a unique name as a file. That file is deleted so a
				// folder of the same name can be made.
				repRoot.delete(); // deleting temp file, as temp folder is to be created
			}
			debug(LStr.make("msgMdlImpDbug10", repRoot.getAbsolutePath()).toString());
			repRoot.mkdir();
			// deleteOnExit removes a folder only if it is empty at exit, so cleanResources deletes
			// the contents explicitly.
			repRoot.deleteOnExit();
		} catch (IOException e1) {
			throw new CoreRuntimeException(LStr.make("msgMdlImpDbug11", impFile), e1);
		}

		if (repRoot != null) {
			if (!repRoot.exists())
				repRoot.mkdir();

			debug(LStr.make("msgMdlImpDbug12", impFile, repRoot.getAbsolutePath()).toString());
			repRoot.deleteOnExit();
			try {
				extractFiles(impFile, repRoot);
			} catch (Exception e) {
				throw new CoreRuntimeException(LStr.make("msgMdlImpDbug13", impFile), e);
			}
			frep = new FileRepository(repRoot.getAbsolutePath(), mGenMdlProvider);

			debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug9")).toString());
			return frep;
		}
		throw new CoreRuntimeException(LStr.make("msgMdlImpDbug11", impFile));
	}

	/**
	 * Streams each file entry into extractTo under its relative name, in 2048-byte chunks,
	 * creating parent folders as needed. Directory entries are skipped, because folders are
	 * created from the file paths.
	 */
	private void extractFiles(String zipFile, File extractTo) throws Exception {
		BufferedOutputStream dest = null;
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;
		// The trailing separator stops a sibling folder such as "/tmp/aif12" from passing the
		// prefix check meant for "/tmp/aif1".
		String rootPath = extractTo.getCanonicalPath() + File.separator;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.isDirectory())
				continue;

			int count;
			byte[] data = new byte[2048];
			File fout = new File(extractTo.getAbsolutePath() + File.separator + entry.getName());
			// reject entries that would be written outside the extraction folder
			if (!fout.getCanonicalPath().startsWith(rootPath)) {
				zis.close();
				throw new IOException("Invalid zip entry: " + entry.getName());
			}
			if (fout != null) {
				File pout = fout.getParentFile();
				if (pout != null) {
					try {
						pout.mkdirs();
					} catch (Throwable t) {
						// no action required
					}
				}
			}
			// Opens the same path that fout was checked against. Each entry's stream is flushed
			// and closed before the next entry is read.
			FileOutputStream fos = new FileOutputStream(extractTo.getAbsolutePath() + File.separator + entry.getName());
			dest = new BufferedOutputStream(fos, 2048);
			while ((count = zis.read(data, 0, 2048)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
		}
		zis.close();
		// Removes folders left without any content.
		deleteEmptyFolders(extractTo);
	}

	/**
	 * Walks every folder below f depth-first, checking each folder before its children. The root
	 * itself is not checked.
	 */
	private void createDefaultMetadata(File f) {
		if (f == null || !f.isDirectory())
			return;

		File[] subFld = f.listFiles();
		for (File sf : subFld) {
			if (sf.isDirectory()) {
				checkAndCreateDefault(sf);
				createDefaultMetadata(sf);
			}
		}
	}

	/**
	 * Decides whether a folder needs a default interface (it holds operations but no .intf file)
	 * or a default package (it holds types but no .pckg file). The scan stops at the first .intf
	 * or .pckg file, so flags for names listed after it stay false.
	 */
	private void checkAndCreateDefault(File folder) {
		if (mSrcRep == null || folder == null || !folder.isDirectory())
			return;

		String[] files = folder.list();
		boolean intfFound = false;
		boolean pckgFound = false;
		boolean operFound = false;
		boolean typeFound = false;

		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".intf")) {
				intfFound = true;
				break;
			} else if (files[i].endsWith(".pckg")) {
				pckgFound = true;
				break;
			} else if (files[i].endsWith(".oper")) {
				operFound = true;
			} else if (files[i].endsWith(".type") || files[i].endsWith(".excp") || files[i].endsWith(".enum")) {
				typeFound = true;
			}
		}
		// An empty folder is treated as holding types, so it gets a default package.
		if (files.length == 0) {
			typeFound = true;
			pckgFound = false;
		}
		// For root "/tmp/aif1" and folder "/tmp/aif1/com/acme" the id is "com.acme".
		String id = getIdFromPath(mSrcRep.getRoot().getAbsolutePath(), folder.getAbsolutePath());
		boolean isNew = false;
		// An interface that already exists in the target is copied into the source, so the merge
		// keeps it. Only a newly constructed interface is recorded as only-in-source.
		if (operFound && !intfFound) { // Create default interface
			Interface intf = null;
			isNew = false;
			try {
				if (mTargetRep != null) {
					try {
						intf = mTargetRep.loadInterface(id);
					} catch (Exception e) {
						intf = null;
					}
				}
				if (intf == null) {
					intf = new Interface(id);
					isNew = true;
				}
				mSrcRep.save(intf);
				if (isNew)
					mOnlyInSrcList.add(mSrcRep.getBaseInterfaceFile(intf.getId()));
			} catch (RepositoryException e) {
				e.printStackTrace();
			}
		}
		if (typeFound && !pckgFound) { // Create default package
			com.mellano.aif.datamodel.Package pckg = null;
			isNew = false;
			try {
				if (mTargetRep != null) {
					try {
						// A load failure counts as not found, so a fresh package is built instead.
						pckg = mTargetRep.loadPackage(id);
					} catch (Exception e) {
						pckg = null;
					}
				}
				if (pckg == null) {
					pckg = new com.mellano.aif.datamodel.Package(id, mSrcRep);
					isNew = true;
				}
				mSrcRep.save(pckg);
				if (isNew)
					mOnlyInSrcList.add(mSrcRep.getBasePckgFile((pckg.getId())));
			} catch (RepositoryException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a path under repRoot into a dotted id, stripping the file extension. For .intf, .icst,
	 * .pckg and .pcst files the containing folder gives the id. "/r/com/Svc/Svc.intf" gives
	 * "com.Svc", and "/r/com/Svc/op.oper" gives "com.Svc.op". fldPath must start with repRoot, and
	 * an empty argument returns fldPath unchanged.
	 */
	private String getIdFromPath(String repRoot, String fldPath) {
		String ret = fldPath;
		if (!ArgUtil.isEmptyStr(repRoot) && !ArgUtil.isEmptyStr(fldPath)) {
			int x = ret.lastIndexOf('.');
			String ext = null;
			// Accepts only a dot in the last path segment, so a dotted folder name is not taken as
			// an extension.
			if (x > 0 && x > ret.lastIndexOf(File.separatorChar)) {
				ext = ret.substring(x + 1);
				ret = ret.substring(0, x);
			}
			if ("intf".equals(ext) || "icst".equals(ext) || "pckg".equals(ext)
					|| "pcst".equals(ext)) { // id is taken from the containing folder
				File f = new File(fldPath);
				ret = f.getParentFile().getAbsolutePath();
			}
			ret = ret.substring(repRoot.length());
			ret = ret.replace(File.separatorChar, '.');
			if (ret.startsWith(".")) {
				ret = ret.substring(1);
			}
		}
		return ret;
	}

	/**
	 * Checks only the matching target files, since these are the ones the merge overwrites.
	 * Non-writable paths are sorted into the report and make the result false.
	 */
	private boolean isTargetRepWriteable() {

		debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug16")).toString());
		boolean ret = true;
		if (mTargetRep != null) {
			ArrayList<String> rptList = new ArrayList<String>(); // NON_WRITABLE_FILES
			if (mMatchingList != null) {
				File f = null;
				for (int i = 0; i < mMatchingList.size(); i++) {
					f = mMatchingList.get(i);
					if (f != null && !f.canWrite())
						rptList.add(f.getAbsolutePath());
				}
			}
			if (rptList.size() > 0) {
				Collections.sort(rptList);
				ret = false;
				groupHeader(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug14")).toString());
				report(LStr.make("msgMdlImpDbug15").toString());
				for (int i = 0; i < rptList.size(); i++) {
					report(rptList.get(i));
				}
				groupHeader(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug14")).toString());
			}
		}
		debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug16")).toString());
		return ret;
	}

	/**
	 * Compares files by id, not by path, using a nested scan over both lists. Different files can
	 * share an id, such as Svc.intf and Svc.icst in folder Svc, so either of them matches the
	 * other. Target .aprj and .dmap files are skipped, which keeps them out of both the deletion
	 * list and the matching list.
	 */
	private void createFilesList() {
		debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug17")).toString());
		ArrayList<File> srcFiles = getAsList(mSrcRep.getRoot());
		ArrayList<File> tgtFiles = getAsList(mTargetRep.getRoot());

		if (mMatchingList == null) {
			mMatchingList = new ArrayList<File>();
		}

		if (mOnlyInTgtList == null) {
			mOnlyInTgtList = new ArrayList<File>();
		}
		String tgtRoot = mTargetRep.getRoot().getAbsolutePath();
		String srcRoot = mSrcRep.getRoot().getAbsolutePath();
		for (int i = 0; i < tgtFiles.size(); i++) {
			File f = tgtFiles.get(i);
			if (f.getAbsolutePath().endsWith("aprj") || f.getAbsolutePath().endsWith("dmap"))
				continue; // Exclude
			String tgtId = getIdFromPath(tgtRoot, f.getAbsolutePath());
			if (!isFileExistsInList(tgtId, srcFiles, srcRoot)) {
				mOnlyInTgtList.add(tgtFiles.get(i));
			} else {
				File tgtFile = tgtFiles.get(i);
				mMatchingList.add(tgtFile);
				mMatchingMap.put(tgtId, tgtFile);
			}
		}
		Collections.sort(mOnlyInTgtList);
		
		if (mOnlyInSrcList == null) {
			mOnlyInSrcList = new ArrayList<File>();
		}
		for (int i = 0; i < srcFiles.size(); i++) {
			String srcId = getIdFromPath(srcRoot, srcFiles.get(i).getAbsolutePath());
			if (!isFileExistsInList(srcId, tgtFiles, tgtRoot)) {
				mOnlyInSrcList.add(srcFiles.get(i));
			}
		}
		Collections.sort(mOnlyInSrcList);

		debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug17")).toString());
	}

	/**
	 * Collects every recognised model file below root, skipping folders whose names start with a
	 * dot.
	 */
	private ArrayList<File> getAsList(File root) {
		ArrayList<File> ret = new ArrayList<File>();

		if (root != null) {
			File[] files = root.listFiles();
			for (File f : files) {
				String fname = f.getName();
				if (f.isDirectory()) {
					if (fname.startsWith(".")) // skip hidden folders
						continue;
					ret.addAll(getAsList(f));
				} else if (isValidFile(fname)) {
					ret.add(f);
				}
			}
		}
		return ret;
	}

	/**
	 * A name counts as a model file if it ends with any extension returned by
	 * FileRepository.getFileExtensions.
	 */
	private boolean isValidFile(String fname) {
		boolean ret = false;
		String[] extns = FileRepository.getFileExtensions();
		for (int i = 0; i < extns.length; i++) {
			if (fname.endsWith(extns[i])) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Computes the id of each file in list on every call and stops at the first equal id.
	 */
	private boolean isFileExistsInList(String id, ArrayList<File> list, String repRoot) {
		boolean ret = false;

		for (int i = 0; i < list.size(); i++) {
			String srcId = getIdFromPath(repRoot, list.get(i).getAbsolutePath());
			if (id.equals(srcId)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Writes the planned changes to the report: the backup location, deletions (only with -d),
	 * additions, and overwritten files. Source paths are shown relative to the source root, while
	 * target paths are absolute.
	 */
	private void printListToReport(boolean delExisting, String backupFile) {

		if (!ArgUtil.isEmptyStr(backupFile)) {
			report(LStr.make("msgMdlImpDbug24", backupFile).toString());
		}

		if (delExisting && mOnlyInTgtList != null && mOnlyInTgtList.size() > 0) {
			groupHeader(LStr.make("msgMdlImpDbug18").toString());
			for (int i = 0; i < mOnlyInTgtList.size(); i++) {
				report(mOnlyInTgtList.get(i).getAbsolutePath());
			}
			groupHeader("***********************************************************");
		}

		if (mOnlyInSrcList != null && mOnlyInSrcList.size() > 0) {
			String srcRoot = mSrcRep.getRoot().getAbsolutePath();
			List<File> onlyInSrcAdd = new ArrayList<>();
			List<File> onlyInSrcSuppress = new ArrayList<>();
			for (File file : mOnlyInSrcList) {
				String name = file.getAbsolutePath();
				// With -e, only an operation file whose parent id matches an existing target
				// interface is listed as added. For "com.Svc.op" the parent id is "com.Svc". Every
				// other source-only file goes under the suppressed heading.
				if (mExistingOnly) {
					boolean add = false;
					if (name.endsWith(".oper") || name.endsWith(".ocst")) {
						String operId = getIdFromPath(srcRoot, name);
						int x = operId.lastIndexOf('.');
						String intfId = operId.substring(0, x);
						File intfFile = mMatchingMap.get(intfId);
						if (intfFile != null)
							add = true;
					}
					if (add)
						onlyInSrcAdd.add(file);
					else
						onlyInSrcSuppress.add(file);
				} else {
					onlyInSrcAdd.add(file);
				}
			}

			if (onlyInSrcAdd.size() > 0) {
				groupHeader(LStr.make("msgMdlImpDbug19").toString());
				for (File f : onlyInSrcAdd) {
					report(f.getAbsolutePath().substring(srcRoot.length()));
				}
			}

			if (onlyInSrcSuppress.size() > 0) {
				groupHeader(LStr.make("msgMdlImpDbug28").toString());
				for (File f : onlyInSrcSuppress) {
					report(f.getAbsolutePath().substring(srcRoot.length()));
				}
			}
			groupHeader("*******************************************************");
		}

		if (mMatchingList != null && mMatchingList.size() > 0) {
			groupHeader(LStr.make("msgMdlImpDbug20").toString());
			for (int i = 0; i < mMatchingList.size(); i++) {
				report(mMatchingList.get(i).getAbsolutePath());
			}
			groupHeader("**********************************************************");
		}
	}

	/**
	 * Without -e, saves every source package and all of its data, enum and exception types into
	 * the target. With -e, each package and each type is saved only if its id matches an existing
	 * target file. Returns true whenever both repositories are set.
	 */
	private boolean mergeADT() throws RepositoryException {
		debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug21")).toString());
		boolean ret = false;
		if (mSrcRep != null && mTargetRep != null) {

			com.mellano.aif.datamodel.Package[] srcPkgs = mSrcRep.loadAllPckgs();
			for (int i = 0; i < srcPkgs.length; i++) {
				if (mExistingOnly) {
					String srcPkgId = srcPkgs[i].getId();
					if (mMatchingMap.get(srcPkgId) != null) {
						mTargetRep.save(srcPkgs[i]);
					}

					DataType[] srcDts = srcPkgs[i].getDataTypes();
					for (DataType srcDt : srcDts) {
						String srcId = srcDt.getId();
						if (mMatchingMap.get(srcId) != null) {
							mTargetRep.save(srcDt);
						}
					}
					
					EnumType[] srcEnums =srcPkgs[i].getEnumTypes();
					for (EnumType srcEnum : srcEnums) {
						String srcId = srcEnum.getId();
						if (mMatchingMap.get(srcId) != null) {
							mTargetRep.save(srcEnum);
						}
					}
					
					ExceptionType[] srcExps = srcPkgs[i].getExceptionTypes();
					for (ExceptionType srcExp : srcExps) {
						String srcId = srcExp.getId();
						if (mMatchingMap.get(srcId) != null) {
							mTargetRep.save(srcExp);
						}
					}
				} else {
					mTargetRep.save(srcPkgs[i]);
					mTargetRep.save(srcPkgs[i].getDataTypes());
					mTargetRep.save(srcPkgs[i].getEnumTypes());
					mTargetRep.save(srcPkgs[i].getExceptionTypes());
				}
			}
			ret = true;
		}
		debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug21")).toString());
		return ret;
	}

	/**
	 * Under -e only interfaces that match existing target ids are processed. Each is loaded from
	 * the target, or created when -e is off, merged from the source and saved. Each of its
	 * declared operations is then loaded or created, bound to the target, merged and saved. Under
	 * -e an operation missing from the target is still created when its interface exists, which
	 * matches what printListToReport announces.
	 */
	private boolean mergeAIF() throws Exception {
		debug(LStr.make("msgDebugStart", LStr.make("msgMdlImpDbug22")).toString());
		boolean ret = false;

		if (mSrcRep != null && mTargetRep != null) {
			Interface[] intfs = mSrcRep.loadAllInterfaces();
			Interface tgtIntf = null;
			Operation tgtOp;
			ArrayList<Operation> newOperList = new ArrayList<>();
			for (int i = 0; i < intfs.length; i++) {
				String intfId = intfs[i].getId();
				if (!mExistingOnly || mMatchingMap.get(intfId) != null) {
					try {
						// A load failure is treated as if the interface does not exist yet.
						tgtIntf = mTargetRep.loadInterface(intfId);
					} catch (Exception e) {
						tgtIntf = null;
					}

					if (tgtIntf == null && !mExistingOnly) {
						tgtIntf = new Interface(intfId);
					}

					if (tgtIntf != null) {
						mTargetRep.merge(intfs[i], tgtIntf);
						mTargetRep.save(tgtIntf);
						Operation[] ops = intfs[i].getDeclaredOperations();
						for (int j = 0; j < ops.length; j++) {
							tgtOp = null;
							try {
								tgtOp = mTargetRep.loadOperation(ops[j].getId());
							} catch (Exception e) {
								tgtOp = null;
							}

							if (tgtOp == null) {
								tgtOp = new Operation(ops[j].getId());
								// Only operations new to the target are collected, so provider
								// profiles are applied to them alone.
								newOperList.add(tgtOp);
							}
							// Binds the operation to the target interface and repository before
							// merging and saving, so it is stored under the target.
							tgtOp.setInterface(tgtIntf);
							tgtOp.setRepository(mTargetRep);
							mTargetRep.merge(ops[j], tgtOp);
							mTargetRep.save(tgtOp);
						}
					}
				}
			}
			ret = true;

			applyProviderProfiles(newOperList.toArray(Operation.EMPTY_ARRAY));
		}
		debug(LStr.make("msgDebugEnd", LStr.make("msgMdlImpDbug22")).toString());
		return ret;
	}

	/**
	 * For each new operation, adds the provider's default artifacts when its interface is not
	 * abstract, and syncs its provider profile. The operation and its interface are then saved
	 * again, so an interface with several new operations is saved once for each.
	 */
	private void applyProviderProfiles(Operation[] opers) throws Exception {
		if (opers != null && opers.length > 0) {
			Interface intf;
			for (int k = 0; k < opers.length; k++) {
				intf = opers[k].getInterface();
				if (!intf.isAbstract()) {
					mGenMdlProvider.addDefaultArtifacts(opers[k]);
				}
				SyncHelper.syncProviderProfile(opers[k].getInterface(), mConfigAdapter, opers[k], true,
						mGenMdlProvider);
				mTargetRep.save(opers[k]);
				mTargetRep.save(intf);
			}
		}
	}

	/**
	 * Sets the generation model provider
	 * 
	 * @param mdlProvider
	 */
	public void setGenerationModelProvider(GenerationModelProvider mdlProvider) {
		mGenMdlProvider = mdlProvider;
	}

	/**
	 * Sets the configuration adapter
	 * 
	 * @param configAdapter
	 */
	public void setConfigurationAdapter(ConfigurationAdapter configAdapter) {
		mConfigAdapter = configAdapter;
	}

	/**
	 * Cleans up the resources created for processing using private methods.
	 */
	public void cleanResources() {
		if (mSrcRep != null) {
			debug(LStr.make("msgMdlImpDbug23").toString());
			deleteFiles(mSrcRep.getRoot());
		}
		mSrcRep = null;
		mTargetRep = null;

		if (mMatchingList != null)
			mMatchingList.clear();

		if (mOnlyInTgtList != null)
			mOnlyInTgtList.clear();

		if (mOnlyInSrcList != null)
			mOnlyInSrcList.clear();
	}

	/**
	 * Deletes children before their parent, because File.delete removes only empty folders.
	 */
	private void deleteFiles(File f) {
		if (f != null && f.exists()) {
			if (f.isDirectory()) {
				File[] subFiles = f.listFiles();
				for (File fi : subFiles) {
					deleteFiles(fi);
				}
			}
			f.delete();
		}
	}

	/**
	 * Climbs every ancestor, deleting each one whose listing is empty at that moment. A non-empty
	 * folder still contains its child, so no folder above it is deleted.
	 */
	private void deleteEmptyParent(File f) {
		File par = f.getParentFile();
		if (par != null && par.isDirectory()) {
			String[] lst = par.list();
			if (lst != null && lst.length == 0) {
				par.delete();
			}
			deleteEmptyParent(par);
		}
	}

	/**
	 * An empty folder deletes itself. Otherwise each subfolder is pruned first and then deleted if
	 * it has become empty. With a/b where b is empty, b is removed, then a.
	 */
	private void deleteEmptyFolders(File folder) {
		if (folder != null && folder.exists()) {
			File[] subFld = folder.listFiles();
			if (folder.isDirectory() && subFld.length == 0) {
				folder.delete();
			} else {
				for (File f : subFld) {
					if (f.isDirectory()) {
						deleteEmptyFolders(f);
						if (f != null && f.exists()) {
							if (f.list().length == 0) {
								f.delete();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A null repository, or one with no recognised model files outside hidden folders, counts as
	 * empty, which makes validation fail.
	 */
	private boolean isRepositoryEmpty(FileRepository frep) {
		boolean ret = true;
		if (frep != null) {
			ArrayList<File> srcFiles = getAsList(frep.getRoot());
			if (srcFiles != null && srcFiles.size() > 0)
				ret = false;
		}
		return ret;
	}
}
