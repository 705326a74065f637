/*
 * Command-line tool that generates methods for the data maps of a file repository. It parses the
 * arguments and checks the mandatory ones, builds a FileRepository with an optional customization
 * level and SDK path, and chooses data map files either from the arguments or from every data map
 * the repository reports. It then hands those files to PMG_MthdGenerator, which writes its output
 * into the output directory. generate stores the verbose flag in an instance field, which
 * progressEvent reads while this object is registered as a listener during processing. Generation
 * failures are rethrown with each data map file error appended.
 */
package com.mellano.aif.tools;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DataMapFileError;
import com.mellano.aif.event.ProgressEvent;
import com.mellano.aif.event.ProgressListener;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.PMG_MthdGenerator;
import com.mellano.aif.reflect.JavaLangReflectionManager;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.customization.SdkFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generates methods for the data maps of a file repository
 */
public class DataMapGenerator implements ProgressListener {
    /** Argument for specifying the xml file to generate */
    public static final String ARG_DATA_MAP_XML = "-xml";

    /** Argument for specifying data map files */
    public static final String ARG_DATA_MAPS = "-dmaps";

    /** Argument for specifying the file repository directory */
    public static final String ARG_FILE_REPOSITORY = "-rep";

    /** Argument for specifying file repository customization level */
    private static final String CUST_LEVEL = "-custLevel";

    /** Argument for specifying file repository customization path */
    private static final String CUST_PATH = "-custPath";

    /** Argument for specifying the output directory */
    public static final String ARG_OUT_DIR = "-d";

    /** Argument for outputting the help message */
    public static final String HELP = "-help";

    /** Argument for enabling verbose mode */
    public static final String VERBOSE = "-verbose";

    /**
     * Used both to split a -dmaps list and to join arrays for the verbose log message.
     */
    public static final String SEPARATOR = ",";

    /** Flag for verbose mode */
    private boolean m_verbose = false;

    /** Log */
    private static final Logger LOGGER =
                            Logger.getLogger(DataMapGenerator.class.getName());

    /**
     * Generates data maps
     *
     * @param args arguments supplied
     */
    public static void main(String[] args) {
        try {
            // An empty array makes generate fall back to every data map the repository reports.
            String[] dataMapFileNames = new String[0];
            String fileRepositoryDir = null;
            String outDir = null;
            // Default name of the xml file when -xml is not given.
            String xmlFile = "datamaps.xml";
            int custLevel = 0;
            String[] custPath = null;
            boolean verbose = false;
            // Each option that takes a value consumes it with ++i. If such an option is the last
            // argument, args[++i] throws ArrayIndexOutOfBoundsException, which is caught below and
            // ends with exit status 1. Unknown arguments are skipped silently. -dmaps and -xml are
            // matched case-sensitively; the other options ignore case.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase(HELP)) {
                    // Passing null prints only the usage text, and the return skips generation
                    // entirely.
                    usage(null);
                    return;
                } else if (ARG_DATA_MAPS.equals(args[i])) {
                    dataMapFileNames = getDataMapFiles(args[++i]);
                } else if (ARG_DATA_MAP_XML.equals(args[i])) {
                    xmlFile = args[++i];
                } else if (args[i].equalsIgnoreCase(ARG_FILE_REPOSITORY)) {
                    fileRepositoryDir = args[++i];
                } else if (args[i].equalsIgnoreCase(ARG_OUT_DIR)) {
                    outDir = args[++i];
                } else if (args[i].equalsIgnoreCase(VERBOSE)) {
                    verbose = true;
                } else if (args[i].equalsIgnoreCase(CUST_LEVEL)) {
                    // A non-integer value throws NumberFormatException, which the outer catch
                    // turns into exit status 1.
                    custLevel = Integer.parseInt(args[++i]);
                } else if (args[i].equalsIgnoreCase(CUST_PATH)) {
                    // Split on the platform path separator, for example ":" on Unix and ";" on
                    // Windows.
                    custPath = args[++i].split(File.pathSeparator);
                }
            }

            // The checks run in this order, so only the first missing argument is reported before
            // the exit.
            if (fileRepositoryDir == null) {
                usage(LStr.make("msgDMGMissingRep",
                        ARG_FILE_REPOSITORY).toString());
                System.exit(1);
            }

