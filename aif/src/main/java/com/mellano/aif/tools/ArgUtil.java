package com.mellano.aif.tools;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for use in command line parsing and convenience in evaluating
 * string arguments. Helps 'translate' a string into the appropriate object(s).
 */
public class ArgUtil
{
    
    private final static Logger LOGGER = Logger.getLogger(ArgUtil.class
            .getName());
    

    private static final String s_intfSuffix = ".intf";

    private static boolean s_errorOccurred = false;

    //-------------------------------------------------------------------------
    //
    //      PUBLIC METHODS
    //
    //-------------------------------------------------------------------------
    /**
     * Given an argument which may be a colon-separated list or a file name,
     * translates it into an array of interface names. The names are
     * converted into dot-separated path names to be valid for
     * FileRepository.loadInterface(...)
     * 
     * @param interfaceIds a colon-separated list or the name of a file with one name per line
     * @return the converted interface names
     */
    public static String[] getInterfaceNames(String interfaceIds)
    {
        // One static flag is shared by both loader methods and reset at the start of each, so
        // hasErrors reflects only the most recent call.
        s_errorOccurred = false;

        String[] ret = null;
        // Check and see if we were passed a file name or a list of names
        File file = new File(interfaceIds);
        // Any existing path is read as a list file, even if the same text was meant as a single
        // name.
        if (file.exists() == true)
        {
            BufferedReader br = null;
            List<String> lines = new ArrayList<String>();
            try
            {
                br = new BufferedReader(new FileReader(file));
                for (String line = br.readLine(); line != null; line = br
                        .readLine())
                {
                    lines.add(line);
                }
                br.close();
            }
            catch (FileNotFoundException fnfe)
            {
            // already checked this, so just trap it
            }
            catch (IOException ioe)
            {
                LOGGER.log(LogLevel.SEVERE,
                        LStr.make("expIoReadErr", interfaceIds));
                s_errorOccurred = true;
            }
            // After a read error the lines read so far are still returned. Blank lines are kept
            // and come through as empty names.
            ret = (String[]) lines.toArray(new String[lines.size()]);
        }
        else
        {
            // split names list
            ret = interfaceIds.split(SEPARATOR);
        }

        // convert all file paths into dot-separated names
        for (int i = 0; i < ret.length; i++)
        {
            // Every entry, whether from a file or from the split list, goes through the same
            // path-to-dot conversion.
            ret[i] = convertId(ret[i]);
        }
        return ret;
    }

    /**
     * Given a repository and a list of interface IDs, load the interface
     * objects(s) in arrays
     * 
     * @param interfaceIds the interface IDs to load; if null or empty, all
     * interfaces of the repository are loaded
     * @return the interfaces that could be loaded
     */
    public static Interface[] getInterfaces(FileRepository repo,
            String[] interfaceIds)
    {
        s_errorOccurred = false;

        // With no IDs the whole repository is loaded, and the error flag stays false.
        if (interfaceIds == null || interfaceIds.length == 0)
        {
            return repo.loadAllInterfaces();
        }

        Interface[] interfaces = null;
        List<Interface> intfs = new ArrayList<Interface>();
        for (int i = 0; i < interfaceIds.length; i++)
        {
            String intfId = interfaceIds[i];
            try
            {
                Interface intf = repo.loadInterface(intfId);
                intfs.add(intf);
            }
            catch (RepositoryException re)
            {
                // A failed load is logged and skipped, so the result can be shorter than the input
                // and positions need not match.
                LOGGER.log(LogLevel.SEVERE, LStr.make("expNoIntfFile",
                        intfId, repo));
                s_errorOccurred = true;
            }
        }

        interfaces = (Interface[]) intfs.toArray(new Interface[intfs.size()]);
        return interfaces;
    }

    /**
     * Returns true if an error occurred trying to build the interface set of
     * names. If true, has already logged message(s) to the global logger.
     */
    public static boolean hasErrors()
    {
        return s_errorOccurred;
    }

    /**
     * Returns true if the value passed in is null, empty or only whitespace
     */
    public static boolean isEmptyStr(String value)
    {
        boolean ret = true;
        if (value != null && value.trim().length() > 0)
        {
            ret = false;
        }
        return ret;
    }

    //-------------------------------------------------------------------------
    //
    //      PRIVATE METHODS
    //
    //-------------------------------------------------------------------------
    private static String convertId(String id)
    {
        // quick calculation first
        id = id.replaceAll("/", ".");
        // replaceAll takes a regex, so four escaped backslashes match one literal backslash.
        id = id.replaceAll("\\\\", ".");

        // Strips the suffix and then the last dotted segment, which is taken as the file's simple
        // name. For example "a/b/Foo.intf" becomes "a.b.Foo.intf", then "a.b.Foo", then "a.b". A
        // bare "Foo.intf" keeps "Foo" because no dot is left.
        if (id.endsWith(s_intfSuffix) == true)
        {
            // might have a simple interface ID with no directory... remove suffix
            id = id.substring(0, id.length() - s_intfSuffix.length());
            
            // might have something like 'some.id\foo.intf' in it or maybe some.id.intf
            int index = id.lastIndexOf(".");
            if (index != -1)
            {
                id = id.substring(0, index);                
            }
        }

        return id;
    }

    /**
     * An existing path is always valid. A path that does not exist passes only if absolute paths
     * are allowed and it is absolute.
     */
    public static boolean isValidFilePath(String filePathStr, boolean allowAbsolute)
    {
        boolean valid = false;
        
        if (isEmptyStr(filePathStr) == false)
        {
            File filePath = new File(filePathStr);
            if (filePath != null && filePath.exists() == true)
            {
                valid = true;
            }
            else if (allowAbsolute == true)
            {
                if (filePath.isAbsolute() == true)
                {
                    valid = true;
                }
            }
        }
        return valid;
    }


    //-------------------------------------------------------------------------
    //
    //      STATIC/CONSTANT FIELDS
    //
    //-------------------------------------------------------------------------
    final static String SEPARATOR = ":";

   

    //-------------------------------------------------------------------------
    //
    //      UTILITY METHODS
    //
    //-------------------------------------------------------------------------
    /**
     * Given a localized string name, compute the usage string
     * 
     * @param localizedStrName name of the usage string in the propreties
     * file
     * @return usage string
     */
    public static String getUsage(String localizedStrName)
    {
        String fileSeparator = System.getProperty("file.separator");
        // A "/" separator is taken as Unix; anything else gets the Windows forms.
        boolean isUnix = "/".equals(fileSeparator) ? true : false;
        String scriptEnding = isUnix ? "sh" : "bat";
        String envVarBegin = isUnix ? "$" : "%";
        String envVarEnd = isUnix ? "" : "%";

        // Arguments in order are script ending, variable start, variable end and separator. On
        // Unix that is "sh", "$", "" and "/"; on Windows it is "bat", "%", "%" and "\".
        String msg = LStr.make(localizedStrName, scriptEnding, envVarBegin,
                envVarEnd, fileSeparator).toString();

        return msg;
    }

    /**
     * Prints the converted names for the first argument only, one per line.
     */
    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            String[] names = ArgUtil.getInterfaceNames(args[0]);
            for (int i = 0; i < names.length; i++)
            {
                System.out.println(names[i]);
            }
        }
    }
}
