package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.repository.customization.SdkFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;

/**
 * ArtifactJarGenerator - provides generation of provider and consumer jars containing the
 * artifacts needed to support versioning.
 */
public class ArtifactJarGenerator {
    /**
     * Used as the customization path when -custPath is absent or empty, so main always passes a
     * non-null array to the constructor.
     */
    public static final SdkFile[] EMPTY_SDK_FILE_ARRAY = new SdkFile[0];

    /**
     * Option flags for main. They are matched case-insensitively, and a flag that takes a value
     * consumes the next argument.
     */
    public static final String REPOSITORY = "-rep";

    public static final String CLASS_DIR = "-classDir";

    public static final String PROVIDER_JAR = "-providerJar";

    public static final String CONSUMER_JAR = "-consumerJar";

    public static final String PREVIOUS_PROVIDER_JAR = "-previousProviderJar";

    public static final String PREVIOUS_CONSUMER_JAR = "-previousConsumerJar";

    public static final String INCLUDE_DATAMAPS = "-includeDataMaps";
    
    public static final String AIF_WS_CONSUMER = "-aifWsConsumer";
    
    public static final String CUST_LEVEL = "-custLevel";

    public static final String CUST_PATH = "-custPath";
    
    public static final String HELP = "-help";
    
    public static final String BASELINE_VERSION = "-baselineVersion";
    
    public static final String VERBOSE = "-verbose";

    private static final Logger LOGGER = Logger.getLogger(ArtifactJarGenerator.class.getName());

    private String fileRepositoryDir = null;

    private String classDir = null;

    private String providerJar = null;

    private String consumerJar = null;

    private String previousProviderJar = null;

    private String previousConsumerJar = null;

    private boolean includeDatamaps = false;
    
    private boolean aifWsConsumer = false;

    private String baselineVersion;
    
    private boolean verbose = false;
    
    private int custLevel;

    private SdkFile[] sdks;

    private File classDirFile;

    private File providerJarFile;

    private File consumerJarFile;

    private File previousProviderJarFile;

    private File previouscConsumerJarFile;

    private VersioningHelper versoiningHelper;

    private FileRepository fileRepository;

    /**
     * Constructor taking the command line options; paths are verified in {@link #go()}.
     */
    public ArtifactJarGenerator(String fileRepositoryDir, String classDir, String providerJar, String consumerJar,
            String previousProviderJar, String previousConsumerJar, boolean includeDatamaps, boolean aifWsConsumer,
            int custLevel, SdkFile[] sdks, String baselineVersion, boolean verbose) {
        // Only the raw option strings are stored here; the File fields stay null until go()
        // verifies the paths and resolves them.
        this.fileRepositoryDir = fileRepositoryDir;
        this.classDir = classDir;
        this.providerJar = providerJar;
        this.consumerJar = consumerJar;
        this.previousProviderJar = previousProviderJar;
        this.previousConsumerJar = previousConsumerJar;
        this.includeDatamaps = includeDatamaps;
        this.aifWsConsumer = aifWsConsumer;
        this.custLevel = custLevel;
        this.sdks = sdks;
        this.baselineVersion = baselineVersion;
        this.verbose = verbose;
    }
    
    /**
     * Constructor taking an existing repository and already resolved files, for use with {@link #generate()}.
     */
    public ArtifactJarGenerator(FileRepository fileRepository, File classDirFile, File providerJarFile,
            File consumerJarFile, File previousProviderJarFile, File previouscConsumerJarFile, boolean includeDatamaps, boolean aifWsConsumer,
            String baselineVersion) {
        // custLevel, sdks and verbose keep their field defaults (0, null, false). The repository
        // must already be set up, because generate() uses it as given.
        this.fileRepository = fileRepository;
        this.classDirFile = classDirFile;
        this.providerJarFile = providerJarFile;
        this.consumerJarFile = consumerJarFile;
        this.previousProviderJarFile = previousProviderJarFile;
        this.previouscConsumerJarFile = previouscConsumerJarFile;
        this.includeDatamaps = includeDatamaps;
        this.baselineVersion = baselineVersion;
        this.aifWsConsumer = aifWsConsumer;
    }