            if (outDir == null) {
                usage(LStr.make("msgDMGMissingOutput",
                        ARG_OUT_DIR).toString());
                System.exit(1);
            }

            // A path is required only for a positive level; for example, -custLevel 2 without
            // -custPath exits here.
            if ((custLevel > 0) && (custPath == null)) {
                usage(LStr.make("msgDMGMissingCustPath", CUST_PATH).toString());
                System.exit(1);
            }

            DataMapGenerator dmGenerator = new DataMapGenerator();

            dmGenerator.generate(dataMapFileNames, xmlFile, fileRepositoryDir,
                    outDir, custLevel, custPath, verbose);

        } catch (Exception e) {
            // Any failure, including parse errors, is printed and logged before the process exits
            // with status 1.
            e.printStackTrace();
            LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Generates methods for data maps
     *
     * @param dataMapFileNames String[] array of data map file names
     * @param xmlFile String xml file to generate
     * @param fileRepositoryDir String file repository directory
     * @param outDir String output directory
     * @param custLevel customization level
     * @param custPath SDK path elements
     * @param verbose boolean
     * @throws AIFGenerationException in case of a generation error
     * @throws RepositoryException in case of a repository error
     */
    public void generate(String[] dataMapFileNames, String xmlFile,
            String fileRepositoryDir, String outDir, int custLevel,
            String[] custPath, boolean verbose) throws AIFGenerationException,
            RepositoryException {

        // Kept in a field because progressEvent, which the generator calls during processing, has
        // no other access to this flag.
        m_verbose = verbose;

        if (m_verbose) {
            LOGGER.log(LogLevel.INFO, LStr.make("msgDMGVerboseInfo",
                    new String[] {stringsAsString(dataMapFileNames), xmlFile,
                    fileRepositoryDir, outDir, String.valueOf(custLevel),
                    stringsAsString(custPath)}));
        }

        // normalize directories
        String fileRepositoryNormalizedDir = normalizeDir(fileRepositoryDir);
        // A null directory would become the working directory, but main already rejects a missing
        // output directory.
        String outNormalizedDir = normalizeDir(outDir);

        // create repository with customization
        FileRepository fileRepository =
                new FileRepository(fileRepositoryNormalizedDir);
        // A level of zero or below leaves the repository without customization.
        if (custLevel > 0) {
            List<SdkFile> sdks = new ArrayList<SdkFile>();
            if (custPath != null && custPath.length > 0) {
                for (int i = 0; i < custPath.length; i++) {
                    // Empty elements, such as the one produced by "a::b", are skipped.
                    if (custPath[i] != null && custPath[i].length() > 0) {
                        try {
                            File f = (new File(custPath[i]))
                                                .getCanonicalFile();

                            // A missing element prints usage and returns without generating or
                            // throwing, so main then ends without an error status.
                            if (f.exists()) {
                                sdks.add(new SdkFile(f));
                            } else {
                                usage(LStr.make("msgInvalidCustPathElement",
                                                custPath[i]).toString());
                                return;
                            }
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            throw new AIFGenerationException(
                                            ioe.toString(), ioe);
                        }
                    }
                }
            }
            // The level and path are set even when sdks stays empty, for example when a caller
            // passes a null custPath.
            fileRepository.setCustomizationLevel(custLevel);
            fileRepository.setCustomizationPath(
                        sdks.toArray(new SdkFile[0]));

        }

        // use the specified data maps, or all data maps of the repository
        List<String> dMapFileList;
        // With no names given, each data map the repository lists is resolved to the absolute path
        // of its base file.
        if (dataMapFileNames == null || dataMapFileNames.length == 0) {

            String[] dMapNames = fileRepository.queryDataMapNames();
            dMapFileList = new ArrayList<String>();
            for (String dMapName : dMapNames) {
                File autConvFile = fileRepository.getBaseDataMapFile(dMapName);
                String filePath = autConvFile.getAbsolutePath();
                dMapFileList.add(filePath);
            }
        } else {
            // Arrays.asList gives a fixed-size list backed by the caller's array.
            dMapFileList = Arrays.asList(dataMapFileNames);
        }

        // generate methods
        fileRepository.setReflectionManager(new JavaLangReflectionManager());
        PMG_MthdGenerator dataMapGenerator = new PMG_MthdGenerator();
        try {
            // The listener is registered before process so that progress events reach
            // progressEvent; the finally block removes it on success and on failure.
            dataMapGenerator.addProgressListener(this);
            dataMapGenerator.process(outNormalizedDir, xmlFile, dMapFileList,
                    false, fileRepository, false);
        } catch (Exception ex) {
            StringBuffer buf = new StringBuffer(ex.toString());
            DataMapFileError[] errs =
                    dataMapGenerator.getDataMapErrors();

            for (int i = 0; i < errs.length; i++) {
                buf.append("\n");
                buf.append("In ").append(
                        errs[i].getFile()).append(": ");
                buf.append(errs[i].getMessage());
            }
            throw new AIFGenerationException(buf.toString(), ex);
        } finally {
            dataMapGenerator.removeProgressListener(this);
        }
    }

    /**
     * progress Event
     *
     * @param e ProgressEvent
     */
    public void progressEvent(ProgressEvent e) {
        if (m_verbose) {
            int progress = e.getProgress();
            String name = e.getText();
            // Event texts ending in ".xml" are logged as the file being generated; all other
            // events log the numeric progress.
            if (name.endsWith(".xml")) {
                LOGGER.log(LogLevel.INFO,
                                LStr.make("msgDMGProgressGen",
                                    name));
            } else {
                LOGGER.log(LogLevel.INFO,
                                LStr.make("msgDMGProgressPercent",
                                    String.valueOf(progress)));
            }
        }
    }

    /**
     * Outputs required arguments and optional message.
     *
     * @param missing String optional missing arguments
     */
    private static void usage(String missing) {
        // With null, only the usage text is printed, with no preceding message or blank line.
        if (missing != null) {
            System.err.println(missing);
            System.err.println();
        }

        System.err.println(LStr.make("msgDataMapGeneratorUsage",
                new String[] {DataMapGenerator.class.getName(),
                ARG_FILE_REPOSITORY, ARG_OUT_DIR, CUST_LEVEL, CUST_PATH,
                ARG_DATA_MAP_XML, VERBOSE, HELP}).toString());
    }

    /**
     * Normalizes directory.
     *
     * @param dir String directory name
     * @return String normalized directory
     */
    private static String normalizeDir(String dir) {
        String directory = dir;
        if (directory == null) {
            directory = System.getProperty("user.dir");
        }
        // Either slash counts as a trailing separator; for example, "out" becomes "out/" on Unix
        // and "out\" on Windows, while "out/" stays unchanged.
        if (!directory.endsWith("/") && !directory.endsWith("\\")) {
            directory += File.separator;
        }

        return directory;

    }

    /**
     * strings As String
     *
     * @param dataMaps String[]
     * @return String
     */
    private static String stringsAsString(String[] dataMaps) {
        // For example, {"a", "b"} gives "a,b" and null gives "".
        StringBuffer sb = new StringBuffer();
        if (dataMaps != null) {
            for (int i = 0; i < dataMaps.length; i++) {
                if (i > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(dataMaps[i]);
            }
        }
        return sb.toString();
    }

    /**
     * gets the data maps from a list or file
     *
     * @param str String
     * @return String[] of data map file names
     */
    public static String[] getDataMapFiles(String str) {
        File f = new File(str);

        String[] ids;
        // When the argument does not exist as a file, or names a .dmap file, it is treated as a
        // comma-separated list. For example, "x.dmap,y.dmap" does not exist as a whole and splits
        // into two names, and an existing single .dmap file yields a one-element array. Any other
        // existing file is read with one name per line.
        if (!f.exists() || f.getName().endsWith(".dmap")) {
            ids = str.split(SEPARATOR);

        } else {
            List<String> names = new ArrayList<String>();
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));

                String dataMap = br.readLine();
                while (dataMap != null) {
                    names.add(dataMap);
                    dataMap = br.readLine();
                }
                br.close();
            } catch (FileNotFoundException e) {
                // the file was checked to exist
            } catch (IOException ioe) {
                // On a read error the message is logged, and the names read before the failure are
                // still returned.
                LOGGER.log(LogLevel.SEVERE, LStr.make(
                        "expIoReadErr", str));
            }

            // Blank lines in the list file are kept as empty names.
            ids = names.toArray(new String[names.size()]);
        }
        return ids;
    }
}
