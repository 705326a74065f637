/*
 * Exports the model held in a filesystem repository to a single file in the SDK format, driven
 * either by command-line arguments or by a caller-built ParamBlock. main parses the arguments into
 * a ParamBlock through createParams, prints any parse messages, sets up console logging and hands
 * the block to doProcess. doProcess opens a FileRepository with the requested customization level
 * and SDK path, and rejects the export if any loaded interface, operation, package or type has a
 * higher customization level than requested. The deprecated String[] path does the parsing and
 * export in one pass, collecting failures in the shared m_errors flag and exiting with status 1
 * when it is set.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryCustomizationException;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.customization.SdkFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * This tool performs generating the model files from filesystem projects. The file is generated in AIF's SDK format.
 */
public class MetaFileExporter
{

    /**
     * Command line argument - file repository location.
     */
    public static final String ARG_FILE_REPOSITORY = "-rep";

    /**
     * Command line argument - project file location.
     */
    public static final String ARG_PROJECT_DIR = "-proj";
    
    /**
     * Command line argument - customization level of the exported SDK file.
     */
    public static final String CUST_LEVEL = "-custLevel";
    
    /**
     * Command line argument - classpath for the installed customizations.
     */
    public static final String CUST_PATH = "-custPath";
    
    /**
     * Command line argument - the file where the model should be generated.
     */
    public static final String META_DATA_FILE = "-out";

    /**
     * Argument that stops parsing and makes the usage text the only message returned.
     */
    private static final String HELP = "-help";
    
    private static final Logger LOGGER = Logger.getLogger(MetaFileExporter.class.getName());
        
    /**
     * Set to true by the deprecated processing path and by hasRepHigherLevel on failure; nothing
     * in this class sets it back to false, so it stays set across later calls on the same
     * instance.
     */
    private boolean m_errors = false;

    /**
     * Parse problems and the help text share one list, so "-help" prints usage under the
     * parsing-messages banner and then "Can not proceed", because createParams returns null in
     * that case. A failed export prints the stack trace to standard output and exits with status
     * 1; a successful one prints the localized success message.
     */
    public static void main(String[] args) throws Exception {

        MetaFileExporter mfe = new MetaFileExporter();
        ArrayList<String> errorsList = new ArrayList<String>();
        ParamBlock params = mfe.createParams(args, errorsList);
        if (errorsList.size() > 0) {
            System.out.println("Command line argumens parsing messages:");
            System.out.println("---------------------------------------");
            for (int i=0; i<errorsList.size(); i++) {
                System.out.println(errorsList.get(i));
            }
            System.out.println("---------------------------------------");
        }
        if (params != null) {
            // Logging is set up only after parsing succeeds, so messages logged through println
            // during parsing are emitted before this handler exists.
            Logger.addRootLogger(MetaFileExporter.class.getName());
            ConsoleHandler ch = new ConsoleHandler();
            ch.setLevel(Level.INFO);
            Logger.addRootHandler(ch);
            try {
                mfe.doProcess(params);
                System.out.println(LStr.make("msgExportSuccess").toString());
            } catch (Exception ex) {
                System.out.println("Export has failed:");
                System.out.println("--------------");
                ex.printStackTrace(System.out);
                System.out.println("--------------");
                System.exit(1);
            }
        } else {
            System.out.println("Can not proceed");
        }
    }
    
    /**
     * Factory hook used by the parsing overload, so a subclass can return its own ParamBlock
     * subtype.
     */
    public ParamBlock createParams() {
        return new ParamBlock();
    }
    