    /**
     * Exits with status 1 on an unknown option, an unusable custPath element or any exception.
     * Returns normally after -help or after a successful run.
     */
    public static void main(String[] args) {
        try {

            String fileRepositoryDir = null;
            String classDir = null;
            String providerJar = null;
            String consumerJar = null;
            String previousProviderJar = null;
            String previousConsumerJar = null;
            boolean includeDatamaps = false;
            boolean aifWsConsumer = false;
            // Used when -custLevel is not given.
            int custLevel = Integer.MAX_VALUE;
            // Split on File.pathSeparator, so on Unix "a.jar:b.jar" gives two elements.
            String[] custPath = null;
            String baselineVersion = null;
            boolean verbose = false;

            // check each of the command params and
            // initialize variables based on them
            for (int i = 0; i < args.length; i++)
                if (args[i].equalsIgnoreCase(HELP)) {
                    // if we have a -help flag then print out the
                    // valid flags and return, we are done.
                    // i.e. -help trumps any later parms passed in
                    System.out.println(getUsage());
                    return;
                }
                else if (args[i].equalsIgnoreCase(REPOSITORY))
                    fileRepositoryDir = args[++i];
                else if (args[i].equalsIgnoreCase(CLASS_DIR))
                    classDir = args[++i]; 
                else if (args[i].equalsIgnoreCase(PROVIDER_JAR))
                    providerJar = args[++i];
                else if (args[i].equalsIgnoreCase(CONSUMER_JAR))
                    consumerJar = args[++i];
                else if (args[i].equalsIgnoreCase(PREVIOUS_PROVIDER_JAR))
                    previousProviderJar = args[++i];
                else if (args[i].equalsIgnoreCase(PREVIOUS_CONSUMER_JAR))
                    previousConsumerJar = args[++i];
                else if (args[i].equalsIgnoreCase(INCLUDE_DATAMAPS))
                    includeDatamaps = true;
                else if (args[i].equalsIgnoreCase(AIF_WS_CONSUMER))
                    aifWsConsumer = true;
                else if (args[i].equalsIgnoreCase(CUST_LEVEL))
                    custLevel = Integer.valueOf(args[++i]);
                else if (args[i].equalsIgnoreCase(CUST_PATH))
                    custPath = args[++i].split(File.pathSeparator);
                else if (args[i].equalsIgnoreCase(BASELINE_VERSION))
                    baselineVersion = args[++i];
                else if (args[i].equalsIgnoreCase(VERBOSE))
                    verbose = true;
                else {
                    // we should only get here if the current parm i was invalid
                    LOGGER.log(LogLevel.SEVERE, LStr.make("msgInvalidArg", args[i]).toString());
                    LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
                    System.exit(1);
                }

            // process the custPath argument
            SdkFile[] sdks;
            if (custPath != null && custPath.length > 0) {
                sdks = new SdkFile[custPath.length];
                for (int i = 0; i < custPath.length; i++)
                    if (custPath[i] != null && custPath[i].length() > 0) {
                        // The canonical form resolves relative parts and "..". Each non-empty
                        // element must be an existing, readable regular file, or the run stops
                        // with status 1.
                        File f = new File(custPath[i]).getCanonicalFile();
                        if (!f.exists() || !f.isFile() || !f.canRead()) {
                            LOGGER.log(LogLevel.SEVERE, LStr.make("msgInvalidCustPathElement", custPath[i])
                                    .toString());
                            System.exit(1);
                        }
                        sdks[i] = new SdkFile(f);
                    }
            }
            else
                sdks = EMPTY_SDK_FILE_ARRAY;

            ArtifactJarGenerator gen = new ArtifactJarGenerator(fileRepositoryDir, classDir, providerJar, consumerJar, previousProviderJar,
                    previousConsumerJar, includeDatamaps, aifWsConsumer, custLevel, sdks, baselineVersion, verbose);
            
            gen.go();
        }
        catch (Exception e) {
            // This also reports a missing value after a value-taking flag given last
            // (ArrayIndexOutOfBoundsException) and a non-numeric -custLevel.
            LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
            LOGGER.log(LogLevel.SEVERE, LStr.make("msgCodeGenFailed").toString());
            System.exit(1);
        }
    }

