/*
 * Builds a library SDK archive from a file repository. It exports the repository to a temporary
 * SDK, then copies each entry into a temporary work folder while rewriting customization levels of
 * "0" to the library level. Finally it builds the target SDK from that folder with the chosen
 * extensions. It runs as an Ant task through execute, which needs the repository and target
 * attributes, or from the command line through main. Both paths call export, which deletes its
 * temporary folders in a finally block.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.customization.SdkFile;
import com.mellano.aif.repository.customization.SdkFileBuilder;
import com.mellano.aif.tools.AdtGenUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AifServicesLibraryExporter extends Task
{

    /**
     * Printed by main when fewer than two arguments are given, and main then returns without
     * exporting.
     */
    public static final String USAGE = "Usage: AifServicesExporter <repository_root_dir> <target_Library_SDK> [comma_tokenized_extensions] [project_dir]";

    protected String repository = null;

    protected String targetLibraryJar = null;

    protected String extensions = null;

    protected String projDir = null;

    /**
     * Both paths are canonicalized before export. The third argument is optional, and the project
     * directory is read only when exactly four arguments are given.
     */
    public static void main(String[] args)
            throws Exception
    {
        if (args == null || args.length < 2)
        {
            System.out.println(USAGE);
            return;
        }

        String root = args[0];
        File rootDir = new File(root).getCanonicalFile(); // always work with canonical files
        String target = args[1];
        File targetFile = new File(target).getCanonicalFile(); // always work with canonical files
        // For args {"rep", "lib.sar", "xml,wsdl"}, extensions is "xml,wsdl" and projDir is null.
        String extensions = args.length < 3 ? null : args[2];
        String projDir = args.length == 4 ? args[3] : null;

        AifServicesLibraryExporter exporter = new AifServicesLibraryExporter();

        exporter.export(rootDir, targetFile, extensions, projDir);
    }

    public String getRepository()
    {
        return repository;
    }

    public void setRepository(String repository)
    {
        this.repository = repository;
    }

    public String getTargetLibraryJar()
    {
        return targetLibraryJar;
    }

    public void setTargetLibraryJar(String targetLibraryJar)
    {
        this.targetLibraryJar = targetLibraryJar;
    }

    public String getExtensions()
    {
        return extensions;
    }

    public void setExtensions(String extensions)
    {
        this.extensions = extensions;
    }

    /**
     * Both attributes are checked before any work. Any Throwable from export is wrapped in a
     * BuildException so that Ant reports the build as failed.
     */
    public void execute()
            throws BuildException
    {
        if (repository == null)
        {
            throw new BuildException(LStr.make("msgLibExpRepMissing").toString());
        }
        if (targetLibraryJar == null)
        {
            throw new BuildException(LStr.make("msgLibExpLibMissing").toString());
        }
        try
        {
            export(new File(repository), new File(targetLibraryJar), extensions, projDir);
        }
        catch (Throwable th)
        {
            throw new BuildException(th);
        }
    }

    /**
     * Returns -100. This level replaces "0" in every copied entry and is also passed to the SDK
     * builder.
     */
    public int LIBRARY_SDK_CUST_LEVEL()
    {
        return -100;
    }

    public void export(File reporitoryRoot, File targetSDK, String tokonizedExtensions, String projDir) throws Exception
    {
        if (reporitoryRoot == null)
        {
            throw new IllegalArgumentException(LStr.make("msgLibExpRepMissing").toString());
        }

        String root = reporitoryRoot.getCanonicalPath();
        File tmpSdkDir = createTmpDir();
        File tmpSdkFile = new File(tmpSdkDir, "TempAifRepSdk.sar");
        File tmpWorkDir = createTmpDir();

        // Tokens split on spaces, tabs, line breaks and commas, so " xml, ,wsdl " yields ["xml",
        // "wsdl"]. A null or token-less string falls back to FileRepository.getFileExtensions().
        StringTokenizer st = (tokonizedExtensions == null) ? null : new StringTokenizer(tokonizedExtensions, " \t\r\n,");
        ArrayList<String> exts = new ArrayList<String>();
        while (st != null && st.hasMoreTokens())
            exts.add(st.nextToken());
        String[] _extensions = exts.size() > 0 ? exts.toArray(new String[0]) : FileRepository.getFileExtensions();

        FileRepository repository = null;
        FileRepository fixedRepository = null;
        SdkFile tmpSdk = null;

        try
        {
            ValidType[] types = null;
            // Valid types are looked up only when a project directory is given. If the lookup
            // fails, types stays null and the export goes on with null types.
            try
            {
            	if (projDir != null)
            		types = AdtGenUtil.getValidTypes(projDir);
            } catch (Exception ignore)
            {
            	// valid types can't be obtained; proceed without them
            }
            // export to temporary SDK
            repository = new FileRepository(root);
            tmpSdk = repository.exportToSdk(tmpSdkFile, types);

            // copy the exported entries into the work folder with customization levels set to the library level
            traversal(tmpSdk, tmpWorkDir);

            // create SDK archive out from temp folder
            fixedRepository = new FileRepository(tmpWorkDir.getCanonicalPath());
            SdkFileBuilder sdkBuilder = new SdkFileBuilder();
            sdkBuilder.buildSdkFile(fixedRepository, targetSDK, _extensions, LIBRARY_SDK_CUST_LEVEL(), types);

            System.out.println(LStr.make("msgLibExpLibCreated", targetSDK).toString());
        } finally
        {
            repository = null;
            fixedRepository = null;
            tmpSdk = null;
            System.gc();
            if (tmpSdkDir != null) recursiveDelete(tmpSdkDir);
            if (tmpWorkDir != null) recursiveDelete(tmpWorkDir);
        }
    }

    /**
     * Mirrors the source directory tree under target and rewrites each file it finds. A null
     * listing, for a non-directory or an I/O error, counts as zero entries. The mkdir result is
     * not checked.
     */
    protected void traversal(File source, File target) throws Exception
    {
        File[] content = source.listFiles();
        int len = content == null ? 0 : content.length;
        for (int ii = 0; ii < len; ii++)
        {
            File entry = content[ii];
            if (entry.isDirectory())
            {
                File innerTarget = new File(target, entry.getName());
                innerTarget.mkdir();
                traversal(entry, innerTarget);
            } else
            {
                fixSingleEntryCustLevel(entry, target);
            }
        }
    }

    protected void fixSingleEntryCustLevel(File source, File target) throws Exception
    {
        if (source == null) return;

        String sourceName = source.getName();
        // A name without a dot gives lastIndexOf -1, so ext becomes the whole name. A file named
        // exactly "aprj" is therefore skipped as well.
        int extinx = sourceName.lastIndexOf('.');
        String ext = sourceName.substring(extinx + 1);
        // project files are not copied
        if ("aprj".equals(ext))
        {
            return;
        }

        String origbaselevel = "BaseCustomizationLevel=\"0\"";
        String fixedbaselevel = "BaseCustomizationLevel=\"" + LIBRARY_SDK_CUST_LEVEL() + "\"";
        String origcustlevel = "CustomizationLevel=\"0\"";
        String fixedcustlevel = "CustomizationLevel=\"" + LIBRARY_SDK_CUST_LEVEL() + "\"";

        URL entryUrl = source.toURI().toURL();
        URLConnection conn = entryUrl.openConnection();
        InputStream is = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String s = br.readLine();
        while (s != null)
        {
            // Each line is searched once for each attribute. The base attribute must be replaced
            // first because "CustomizationLevel=\"0\"" is also a substring of it. For example,
            // BaseCustomizationLevel="0" CustomizationLevel="0" first becomes
            // BaseCustomizationLevel="-100" CustomizationLevel="0", and then the second search
            // finds only the standalone attribute. Reversing the order would rewrite the text
            // inside the base attribute instead.
            int inx = s.indexOf(origbaselevel);
            if (inx != -1) s = s.substring(0, inx) + fixedbaselevel + s.substring(inx + origbaselevel.length());
            inx = s.indexOf(origcustlevel);
            if (inx != -1) s = s.substring(0, inx) + fixedcustlevel + s.substring(inx + origcustlevel.length());

            // Lines are rejoined with the platform line separator, so original line endings are
            // replaced and the last line also gets a separator. Reading and writing use the
            // platform default charset.
            sb.append(s).append(System.getProperty("line.separator"));

            s = br.readLine();
        }
        // When the entry was opened through a jar connection, the underlying JarFile is closed as
        // well as the stream.
        is.close();
        if (conn instanceof JarURLConnection)
        {
            JarURLConnection jarcon = (JarURLConnection) conn;
            JarFile jfile = jarcon.getJarFile();
            jfile.close();
        }

        String fixedContent = sb.toString();

        // The rewritten entry keeps its original name in the target folder, and FileWriter
        // overwrites any file already there.
        File modifiedEntry = new File(target, sourceName);

        BufferedWriter writer = new BufferedWriter(new FileWriter(modifiedEntry));
        writer.write(fixedContent);
        writer.flush();
        writer.close();
    }

    protected File createTmpDir()
    {
        String tmpRoot = System.getProperty("java.io.tmpdir");
        // The folder name is the class's simple name plus System.nanoTime(), for example
        // AifServicesLibraryExporter_123456. The mkdirs result is not checked.
        String dirname = this.getClass().getSimpleName() + "_" + System.nanoTime();
        File tmpdir = new File(tmpRoot, dirname);
        tmpdir.mkdirs();
        return tmpdir;
    }

    /**
     * Works depth-first, deleting children before their parent, because File.delete fails on a
     * non-empty directory. A failed delete is printed and not thrown, so cleanup goes on with the
     * remaining entries.
     */
    protected void recursiveDelete(File file)
    {
        if (file == null) return;

        File[] entries = file.listFiles();
        int len = entries == null ? 0 : entries.length;

        for (int i = 0; i < len; i++)
        {
            recursiveDelete(entries[i]);
        }

        boolean res = file.delete();
        if (!res) System.out.println("Can't delete: " + file);
    }
}
