/*
 * Command-line tool that generates business interface and params-block artifacts from a file
 * repository. main sets up INFO-level console logging, then doProcess parses options
 * case-insensitively and loads the generation configuration files. It runs ArtifactGenerator once
 * for the business interface, keyed by interface ids, and once for both params-block artifacts,
 * keyed by operation ids built from those interfaces. The -b and -p options switch off either
 * step. A failure in either step sets m_error, which selects the final failure message.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.repository.FileRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Application that generates the code artifacts:
 *  BusinessInterface
 *  ParamsBlockInputs
 *  ParamsBlockResults
 */
public class CodeGenerator
{
    public static void main(String[] args)
    {
        // Messages from println are logged at INFO, so the console handler level lets them reach
        // the console.
        Logger.addRootLogger(CodeGenerator.class.getName());
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.INFO);
        Logger.addRootHandler(ch);

        CodeGenerator cg = new CodeGenerator();
        // Null arguments are treated as an empty list, leaving the field defaults for output path
        // and repository.
        if(args == null) args = new String[0];
        cg.doProcess(args);
    }

    private void doProcess(String[] args)
    {
        String interfaces = null;
        String invalid    = "";
        boolean isBusIntf   = true;
        boolean isParamBlock= true;
        String[] interfaceIds = new String[0];
        // Get the parameters
        for (int i=0; i<args.length; i++)
        {
            if (args[i].equalsIgnoreCase(OUTPUT_PATH))
            {
                // ++i consumes the following argument as this option's value and skips it in the
                // loop; a repeated option overwrites the earlier value.
                m_OutputPath = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(FILE_REPOSITORY))
            {
                m_FileRep = getParamValue(args, ++i);
            }
            else if (args[i].equalsIgnoreCase(INTERFACE_LIST))
            {
                interfaces = getParamValue(args, ++i);
                // Each -intf replaces the whole id list, so only the last occurrence counts.
                interfaceIds = ArgUtil.getInterfaceNames(interfaces);
            }
            else if (args[i].equalsIgnoreCase(BUSINESS_INTERFACE))
            {
                isBusIntf = false;   // turns off business interface generation
            }
            else if (args[i].equalsIgnoreCase(PARAM_BLOCK))
            {
                isParamBlock = false; // turns off params block generation
            }
            else if (args[i].equalsIgnoreCase(HELP))
            {
                System.out.println(getUsage());
                // Help prints usage and stops before validation and generation, even if earlier
                // arguments were unrecognized.
                return;
            }
            else if (args[i].equalsIgnoreCase(VERBOSE))
            {
                m_Verbose = true;
            }
            else
            {
                // Unrecognized arguments are collected with a trailing space; any of them aborts
                // the run with one message after the loop.
                invalid += args[i] + " ";
            }
        }

        // Validate parameters
        if ( invalid.trim().length() > 0 )
        {
            println(LStr.make("msgInvalidArg", invalid).toString());
            return;
        }
        String missing = "";
        if ( isStrNull(missing) == false )
        {
            println(LStr.make("expInstallerMissingArg", missing).toString());
            return;
        }


        // The empty braces create an anonymous subclass that only uses inherited behaviour.
        GenerationConfiguration genConfig = new GenerationConfiguration(){};

        m_ConfResPath = genConfig.getConfigResourcePath();
        m_GenConfigs  = genConfig.getGenerationConfigFiles();
        m_AttConfigs  = genConfig.getGenerationAttributeFiles();

        System.out.println("=> isBusIntf=="+isBusIntf+". isParamBlock=="+isParamBlock);
        // extract the business interface
        if(isBusIntf) generateBusinessInterface(interfaceIds);

        // extract the params blocks
        if(isParamBlock) generateParamBlock(interfaceIds);

        // Both generation steps run even if the first failed, and either failure selects the
        // failure message.
        if(m_error)
            println(LStr.make("msgCodeGenFailed").toString());
        else
            println(LStr.make("msgCodeGenSuccess").toString());
    }

    // return param value or empty string; exit if the value is one of the options
    private String getParamValue(String[] params, int paramIndex)
        {
        // A missing value at the end of the arguments becomes an empty string.
        String ret = "";
        if (paramIndex < params.length)
        {
            ret = params[paramIndex];
        }
        // Example: "-rep -intf X" takes "-intf" as the repository value, reports "-rep" as missing
        // and exits with status 1; -outdir, -b, -p and -verbose are not checked, so "-rep -b" uses
        // "-b" as the path.
        if (ret.equalsIgnoreCase(HELP) ||
            ret.equalsIgnoreCase(FILE_REPOSITORY) ||
            ret.equalsIgnoreCase(INTERFACE_LIST))
        {
            ret = "";
            // The option name comes from the argument just before the value, and the whole message
            // is lowercased.
            println(LStr.make("expInstallerMissingArg", params[--paramIndex]).toString().toLowerCase());
            System.exit(1);
        }

        return ret;
    }

    private void generateBusinessInterface(String[] interfaceIds)
        {
        System.out.println("=> generateBusinessInterface("+stringsAsString(interfaceIds, ":")+")");

        try
        {
            // Interface ids select the input here and the operation-id argument is null, the
            // reverse of generateParamBlock.
            ArtifactGenerator.generate(
                m_GenConfigs,
                m_AttConfigs,
                new String[] {BI_ARTIFACT},
                interfaceIds,
                null,
                m_FileRep,
                Integer.MAX_VALUE,
                null,
                m_OutputPath,
                false,
                m_Verbose);
          }
      catch(Exception e)
          {
          m_error = true;
          Object msg;
          // A CoreRuntimeException supplies its localizable string; any other exception supplies
          // its plain message.
          if(e instanceof CoreRuntimeException)
          {
              msg = ((CoreRuntimeException) e).getLocalizableString();
          }
          else
          {
            msg = e.getMessage();
          }
          // This path prints the stack trace as well; the params-block path only logs the message.
          e.printStackTrace();
          println(LStr.make("msgGenBusIntfFailed", msg, e).toString());
          }
      }

    private static String stringsAsString(String[] s, String separator)
    {
        // Example: ["A","B"] with ":" gives "A:B"; a null or empty array gives "".
        StringBuffer sb = new StringBuffer();
        if (s != null)
        {
            for (int i = 0; i < s.length; i++)
            {
                if (i > 0)
                    sb.append(separator);
                sb.append(s[i]);
            }
        }
        return sb.toString();
    }

    private void generateParamBlock(String[] interfaceIds)
    {
        try
        {
            List<String> opIds = new ArrayList<String>();
            FileRepository fr = new FileRepository(m_FileRep);
            // Loads the repository at the highest customization level, matching the level passed
            // to ArtifactGenerator.
            fr.setCustomizationLevel(Integer.MAX_VALUE);
            Interface[] intfs = ArgUtil.getInterfaces(fr,interfaceIds);
            for (int i=0; i<intfs.length; i++)
            {
                Operation[] ops = intfs[i].getOperations();
                for (int j=0; j<ops.length; j++)
                    opIds.add(intfs[i].getId() + '.' + ops[j].getName());
            }
            String[] operationIds = new String[opIds.size()];
            opIds.toArray(operationIds);
            ArtifactGenerator.generate(
                m_GenConfigs,
                m_AttConfigs,
                new String[] {PBI_ARTIFACT, PBR_ARTIFACT},
                null,
                operationIds,
                m_FileRep,
                					   Integer.MAX_VALUE,
                                       null,
                                       m_OutputPath,
                                       false,
                                       m_Verbose);
            }
        catch(Exception e)
            {
            m_error = true;
            Object msg;
            if(e instanceof CoreRuntimeException)
                msg = ((CoreRuntimeException) e).getLocalizableString();
            else
                msg = e.getMessage();
            // The stack trace is not printed on this path; only the message and exception are
            // passed to the logged text.
            println(LStr.make("msgGenParamBlocksFailed", msg, e).toString());
            }
        }

    private boolean isStrNull(String str)
        {
        // Returns true for null, empty or whitespace-only strings.
        boolean ret = true;
        if (str != null && str.trim().length() > 0)
            {
            ret = false;
            }
        return ret;
        }

    private void println(String str)
        {
        LOGGER.log(LogLevel.INFO, str);
        }

    private String getUsage() {
    	String fileSeparator = System.getProperty("file.separator");
    	// Treats the platform as Unix when the file separator is "/", choosing "sh" scripts and
    	// $NAME variables; otherwise "bat" and %NAME% are used.
    	boolean isUnix = "/".equals(fileSeparator);
    	String scriptEnding = isUnix ? "sh" : "bat";
     	String envVarBegin = isUnix ? "$" : "%";
    	String envVarEnd = isUnix ? "" : "%";

    	String msg = LStr.make("msgCodeGeneratorUsage", scriptEnding, envVarBegin, envVarEnd, fileSeparator).toString();
        return  msg;
    }

    private boolean m_error = false;
    /**
     * Defaults used when -outdir or -rep is not given.
     */
    private String  m_OutputPath = "./";
    private String  m_FileRep  = ".";
    private String[] m_ConfResPath;
    private String[] m_GenConfigs;
    private String[] m_AttConfigs;
    private boolean  m_Verbose;

    /**
     * Option names matched case-insensitively in doProcess.
     */
    private static final String OUTPUT_PATH      = "-outdir";
    private static final String INTERFACE_LIST   = "-intf";
    private static final String FILE_REPOSITORY  = "-rep";
    private static final String BUSINESS_INTERFACE  = "-b";
    private static final String PARAM_BLOCK         = "-p";
    private static final String HELP             = "-help";
    private static final String VERBOSE          = "-verbose";

    private static final Logger LOGGER = Logger.getLogger(CodeGenerator.class.getName());

    private static final String BI_ARTIFACT = "BusinessInterface";
    private static final String PBI_ARTIFACT = "ParamsBlockInputs";
    private static final String PBR_ARTIFACT = "ParamsBlockResults";
}