    /**
     * Validates the options, sets up the file repository and generates the jars.
     *
     * @throws Exception
     */
    public void go() throws Exception {
    	// The console handler is installed first because println only writes through LOGGER at
    	// INFO.
    	initConsoleLogger(ArtifactJarGenerator.class.getName());
        // if we are in verbose mode then print out the options
        if (verbose) {
            String[] custPathString = null;
            if (sdks != null) {
                custPathString = new String[sdks.length];
                for (int i = 0; i < custPathString.length; i++)
                    custPathString[i] = sdks[i].getCanonicalPath();
            }
            println(LStr.make("msgAtrifactJarGenOptions", new Object[] { fileRepositoryDir, classDir, providerJar,
                    consumerJar, previousProviderJar, previousConsumerJar,
                    Boolean.valueOf(includeDatamaps), Boolean.valueOf(aifWsConsumer), Integer.valueOf(custLevel), Arrays
                            .asList(custPathString), baselineVersion }).toString());
        }

        // if both providerJar and consumerJar are null then nothing to do
        if (providerJar == null && consumerJar == null) {
            // This returns before any path is checked, so the other options are not validated when
            // no output jar is requested.
            println(LStr.make("msgAtrifactJarGenNothingTodo").toString());
            return;
        }

        // A previous jar, -includeDataMaps or -aifWsConsumer only affects the generation of its
        // matching current jar, so each is rejected without that jar.
        if (previousProviderJar != null && providerJar == null)
            throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenPreviousProviderNoCurrent").toString());
        if (previousConsumerJar != null && consumerJar == null)
            throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenPreviousConsumerNoCurrent").toString());
        if (includeDatamaps && providerJar == null)
            throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenIncludeDatamapsNoProvider").toString());
        if (aifWsConsumer && consumerJar == null)
            throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenAifWsConsumerNoConsumer").toString());

        // use '.' if no classDir was given; the classDir must be an existing dir
        if (classDir == null || classDir.isEmpty())
            classDir = ".";
        // The class dir must exist and be a directory. Because write is false, it must also be
        // readable.
        classDirFile = getVerifiedFile(classDir, true, true, false);
        // provider and consumer jars are optional; if specified and already existing
        // they must be writable, otherwise their parent dir must be writable.
        providerJarFile = getVerifiedFile(providerJar, false, false, true);
        // exists is false so the jar can be new. In that case its parent dir must already exist
        // and be writable.
        consumerJarFile = getVerifiedFile(consumerJar, false, false, true);

        // these files are optional. if specified they must exist and be readable.
        previousProviderJarFile = getVerifiedFile(previousProviderJar, false, true, false);
        // exists is true, so a previous jar must be an existing file, not a directory.
        previouscConsumerJarFile = getVerifiedFile(previousConsumerJar, false, true, false);

        // get the configuration
      	GenerationConfiguration config = new GenerationConfiguration() {};
    	// create generation model provider
    	GenerationModelProvider modelProvider = GenerationModelProviderFactory.getInstance().createGenerationModelProvider(config);
    	// now we can instantiate the FileRepository using the modelProvider
    	fileRepository =  new FileRepository(fileRepositoryDir, modelProvider);
        // Set before generate(), which hands this repository to a new VersioningHelper.
        fileRepository.setCustomizationLevel(custLevel);
        fileRepository.setCustomizationPath(sdks);
        
        // do the generation
        generate();
    }

    /**
     * Generates the provider and/or consumer jar, whichever file is set.
     *
     * @throws Exception
     */
    public void generate() throws Exception {

        // A new helper is built on each call. The baseline version is only applied when it is
        // non-empty.
        versoiningHelper = new VersioningHelper(fileRepository);
        if (baselineVersion != null && !baselineVersion.isEmpty())
            versoiningHelper.setBaselineVersion(baselineVersion);

        // A null File means the jar was not requested. The two jars are produced independently of
        // each other.
        if (providerJarFile != null) {
            generateProviderJar();
            println(LStr.make("msgAtrifactJarGenProviderJarFileCreated", providerJarFile.getAbsoluteFile()).toString());
        }

        if (consumerJarFile != null) {
            generateConsumerJar();
            println(LStr.make("msgAtrifactJarGenConsumerJarFileCreated", consumerJarFile.getAbsoluteFile()).toString());
        }

    }