    /**
     * Walks the arguments in order; each recognized option consumes the following argument as its
     * value, and unknown arguments are skipped without a message. A later repeat of an option
     * overwrites the earlier value. Returns null only when "-help" is seen, which also ends the
     * loop; otherwise the block is returned even if messages were added to errorsList, which may
     * be null to discard them.
     */
    public ParamBlock createParams(String[] args, List<String> errorsList) {
        ParamBlock paramsBlock = createParams();
        int argc = args == null ? 0 : args.length;
        for (int i=0; i<argc && paramsBlock != null; i++) {
            String errMsg = null;
            String value = null;
            if (args[i].equalsIgnoreCase(ARG_PROJECT_DIR)) {
                // The index is advanced before reading so the value is not re-examined as an
                // option on the next iteration; getParamValue returns "" when the option is the
                // last argument.
                i++;
                value = getParamValue(args, i);
                paramsBlock.setProjectDir(value);
            } else if (args[i].equalsIgnoreCase(ARG_FILE_REPOSITORY)) {
                i++;
                value = getParamValue(args, i);
                paramsBlock.setRepositoryDir(value);
            } else if (args[i].equalsIgnoreCase(CUST_LEVEL)) {
                try {
                    i++;
                    value = getParamValue(args, i);
                    // A missing value arrives as "" and fails parsing, so "-custLevel" at the end
                    // of the arguments yields the wrong-level message rather than level 0. A
                    // negative number such as "-1" is also reported, and the block keeps its
                    // previous level.
                    int level = Integer.parseInt(value);
                    if (level < 0) {
                        errMsg = LStr.make("errWrongCustomizationLevel").toString();
                    } else {
                        paramsBlock.setCustomizationLevel(level);
                    }
                } catch (NumberFormatException e) {
                    errMsg = LStr.make("errWrongCustomizationLevel", e).toString();
                } 
            } else if (args[i].equalsIgnoreCase(CUST_PATH)) {
                i++;
                String path = getParamValue(args, i);
                // Splits on the platform path separator, for example "a.sdk:b.sdk" on Unix gives
                // two entries; an empty value gives a zero-length array. The files are not checked
                // here, only later in doProcess.
                StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
                String[] custpath = new String[st.countTokens()];
                int index = 0;
                while (st.hasMoreElements()) {
                    custpath[index] = st.nextToken();
                    index++;
                }
                paramsBlock.setCustomizationPath(custpath);
            } else if (args[i].equalsIgnoreCase(META_DATA_FILE)) {
                i++;
                value = getParamValue(args, i);
                paramsBlock.setOutputFile(value);
            } else if (args[i].equalsIgnoreCase(HELP)) {
                // Nulling the block also ends the loop, because the loop condition tests
                // paramsBlock.
                paramsBlock = null;
                errMsg = getUsage();
            }
            if (errMsg != null && errorsList != null) {
                errorsList.add(errMsg);
            }
        }
        return paramsBlock;
    }
    
    /**
     * Requires a non-empty output file name, otherwise throws RepositoryException; the repository
     * directory defaults to the current directory. Unlike the deprecated path, failures are thrown
     * rather than logged, and the m_errors flag is not read here.
     */
    public void doProcess(ParamBlock params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params can't be null");
        }
        // Switches the initializer into generation mode before the repository is created.
        AifInitializer.setGenerationTime(true);
        String fileRep = params.getRepositoryDir();
        if (fileRep == null) {
            fileRep = ".";
        }
        
