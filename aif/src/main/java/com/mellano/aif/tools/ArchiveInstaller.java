/*
 * Installs interface definitions from the command line, either writing them to an archive file or
 * deploying them, together with any archive files named on the command line, into a database. The
 * database is reached through a config file or explicit JDBC options. main calls init, which sets
 * up console logging and hands the arguments to doProcess. doProcess parses them, checks the
 * required options for the chosen mode and builds a FileRepository and a Deployer. It keeps the
 * generation-time flag set while it works and exits with status 1 if any step recorded an error.
 * The deploy helpers share m_Deployer and m_errors. deployArchInputStreamToDB is a separate entry
 * point that deploys a stream over a caller's connection without exiting.
 */
package com.mellano.aif.tools;

import mellano.core.AlreadyInitializedException;
import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.ConnectionUtil;
import com.mellano.aif.repository.Deployer;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.customization.CustomizationUtils;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class ArchiveInstaller
{
	/** installer command lines parameters
     */
    private static final String JDBC_DRIVER      = "-jdbcdriver"; //$NON-NLS-1$
    private static final String JDBC_URL      = "-jdbcurl"; //$NON-NLS-1$
    private static final String JDBC_USER  = "-user"; //$NON-NLS-1$
    private static final String JDBC_PASSWORD = "-password"; //$NON-NLS-1$
    private static final String AIF_CONFIG        = "-config";//$NON-NLS-1$
    private static final String AIF_CONFIG_NODE   = "-node";//$NON-NLS-1$
    private static final String FILE_REPOSITORY   = "-rep";//$NON-NLS-1$
    private static final String INTERFACES     = "-intf";//$NON-NLS-1$
    private static final String HELP    = "-help";//$NON-NLS-1$
    private static final String VERBOSE    = "-verbose";//$NON-NLS-1$
    private static final String ARCHIVE    = "-archive";//$NON-NLS-1$
    /**
     * Matched as a prefix rather than a whole argument, e.g. "-Dname=value".
     */
    private static final String SYS_PROP = "-D";//$NON-NLS-1$
    private static final String CUSTOMIZATION_LEVEL = "-custLevel";//$NON-NLS-1$
    private static final String CUSTOMIZATION_PATH = "-custPath";//$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(ArchiveInstaller.class.getName());


    /**
     * Assigned by doProcess for the chosen mode or by deployArchInputStreamToDB; the deploy
     * helpers use it as set.
     */
    private Deployer m_Deployer = null;

    private boolean m_verbose = false;
    /**
     * Set by any failed step; doProcess checks it at the end to choose between exit status 1 and
     * the success message.
     */
    private boolean m_errors = false;

    private void doProcess(String[] args)
    {
        String jdbcDriver        = ""; //$NON-NLS-1$
        String jdbcUrl        = ""; //$NON-NLS-1$
        String jdbcUser    = ""; //$NON-NLS-1$
        String jdbcPassword   = ""; //$NON-NLS-1$
        String aifConfig          = ""; //$NON-NLS-1$
        // Null means the Aif node is found by searching the configuration tree instead of by path.
        String aifConfigNode      = null;
        String fileRep            = "."; //$NON-NLS-1$
        String customizationLevel     = ""; //$NON-NLS-1$
        String customizationPath      = ""; //$NON-NLS-1$
        String interfaces         = ""; //$NON-NLS-1$
        String archive            = ""; //$NON-NLS-1$
        String[] intfNames        = new String[0];
        String missing            = ""; //$NON-NLS-1$
        boolean isConfig  = false;
        boolean isInterface       = false;
        boolean isDeployToArchive = false;
        boolean isJdbc            = false;

        List archiveFiles = new ArrayList();
        // Each option that takes a value consumes the next argument through getParamValue(args,
        // ++i), so the value is not parsed again as an option. Unrecognised arguments are treated
        // as archive file paths.
        for (int i = 0; i < args.length; i++) {
        	if (args[i].equalsIgnoreCase(JDBC_DRIVER))
            {
                jdbcDriver = getParamValue(args, ++i);
                isJdbc = true;
            }
            else if (args[i].equalsIgnoreCase(JDBC_URL))
            {
                jdbcUrl = getParamValue(args, ++i);
                isJdbc = true;
            }
            else if (args[i].equalsIgnoreCase(JDBC_USER))
            {
                jdbcUser = getParamValue(args, ++i);
                isJdbc = true;
            }
            else if (args[i].equalsIgnoreCase(JDBC_PASSWORD))
            {
                jdbcPassword = getParamValue(args, ++i);
                isJdbc = true;
            }
            else if (args[i].equalsIgnoreCase(FILE_REPOSITORY))
            {
                fileRep = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(CUSTOMIZATION_LEVEL))
            {
                customizationLevel = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(CUSTOMIZATION_PATH))
            {
                customizationPath = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(INTERFACES))
            {
                isInterface = true;
                interfaces = getParamValue(args, ++i);
                intfNames  = ArgUtil.getInterfaceNames(interfaces);
            }
            else if (args[i].equalsIgnoreCase(AIF_CONFIG))
            {
                isConfig = true;
                aifConfig = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(AIF_CONFIG_NODE))
            {
                aifConfigNode = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(VERBOSE)) {
                m_verbose = true;
            }
            else if (args[i].equalsIgnoreCase(ARCHIVE)) {
                 archive = getParamValue(args, ++i);
                 isDeployToArchive = true;
            }
            else if (args[i].equalsIgnoreCase(HELP))
            {
                System.out.println(getUsage());
                return;
            }
            else if (args[i].startsWith(SYS_PROP))
            {
                setSystemProperty(args[i]);
            }
            else
            {
                // A missing file is reported and marks an error, but parsing continues so all bad
                // paths are listed.
                File f = new File(args[i]);
                if (f.exists()) {
                    archiveFiles.add(f);
                } else {
                	println(LStr.make("expNoSuchFile", args[i]).toString());//$NON-NLS-1$
                    m_errors = true;
                }
            }
        }

        // checking  required parameters
        if (isConfig)
        {
            if (aifConfig.length() == 0) missing = " -config"; //$NON-NLS-1$
        }
        else if (isJdbc)
        {
            if (jdbcDriver.length() == 0) missing += " -jdbcdriver"; //$NON-NLS-1$
            if (jdbcUrl.length() == 0) missing += " -jdbcurl"; //$NON-NLS-1$
            if (jdbcUser.length() == 0) missing += " -user"; //$NON-NLS-1$
            if (jdbcPassword.length() == 0) missing += " -password"; //$NON-NLS-1$
            // JDBC mode always deploys to the database, so an -archive option given with JDBC
            // options has no effect.
            isDeployToArchive = false;

        } else if (isDeployToArchive && ArgUtil.isEmptyStr(archive)){
        	       missing = " -archive"; //$NON-NLS-1$
        }

        if (missing.length() != 0)
        {
            println(LStr.make("expInstallerMissingArg", missing).toString()); //$NON-NLS-1$
            m_errors = true;
            
        } else {

        	// The previous generation-time flag is saved and restored in the finally block, so it
        	// is reset even if deployment throws.
        	boolean oldGenerationTime = AifInitializer.isGenerationTime();
        	AifInitializer.setGenerationTime(true);

        	try {
        		FileRepository fr = null;
        		// A repository is built only when interfaces must be read: no archive files were
        		// given, -intf was used, or an archive is to be written. Deploying only archive
        		// files leaves fr null.
        		if (archiveFiles.size() == 0 || isInterface || isDeployToArchive) {
        			GenerationModelProvider modelProvider = null;
        			try {
        				modelProvider =
        					GenerationModelProviderFactory.getInstance().createGenerationModelProvider(
        							new GenerationConfiguration() {
        								//anonymous implementation of GenerationConfiguration
        							}
        					);

        			} catch (AIFGenerationException e) {
        				// A failed provider creation is printed, and the repository is then built
        				// with a null model provider.
        				e.printStackTrace();
        			}

        			fr = new FileRepository(fileRep,modelProvider);

        			// Defaults to Integer.MAX_VALUE when -custLevel is absent or not a number,
        			// e.g. "3" gives 3 and "abc" keeps MAX_VALUE.
        			int custLevel = Integer.MAX_VALUE;
        			if (!customizationLevel.equals("")) { //$NON-NLS-1$
        				try {
        					custLevel = Integer.parseInt(customizationLevel);
        				} catch (NumberFormatException nfe) {
        					// use default value
        				}
        			}
        			fr.setCustomizationLevel(custLevel);
        			// Split on the platform path separator, e.g. "a:b" on Unix gives ["a", "b"];
        			// an empty path gives [""].
        			String[] custPathArr = customizationPath.split(File.pathSeparator);
        			fr.setCustomizationPath(CustomizationUtils.convertCustomizationPathToSdkArray(custPathArr));
        		}

        		// Create ConfigManager if used connection to deploy into db
        		// or create AifInitializer.configNode aif entry
        		// to get connection data
        		if (isConfig)
        		{
        			// With -config, a database connection is set up only when no archive file is
        			// being written.
        			m_Deployer = createDeployer(aifConfig, aifConfigNode, !isDeployToArchive, fr);
        		}
        		else if (isJdbc)
        		{
        			m_Deployer = createDeployer(jdbcDriver, jdbcUrl, jdbcUser, jdbcPassword, fr);
        		}
        		else if (isDeployToArchive) {
        			// Archive-only mode needs no database, so the deployer wraps just the
        			// repository.
        			m_Deployer = new Deployer(fr);
        		}

        		if (fr != null)
        		{
        			Interface[] intfs = ArgUtil.getInterfaces(fr, intfNames);
        			if (intfs.length > 0)
        			{
        				// ArgUtil's own error state, from resolving interface names, blocks any
        				// deployment and marks the run failed.
        				if (!ArgUtil.hasErrors())
        				{
        					if (isDeployToArchive) {
        						deployToArchive(intfs, archive);
        					} else if (isJdbc || isConfig) {
        						deployInterfaces(intfs);
        					}
        				}
        				else
        				{
        					m_errors = true;
        				}
        			}
        			else if (archiveFiles.size() == 0)
        			{
        				if (!ArgUtil.hasErrors())
        					println(LStr.make("expNoIntfFound").toString());//$NON-NLS-1$
        				m_errors = true;
        			}
        		}

        		// Archive files are deployed only in database modes, after any interfaces; in
        		// archive-only mode they are not deployed.
        		if (isJdbc || isConfig) {
        			deployFromArchive(archiveFiles);
        		}
        	} finally {
        		AifInitializer.setGenerationTime(oldGenerationTime);
        	}
        }
        // -help returns earlier and prints neither message.
        if (m_errors) {
            println(LStr.make("msgDeployFailed").toString()); //$NON-NLS-1$
            System.exit(1);
        } else {
            println(LStr.make("msgDeploySuccess").toString());//$NON-NLS-1$
        }
    }

    /**
     * Returns the argument at paramIndex, or "" when past the end. If that argument is itself one
     * of the listed options, the preceding option is reported as missing its value and the process
     * exits, e.g. "-user -password x" reports "-user". Tokens for -node, -verbose and -D are not
     * in the list and are accepted as values.
     */
    private String getParamValue(String[] params, int paramIndex)
    {
        String ret = ""; //$NON-NLS-1$
        if (paramIndex < params.length) {
            ret = params[paramIndex];
        }
        if(ret.equalsIgnoreCase(JDBC_DRIVER) || ret.equalsIgnoreCase(JDBC_URL) || ret.equalsIgnoreCase(JDBC_USER)
                || ret.equalsIgnoreCase(JDBC_PASSWORD) || ret.equalsIgnoreCase(AIF_CONFIG) || ret.equalsIgnoreCase(HELP)
                || ret.equalsIgnoreCase(ARCHIVE) || ret.equalsIgnoreCase(FILE_REPOSITORY) || ret.equalsIgnoreCase(INTERFACES)
                || ret.equalsIgnoreCase(CUSTOMIZATION_LEVEL) || ret.equalsIgnoreCase(CUSTOMIZATION_PATH) )
        {
            ret = ""; //$NON-NLS-1$
            paramIndex--;
            println(LStr.make("expInstallerMissingArg", params[paramIndex]).toString().toLowerCase()); //$NON-NLS-1$
            System.exit(1);
        }
        return ret;
    }

    /**
     * The caller has already checked the "-D" prefix, so the key starts right after it.
     * "-Dfoo=bar" sets foo to "bar", and "-Dflag" sets flag to "".
     */
    private void setSystemProperty(String sysprop){

        if(!ArgUtil.isEmptyStr(sysprop)){
            int idxEq = sysprop.indexOf("=");  //$NON-NLS-1$
            String key = "";  //$NON-NLS-1$
            String value = "";   //$NON-NLS-1$
            if(idxEq != -1)
            {
                key = sysprop.substring(sysprop.indexOf(SYS_PROP) + SYS_PROP.length(), idxEq);
                value = sysprop.substring(idxEq+1);
            }
            else
            {
                key = sysprop.substring(sysprop.indexOf(SYS_PROP) + SYS_PROP.length());
            }
            System.setProperty(key, value);
        }
    }

    /**
     * Loads the XML configuration into the ConfigManager singleton and initialises AifInitializer
     * from its Aif node. If AifInitializer was already initialised, the existing setup is kept.
     * With initDb the deployer connects through the Connection child of that node; otherwise it
     * works on the repository alone. Configuration or repository failures are logged and end the
     * process, so the trailing null is not reached in a normal run.
     */
    private Deployer createDeployer(String aifConfig, String aifConfigNode, boolean initDb, FileRepository fr)
    {
        try
        {
            URL configUrl = null;

            try {
                // A malformed URL is only logged, and configUrl stays null when it reaches
                // setRootXmlURI.
                configUrl = new File(aifConfig).toURI().toURL();
            } catch (MalformedURLException me) {
                LOGGER.log(LogLevel.WARNING,
                        me.getMessage(),
                        me);
            }

            ConfigManager cfgMgr = ConfigManager.getInstance();
            cfgMgr.setRootXmlURI(configUrl);
            cfgMgr.initialize();

            // initialize AifInitializer if it wasn't initialized
            try {
                AifInitializer.initialize(getAifNode(cfgMgr.getRoot(), aifConfigNode));
            }
            //AIF already initialized, do not reinitialize
            catch (AlreadyInitializedException ignored) {}
            

            if (initDb)
            {
                CNode dbcon = AifInitializer.getConfigNode().getChildNode("Connection");//$NON-NLS-1$
                Deployer deployer = new Deployer(fr, dbcon);
                
                return deployer;
            }
            else 
            {
            	Deployer deployer = new Deployer(fr);
            	
            	return deployer;
            }
        }
        catch(ConfigException ce)
        {
            LOGGER.log(LogLevel.WARNING,
                    ce.getMessage(),
                    ce);
            System.exit(1);
        }
        catch(RepositoryException re)
        {
            LOGGER.log(LogLevel.WARNING,
                    re.getMessage(),
                    re);
            System.exit(1);
        }
        return null;
    }

    /**
     * Opens the connection from the explicit JDBC options; a failure is logged as severe and the
     * process exits.
     */
    private Deployer createDeployer(String driver, String url, String user, String password, FileRepository fr)
    {
        Connection conn = null;
        try
        {
            conn = ConnectionUtil.getConnection(driver, url, user, password, null);
        }
        catch (RepositoryException re)
        {
           LOGGER.log(LogLevel.SEVERE, re.getMessage());
           System.exit(1);
        }
        return new Deployer(fr, conn);
    }

    /**
     * An explicit -node path is looked up directly; otherwise the tree is searched. A
     * ConfigException is logged and yields null, which is then passed to
     * AifInitializer.initialize.
     */
    private CNode getAifNode(CNode root, String aifNode)
    {
        try
        {
            if (aifNode != null) {
                return root.getNode(aifNode);
            }
            return findAifNode(root);
        }
        catch(ConfigException ce)
        {
            LOGGER.log(LogLevel.WARNING,
                    ce.getMessage(),
                    ce);
        }
        return null;
    }

    /**
     * Depth-first, pre-order search that returns the first node named exactly "Aif" in child
     * order, or null if none exists.
     */
    private CNode findAifNode(CNode node) throws ConfigException
    {

        if (node.getName().equals("Aif")) {
            return node;
        }
        List children = node.getChildren();
        int n = children.size();
        for (int i=0; i<n; i++)
        {
            CNode aifNode = findAifNode((CNode) children.get(i));
            if (aifNode != null) {
                return aifNode;
            }
        }
        return null;
    }

    /**
     * Each archive is deployed on its own, so one failure marks the run failed but the remaining
     * files are still attempted.
     */
    private void deployFromArchive(List archives)
    {
        Iterator i = archives.iterator();
        File oar;
        while (i.hasNext()) {
            oar = (File) i.next();
            try {
                if (m_verbose){
                  LOGGER.log(LogLevel.INFO,oar.toString());
                }
                m_Deployer.deployArchiveToDatabase(oar);
            } catch (RepositoryException re) {
                m_errors = true;
                LOGGER.log(LogLevel.SEVERE,re.getMessage());
            }

        }
    }

    /**
     * Null entries are skipped. All operations of one interface go to the deployer in a single
     * call, and a failure there marks an error and moves on to the next interface.
     */
    private void deployInterfaces(Interface[] intf)
    {
        Operation[] ops;
        for (int i = 0; i < intf.length; i++)
        {
            try {
                if (intf[i] != null) {
                    ops = intf[i].getOperations();
                    if (m_verbose){
                    	for (int j=0; j<ops.length; j++){
                            LOGGER.log(LogLevel.INFO, ops[j].getId());
                        }
                    }
                    m_Deployer.deploy(ops);
                }
            } catch (RepositoryException re) {
               m_errors = true;
               LOGGER.log(LogLevel.SEVERE, re.getMessage());
            }
        }
    }

    /**
     * Any exception while writing the archive is logged and marks the run failed instead of
     * stopping the process.
     */
    private void deployToArchive(Interface[] intfs, String outFile) {
    	try {
    		File file = new File(outFile);
    		m_Deployer.deployToArchive(file,intfs);
    	} catch (Exception e) {
    		LOGGER.log(LogLevel.SEVERE, e.getMessage());
    		m_errors = true;
    	}
    }

    /**
     * Treats a "/" file separator as Unix and fills the usage text with the matching script
     * extension and environment-variable syntax: "sh", "$" and "" on Unix, or "bat", "%" and "%"
     * otherwise.
     */
    private String getUsage(){
    	String fileSeparator = System.getProperty("file.separator");
    	boolean isUnix = "/".equals(fileSeparator);
    	String scriptEnding = isUnix ? "sh" : "bat";
    	String envVarBegin = isUnix ? "$" : "%";
    	String envVarEnd = isUnix ? "" : "%";
    	String msg = LStr.make("msgArchiveInstallerUsage", scriptEnding, envVarBegin, envVarEnd, fileSeparator).toString();
    	return msg;
    }

    /**
     * Messages go through the logger at INFO level, so they appear only through handlers such as
     * the console handler added in init.
     */
    private void println(String str) {
        LOGGER.log(LogLevel.INFO,str);
    }

    /**
     * Deploys an archive stream into the database.
     * @param conn java.sql.Connection - a transactional connection
     * @param archInputStream java.io.InputStream - archive InputStream
     * @param commitChanges boolean - true if you want to commit data in this method
     * @return boolean - true if the archive was deployed
     */
    public boolean deployArchInputStreamToDB(Connection conn, InputStream archInputStream,boolean commitChanges){

        // Replaces any deployer set earlier with one bound to the caller's connection. A
        // repository failure is logged and reported as false rather than ending the process.
        m_Deployer = new Deployer(conn);
        try {
            m_Deployer.deployInputStreamToDatabase(archInputStream, commitChanges);
            return true;
        } catch (RepositoryException re) {
            LOGGER.log(LogLevel.SEVERE, re.getMessage(), re);
            return false;
        }
    }

    public void init(String[] args) {
        // The root logger and an INFO-level console handler must be set up before doProcess, or
        // its println messages would not be shown.
        Logger.addRootLogger(ArchiveInstaller.class.getName());
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.INFO);
        Logger.addRootHandler(ch);
        // With no arguments only the usage text is printed and nothing is deployed.
        if (args != null && args.length > 0)
        {
            doProcess(args);
        }
        else
        {
            System.out.println(getUsage());
        }
    }

    public static void main(String[] args)
    {
       ArchiveInstaller ae = new ArchiveInstaller();
       ae.init(args);
    }
    
}