    /**
     * Generate Provider Jar
     * @throws Exception
     */
    private void generateProviderJar() throws Exception {
        // With no artifacts, nothing is written, not even an empty jar, and an existing file at
        // that path is left untouched.
        Set<File> files = versoiningHelper.getProviderArtifacts(classDirFile, includeDatamaps);
        if (files.isEmpty()) {
            println(LStr.make("msgAtrifactJarNoProviderFiles").toString());
            return;
        }
        writeJar(providerJarFile, files, classDirFile, previousProviderJarFile, verbose);
    }

    /**
     * Generate Consumer Jar
     * @throws Exception
     */
    private void generateConsumerJar() throws Exception {
        Set<File> files = versoiningHelper.getConsumerArtifacts(classDirFile, aifWsConsumer);
        if (files.isEmpty()) {
            println(LStr.make("msgAtrifactJarNoConsumerFiles").toString());
            return;
        }
        writeJar(consumerJarFile, files, classDirFile, previouscConsumerJarFile, verbose);
    }

    /**
     * Writes the given files into the jar, then copies the entries of the previous jar
     * that were not just written.
     *
     * @param jarFile the jar to create
     * @param files the files to add
     * @param baseDir the dir the entry names are relative to
     * @param previousJarFile optional jar to merge in
     * @param verbose whether to log each step
     * @throws Exception
     */
    private static void writeJar(File jarFile, Set<File> files, File baseDir, File previousJarFile, boolean verbose) throws Exception {

        // New files are written first, then the entries of the previous jar that were not just
        // written, so current files take precedence over stale ones. Writing the same name twice
        // would make putNextEntry throw a ZipException.
        if (verbose)
            println(LStr.make("msgAtrifactJarGenStartJarFile", jarFile.getAbsoluteFile()).toString());
        JarOutputStream out = null;
        try {
            // FileOutputStream truncates an existing jar at this path.
            out = new JarOutputStream(new FileOutputStream(jarFile));
            // One buffer is shared by both copy loops.
            byte[] buffer = new byte[8192];

            // add the specified files to the jar
            for (File file : files) {
                // the entry name is the path of the file relative to baseDir
                if (verbose)
                    println(LStr.make("msgAtrifactJarGenAddJarEntry", file.getAbsoluteFile()).toString());
                // Entry names are relative to baseDir and use '/', e.g. "a/b/C.class".
                JarEntry entry = new JarEntry(getRelativePath(baseDir, file));
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                int read;
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    while ((read = in.read(buffer)) >= 0)
                        out.write(buffer, 0, read);
                }
                finally {
                    // Each input is closed even if writing fails. The jar stream stays open for
                    // the next entry.
                    close(in);
                }
                out.closeEntry();
            }

            // if previousJarFile is not null then merge previous entries into this file
            // but don't copy entries that have just been added.
            if (previousJarFile != null) {
                if (verbose)
                    println(LStr.make("msgAtrifactJarGenStartJarFileMerge", previousJarFile.getAbsoluteFile()).toString());
                JarInputStream in = null;
                try {
                    in = new JarInputStream(new FileInputStream(previousJarFile));
                    JarEntry entry;
                    // JarInputStream reads the manifest itself and does not return it as an entry.
                    // This output stream writes no manifest either.
                    while ((entry = in.getNextJarEntry()) != null) {
                        // Directory entries are not carried over, so the merged part holds file
                        // entries only.
                        if (entry.isDirectory())
                            continue;
                        String name = entry.getName();
                        // File.equals compares path strings, not canonical paths. An entry only
                        // counts as already written when the set holds the file spelled exactly as
                        // new File(baseDir, name).
                        File resolvedFile = new File(baseDir, name);
                        if (!files.contains(resolvedFile)) {
                            // add the file
                            if (verbose)
                                println(LStr.make("msgAtrifactJarGenAddJarEntry", name).toString());
                            JarEntry entryCopy = new JarEntry(name);
                            entryCopy.setTime(entry.getTime());
                            out.putNextEntry(entryCopy);
                            int read;
                            // read() on a JarInputStream returns -1 at the end of the current
                            // entry, not at the end of the jar.
                            while ((read = in.read(buffer)) >= 0)
                                out.write(buffer, 0, read);
                            out.closeEntry();
                        }
                        else {
                            // skip this file
                            if (verbose)
                                if (verbose)
                                    println(LStr.make("msgAtrifactJarGenSkipFile", name).toString());
                        }
                    }
                }
                finally {
                    close(in);
                }
            }
        }
        finally {
            // Closing the jar stream writes the central directory; without it the jar cannot be
            // read.
            close(out);
        }
    }

    /**
     * Accepts null so the finally blocks work when opening the stream failed. IOException from
     * close() propagates.
     */
    private static void close(Closeable c) throws IOException {
        if (c != null)
            c.close();
    }

    /**
     * Takes a file location e.g. [baseDir]\a\b\c.java and returns the relative path e.g. a/b/c.java,
     * with '\' replaced by '/' as used in jar entry names.
     *
     * @param baseDir
     * @param file
     * @return the relative path
     * @throws IllegalStateException if the file is not located under baseDir
     */
    private static String getRelativePath(File baseDir, File file) throws IOException {

        // Canonical paths resolve symbolic links and "..". With base /w/classes and file
        // /w/classes/a/C.class the result is "a/C.class"; the +1 drops the separator.
        String baseAbsPath = baseDir.getCanonicalPath();
        String fileAbsPath = file.getCanonicalPath();

        if (fileAbsPath.startsWith(baseAbsPath)) {
            String path = fileAbsPath.substring(baseAbsPath.length()+1);
            path = path.replace('\\', '/');
            return path;
        } else
            throw new IllegalStateException();
    }

    /**
     * Verifies that the path parm is correct, returns a verified File on success
     * This method will throw if any errors are encountered:
     * @param path
     * @param dir   if 'exists' is true, requires 'path' to be a dir if true, and not a dir if false
     * @param exists    if true path must exist, if false existence is not checked
     * @param write if true then path must be writeable (or its parent dir if it does not exist),
     *              if false then an existing 'path' must be readable
     * @return File, or null if the 'path' argument is null or empty
     * @throws {@link CoreRuntimeException} if any of the above restrictions are not met
     */
    public static File getVerifiedFile(String path, boolean dir, boolean exists, boolean write) {
        // A null or empty path means the option was not given, and null is returned.
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            // The directory/file kind is only checked when existence is required.
            if (exists)
                if (!file.exists() || file.isDirectory() != dir)
                    throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenInvalidPath", path).toString());

            // && binds tighter than ||. A missing parent dir also fails, since canWrite() is false
            // for a path that does not exist.
            if (write)
                if (file.exists() && !file.canWrite() || !file.exists() && !file.getAbsoluteFile().getParentFile().canWrite())
                    throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenPathNotWritable", path).toString());

            if (!write)
                if (file.exists() && !file.canRead())
                    throw new CoreRuntimeException(LStr.make("msgAtrifactJarGenPathNotReadble", path).toString());
            return file;
        }
        else
            return null;
    }

    /**
     * Messages from println are at INFO, so the handler level is INFO for them to show.
     */
    private static void initConsoleLogger(String name) {
    	Logger.addRootLogger(name);
		ConsoleHandler ch = new mellano.core.logging.ConsoleHandler(); 
		ch.setLevel(Level.INFO);
		Logger.addRootHandler(ch);
    }

    private static void println(String str) {
        LOGGER.log(LogLevel.INFO, str);
    }

    /**
     * A "/" separator is taken as a Unix-like system. Only the script extension shown in the usage
     * text depends on it.
     */
    private static String getUsage() {
        // determine whether we are running in a windows platform
        // if not then assume its a unix variant
        boolean isUnix = "/".equals(File.separator);
        String scriptEnding = isUnix? "sh":"bat";
        
        return LStr.make("msgArtifactJarGeneratorUsage", scriptEnding, File.pathSeparator, ":").toString();
      
    }

}