        String metaFileName = params.getOutputFile();
        if (metaFileName != null && metaFileName.length() != 0) {
            
            String projectDir = params.getProjectDir();
            Integer customizationLevel = params.getCustomizationLevel();
            String[] custPathStrArr = params.getCustomizationPath();
            int custPathStrArrLen = custPathStrArr == null ? 0 : custPathStrArr.length;
            ArrayList<SdkFile> sdksList = new ArrayList<SdkFile>();
            // Each SDK path is canonicalized and must exist; the first missing one aborts the
            // whole export with a RepositoryException before the repository is opened.
            for (int jj=0; jj<custPathStrArrLen; jj++) {
                String sdkStr = custPathStrArr[jj];
                File sdkFile = new File(sdkStr);
                sdkFile = sdkFile.getCanonicalFile();
                if ( !sdkFile.exists() ) {
                    throw new RepositoryException(LStr.make("Invalid SDK file: " + sdkFile));
                }
                SdkFile sdk = new SdkFile(sdkFile);
                sdksList.add(sdk);
            }
            // An empty list becomes null so that setCustomizationPath is skipped below rather than
            // called with an empty array.
            SdkFile[] customizationPath = sdksList.size() > 0 ? (SdkFile[]) sdksList.toArray(new SdkFile[0]) : null;
            
            FileRepository rep = null;
            GenerationModelProvider modelProvider = params.getModelProvider();
            // A caller-supplied provider is used as is; otherwise one is built from an empty
            // anonymous GenerationConfiguration.
            if (modelProvider == null) {
                modelProvider = GenerationModelProviderFactory.
                                              getInstance().
                                              createGenerationModelProvider(new GenerationConfiguration() {});
            }
            rep = new FileRepository(fileRep, modelProvider);
            File outFile = new File(metaFileName);
            // The int level from the block is boxed into customizationLevel above and unboxed
            // here; a block that was never given a level exports at level 0.
            rep.setCustomizationLevel(customizationLevel.intValue());
            if (customizationPath != null) {
                rep.setCustomizationPath(customizationPath);
            }

            // The level must be applied to the repository before this check, which loads every
            // interface and package. If the repository cannot be loaded, the check logs the
            // message and returns null, so the export still proceeds.
            ModelObject mo = hasRepHigherLevel(customizationLevel.intValue(), rep);
            if (mo != null) {
                throw new RepositoryException(LStr.make("expCustomizationLevelLowerThanObject", 
                                                        mo instanceof Identifiable ? ((Identifiable)mo).getId() : mo.getName()));
            }
            
            // Explicitly set valid types take precedence; they are derived from the project
            // directory only when none were given, and if neither is present null is passed to the
            // export.
            ValidType[] types = params.getValidTypes();
            
            if (types == null && projectDir != null) {
                types = AdtGenUtil.getValidTypes(projectDir);
            }

            rep.exportToSdk(outFile, types);
            
        } else {
            throw new RepositoryException(LStr.make("errMetaFileNameMissing"));
        }
    }

    /**
     * @deprecated - use {@link #doProcess(ParamBlock)}
     */
    @Deprecated
    private void doProcess(String[] args)
    {
        // Same flow as doProcess(ParamBlock), but each problem is logged and recorded in m_errors
        // and processing continues, so all problems are reported before the process exits with
        // status 1.
        AifInitializer.setGenerationTime(true);
        String fileRep = ".";
        String metaFileName = "";
        String projectDir = null;
        int customizationLevel = 0;
        SdkFile[] customizationPath = null;

        int argc = args.length;
        for (int i = 0; i < argc; i++)
        {
            if (args[i].equalsIgnoreCase(ARG_PROJECT_DIR))
            {
                i++;
                projectDir = getParamValue(args, i);
            }
            else if (args[i].equalsIgnoreCase(ARG_FILE_REPOSITORY))
            {
                i++;
                fileRep = getParamValue(args, i);
            }
            else if (args[i].equalsIgnoreCase(CUST_LEVEL))
            {
                try
                {
                    i++;
                    // A non-numeric value is reported and leaves the level at 0; a negative value
                    // parses and is reported after the loop.
                    customizationLevel = Integer.parseInt(getParamValue(args, i));
                }
                catch (NumberFormatException e)
                {
                    m_errors = true;
                    println(LStr.make("errWrongCustomizationLevel").toString());
                }
            }
            else if (args[i].equalsIgnoreCase(CUST_PATH))
            {
                i++;
                String path = getParamValue(args, i);
                StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
                ArrayList<SdkFile> sdksList = new ArrayList<SdkFile>();
                while (st.hasMoreElements())
                {
                    String sdkPath = st.nextToken();
                    File sdkFile = new File(sdkPath);
                    // A missing or non-resolvable SDK entry is reported and skipped while the
                    // remaining entries are still added, but m_errors still makes the export fail.
                    try
                    {
                        sdkFile = sdkFile.getCanonicalFile();
                        if ( !sdkFile.exists() )
                        {
                            m_errors = true;
                            println(LStr.make("Invalid SDK file: " + sdkFile).toString());
                            continue;
                        }
                        SdkFile sdk = new SdkFile(sdkFile);
                        sdksList.add(sdk);
                    }
                    catch (Throwable th)
                    {
                        m_errors = true;
                        println(LStr.make("Invalid SDK file: " + sdkFile).toString());
                    }
                }
                // Each "-custPath" occurrence replaces the previous path rather than appending to
                // it.
                customizationPath = sdksList.size() > 0 ? (SdkFile[]) sdksList.toArray(new SdkFile[0]) : null;
            }
            else if (args[i].equalsIgnoreCase(META_DATA_FILE))
            {
                i++;
                metaFileName = getParamValue(args, i);
            } else if (args[i].equalsIgnoreCase(HELP)) {
                // Help returns immediately, ignoring any other arguments, without exporting.
                System.out.println(getUsage());
                return;
            }
        }

        if (customizationLevel < 0)
        {
            m_errors = true;
            println(LStr.make("errWrongCustomizationLevel").toString());
        }

        FileRepository rep = null;
        File outFile = null;
        try
        {
            GenerationModelProvider modelProvider = null;
            try
            {
                // A provider creation failure only prints a stack trace; the repository is then
                // created with a null provider.
                modelProvider = GenerationModelProviderFactory.getInstance().createGenerationModelProvider(new GenerationConfiguration() {});
            }
            catch (AIFGenerationException e)
            {
                e.printStackTrace();
            }
            rep = new FileRepository(fileRep, modelProvider);
            if (metaFileName == null || metaFileName.length() == 0)
            {
                m_errors = true;
                println(LStr.make("errMetaFileNameMissing").toString());
            }
            // The File is built even when the name is empty, because the missing name has already
            // been flagged and the export below is skipped.
            outFile = new File(metaFileName);
            if (rep == null)
            {
                m_errors = true;
            }
            // Path and level are applied together here, whereas the ParamBlock path sets them
            // separately and skips a null path.
            rep.setCustomizationDefs(customizationPath, customizationLevel);
        }
        catch (CoreRuntimeException e)
        {
            println(e.getCompleteInfo());
            m_errors = true;
        }
        // This check runs even when earlier errors were recorded, so every problem is logged
        // before the single exit.
        ModelObject mo = hasRepHigherLevel(customizationLevel, rep);
        if (mo != null)
        {
            m_errors = true;
            println(LStr.make("expCustomizationLevelLowerThanObject", 
                              mo instanceof Identifiable ? ((Identifiable)mo).getId() : mo.getName()).toString());
        }
        if (m_errors)
        {
            println(LStr.make("msgExportFailed").toString());
            System.exit(1);
        }
        else
        {
            try
            {
                ValidType[] types = null;
                if (projectDir != null)
                {
                    types = AdtGenUtil.getValidTypes(projectDir);
                }
                // Any export exception is reduced to the failure message and exit status 1; its
                // details are not logged.
                rep.exportToSdk(outFile, types);
            }
            catch (Exception e)
            {
                println(LStr.make("msgExportFailed").toString());
                System.exit(1);
            }
            println(LStr.make("msgExportSuccess").toString());
        }
    }

    /**
     * Returns the argument at paramIndex, or "" when it is past the end. If that argument is
     * itself "-rep", "-custLevel" or "-out", it logs a missing-argument message naming the
     * preceding option and terminates the process with status 1. For example, "-out -rep x" exits
     * because "-out" has no value.
     */
    private String getParamValue(String[] params, int paramIndex)
    {
        String ret = "";

        if (paramIndex < params.length)
        {
            ret = params[paramIndex];
        }

        if (ret.equalsIgnoreCase(ARG_FILE_REPOSITORY) || ret.equalsIgnoreCase(CUST_LEVEL) || ret.equalsIgnoreCase(META_DATA_FILE))
        {
            ret = "";
            // Steps back to the option that lacks a value so the message can name it.
            paramIndex--;
            println(LStr.make("expMetaFileExporterMissingArg", params[paramIndex]).toString().toLowerCase());
            System.exit(1);
        }
        return ret;
    }
    
    /**
     * @deprecated - use {@link #main(String[])}
     */
    @Deprecated
    public void init(String[] args)
    {
        Logger.addRootLogger(MetaFileExporter.class.getName());
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.INFO);
        Logger.addRootHandler(ch);
        if (args != null && args.length > 0)
        {
            doProcess(args);
        }
        else
        {
            System.out.println(getUsage());
        }

    }

    /**
     * Builds the localized usage text with platform-specific placeholders: where the file
     * separator is "/" it uses "sh" scripts and "$VAR" syntax, otherwise "bat" scripts and "%VAR%"
     * syntax.
     */
    private String getUsage()
    {
        String fileSeparator = System.getProperty("file.separator");
        boolean isUnix = "/".equals(fileSeparator);
        String scriptEnding = isUnix ? "sh" : "bat";
        String envVarBegin = isUnix ? "$" : "%";
        String envVarEnd = isUnix ? "" : "%";
        String msg = LStr.make("msgMetaFileExporter", scriptEnding, envVarBegin, envVarEnd, fileSeparator).toString();
        return msg;
    }

    /**
     * Messages go through the class logger at INFO level rather than directly to standard output,
     * so they appear only once a handler is installed.
     */
    private void println(String str)
    {
        LOGGER.log(LogLevel.INFO, str);
    }

    /**
     * Returns the first object whose customization level exceeds baseLevel, checking interfaces
     * with their operations first, then packages with their data, enum and exception types; null
     * means none was found. A RepositoryException while loading also yields null, after setting
     * m_errors and logging the message, which is taken from the cause when the cause is a
     * RepositoryCustomizationException.
     */
    private ModelObject hasRepHigherLevel(int baseLevel, FileRepository rep)
    {
        try
        {
            Interface[] interfaces = rep.loadAllInterfaces(true);
            for (Interface intf : interfaces)
            {
                if (hasHigherCustomizationLevel(intf, baseLevel))
                {
                    return intf;
                }
                
                Operation[] ops = intf.getOperations();
                for (Operation oper : ops)
                {
                    if (hasHigherCustomizationLevel(oper, baseLevel))
                    {
                        return oper;
                    }
                }
            }
    
            com.mellano.aif.datamodel.Package packages[] = rep.loadAllPckgs();
            for (com.mellano.aif.datamodel.Package pack : packages)
            {
                if (hasHigherCustomizationLevel(pack, baseLevel))
                {
                    return pack;
                }
    
                DataType[] dTypes = pack.getDataTypes();
                for (DataType type : dTypes)
                {
                    if (hasHigherCustomizationLevel(type, baseLevel))
                    {
                        return type;
                    }
                }
    
                EnumType[] eTypes = pack.getEnumTypes();
                for (EnumType type : eTypes)
                {
                    if (hasHigherCustomizationLevel(type, baseLevel))
                    {
                        return type;
                    }
                }
                
                ExceptionType[] exTypes = pack.getExceptionTypes();
                for (ExceptionType type : exTypes)
                {
                    if (hasHigherCustomizationLevel(type, baseLevel))
                    {
                        return type;
                    }                    
                }
            }
            return null;
        }
        catch (RepositoryException e)
        {
            m_errors = true;

            if (e.getCause() instanceof RepositoryCustomizationException)
            {
                println(e.getCause().getMessage());
                return null;
            }

            println(e.getMessage());
            return null;
        }

    }

    /**
     * Strictly greater: an object at exactly baseLevel passes, so level 2 with base 2 is accepted
     * while level 3 is rejected.
     */
    private boolean hasHigherCustomizationLevel(ModelObject mo, int baseLevel)
    {
        if (mo.getCustomizationLevel() > baseLevel)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Mutable holder for export settings. A null field selects the default used by doProcess:
     * current directory for the repository, a factory-built model provider, and valid types
     * derived from the project directory; customizationLevel starts at 0.
     */
    public static class ParamBlock {

        protected String repositoryDir;
        protected String projectDir;
        protected String outputFile;
        protected int customizationLevel;
        protected String[] customizationPath;
        protected GenerationModelProvider modelProvider;
        protected ValidType[] validTypes;
        
        public ParamBlock() {
        }
        
        public String getRepositoryDir() {
            return repositoryDir;
        }
        
        public void setRepositoryDir(String repositoryDir) {
            this.repositoryDir = repositoryDir;
        }

        public String getProjectDir() {
            return projectDir;
        }
        
        public void setProjectDir(String projectDir) {
            this.projectDir = projectDir;
        }
        
        public String getOutputFile() {
            return outputFile;
        }
        
        public void setOutputFile(String outputFile) {
            this.outputFile = outputFile;
        }
        
        public int getCustomizationLevel() {
            return customizationLevel;
        }
        
        public void setCustomizationLevel(int customizationLevel) {
            this.customizationLevel = customizationLevel;
        }
        
        public String[] getCustomizationPath() {
            return customizationPath;
        }
        
        public void setCustomizationPath(String[] customizationPath) {
            this.customizationPath = customizationPath;
        }

        public GenerationModelProvider getModelProvider() {
            return modelProvider;
        }
        
        public void setModelProvider(GenerationModelProvider modelProvider) {
            this.modelProvider = modelProvider;
        }        
        
        public ValidType[] getValidTypes() {
            return validTypes;
        }
        
        public void setValidTypes(ValidType[] validTypes) {
            this.validTypes = validTypes;
        }
        
    }
}
