package com.mellano.aif.repository.customization;

import mellano.core.CoreRuntimeException;
import mellano.core.jdom.Document;
import mellano.core.jdom.Element;
import mellano.core.jdom.JDOMException;
import mellano.core.jdom.input.SAXBuilder;
import mellano.core.jdom.output.Format;
import mellano.core.jdom.output.XMLOutputter;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.RepositoryCustomizationException;
import com.mellano.aif.repository.RepositoryException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Can be used to manage the customization of configuration XML files.
 * 
 */
public class CustomizationManager {

    /**
     * Upper bound on the levels getCustomizationFiles scans. A larger requested level is clamped
     * to 20, so files for level 21 and above are never applied.
     */
    private final static int MAX_CUSTOMIZATION_LEVEL    = 20;

    private String           m_baseExtension;

    private String           m_customExtension;

    private int              m_custLevel;

    private File             m_root;

    private SdkFile[]        m_custPath;

    private Customizer       m_Customizer;

    public static final String CUSTOMIZATION_PROPERTY_NAME_SUFFIX = "X"; //$NON-NLS-1$

    /**
     * Constructor.
     * 
     * @param baseFileExt
     *            the file extension of the base configuration file.
     * @param custFileExt
     *            the file extension of the customization files.
     * @param customizationLevel
     *            the customization level.
     * @param root
     *            the directory under which the customization files can be
     *            found. The tree under this directory should contain
     *            sub-directories matching the destribution directories in
     *            configuration. i.e. "config" or "service-config".<br>
     * <br>
     * Note that the root directory can be <code>null</code>. In this case
     * the customization files are expected to be found inside the SDK files
     * that reside under the customization path.
     * @param customizationPath
     *                            A list of SDK files which are used as an
     *                            additional non full featured file system
     *                            that contains customization files. The
     *                            directory structure is the same as the one
     *                            in the root directory.
     */
    public CustomizationManager(
        String    baseFileExt,
        String    custFileExt,
        int       customizationLevel,
        File      root,
        SdkFile[] customizationPath)
    {
        m_baseExtension = baseFileExt;
        m_customExtension = custFileExt;
        m_custLevel = customizationLevel;
        if (root != null)
        {
            try
            {
                // The root is canonical so that getRootRelativePath can compare it with canonical
                // parent directories using equals.
                m_root = root.getCanonicalFile();
            }
            catch (IOException ioex)
            {
                throw new CoreRuntimeException(ioex);
            }
        }
        // A null path is treated as an empty one, so the loops below need no null case.
        if (customizationPath == null)
        {
            customizationPath = new SdkFile[0];
        }
        // Only the array is cloned, so later changes to the caller's array do not change the
        // lookup order. The SdkFile objects themselves are shared.
        m_custPath = (SdkFile[])customizationPath.clone();
        m_Customizer = new Customizer();
    }

    /**
     * Load an XML document using the customization level of this manager
     * instance.
     * 
     * @param baseFile
     *            the base configuration file.
     * 
     * @return the customized XML document.
     * 
     * @throws RepositoryException
     */
    public Document load(File baseFile)
        throws RepositoryException
    {
        Document retval = load(baseFile, m_custLevel);
        return retval;
    }

    /**
     * Load an XML document using the customization level provided by the given
     * argument.
     * 
     * @param baseFile
     *            the base configuration file.
     * @param customizationLevel
     *            the desired customization level.
     * @return the customized XML document.
     * 
     * @throws RepositoryException
     */
    public Document load(File baseFile, int customizationLevel)
        throws RepositoryException
    {
        // The base file is resolved first, so an entry found in the customization path wins over
        // the file on disk.
        baseFile = getBaseFile(baseFile);
        Document retval = customize(baseFile, customizationLevel);
        return retval;
    }

    /**
     * Saves the given XML document.
     * 
     * @param doc
     *            the XML document to save.
     * @param baseFile
     *            the actual configuration file to write. Note that if the file
     *            has previous customization information, the document will be
     *            saved as a customization of the base.
     * 
     * @throws RepositoryException
     */
    public void save(Document doc, File baseFile)
        throws RepositoryException
    {
        save(doc, baseFile, null);
    }

    /**
     * Saves the given XML document.
     * 
     * @param doc
     *            the XML document to save.
     * @param baseFile
     *            the actual configuration file to write. Note that if the file
     *            has previous customization information, the document will be
     *            saved as a customization of the base.
     * @param prevDoc
     *            the previous version of the configuration loaded by the
     *            manager. Might be <code>null</code> if it is not available
     *            and in this case, the manager will reload the old document.
     * 
     * @throws RepositoryException
     */
    public void save(Document doc, File baseFile, Document prevDoc)
        throws RepositoryException
    {
        // The extension is checked up front because getCustomizationFile strips m_baseExtension
        // from the name to build the customization file name.
        if (!baseFile.toString().endsWith(m_baseExtension))
        {
            throw new RepositoryException(
                LStr.make("expBadFileName", baseFile, m_baseExtension)); //$NON-NLS-1$
        }
        baseFile = getBaseFile(baseFile);
        // An existing base at this manager's level is overwritten as a whole. One at a lower level
        // only gets a diff, written to the file for this level. A missing base is written in full
        // and tagged with this level.
        if (baseFile.isFile())
        {
            Element oldRoot = readXml(baseFile).getRootElement();
            int fileCustLevel =
                CustomizationUtils.getCustomizationLevel(oldRoot);
            // A base written at a higher level than this manager cannot be edited from it.
            if (fileCustLevel > m_custLevel)
            {
                throw new RepositoryCustomizationException(
                    LStr.make(
                        "expBadCustomizationLevel", //$NON-NLS-1$
                        Integer.toString(fileCustLevel),
                        baseFile,
                        Integer.toString(m_custLevel)));
            }
            if (fileCustLevel == m_custLevel)
            {
                /*
                 * Override the base
                 */
                setCustomizationLevel(doc.getRootElement(), m_custLevel);
                writeXml(doc, baseFile);
            }
            else
            {
                Document oldDoc;
                if (prevDoc == null)
                {
                    // The old document is built up to level m_custLevel - 1, so the diff holds
                    // only this level's changes. Since fileCustLevel < m_custLevel here, customize
                    // cannot reject that level.
                    oldDoc = customize(baseFile, m_custLevel - 1);
                }
                else
                {
                    oldDoc = prevDoc;
                }
                Element cust =
                    m_Customizer.createCustomization(
                        oldDoc.getRootElement(),
                        doc.getRootElement());
                File custFile = getCustomizationFile(baseFile, m_custLevel);
                writeXml(new Document(cust), custFile);
            }
        }
        else
        {
            setCustomizationLevel(doc.getRootElement(), m_custLevel);
            writeXml(doc, baseFile);
        }
    }

    /**
     * Returns an handler to the base configuration file out of the base file
     * name.
     * 
     * @param baseFile
     *            the file handler that represents the file.
     * 
     * @return a file handler for the base configuration file.
     * 
     * @throws RepositoryException
     */
    public File getBaseFile(File baseFile)
        throws RepositoryException
    {
        String rootRelativePath = getRootRelativePath(baseFile);
        if (rootRelativePath != null)
        {
            // For a disk file under the root, getRootRelativePath ends with "/". For example,
            // root/config/a.xml gives "config/" + "a.xml".
            String name = rootRelativePath + baseFile.getName();
            for (int i = 0, custLen =
                (m_custPath == null) ? 0 : m_custPath.length; i < custLen; ++i)
            {
                SdkFile sdk = m_custPath[i];
                // The first SDK in path order that contains the name wins, and the loop stops
                // there.
                if (sdk.contains(name))
                {
                    try
                    {
                        baseFile = sdk.getEntryFile(name);
                        break;
                    }
                    catch (IOException iex)
                    {
                        // An entry that is listed but cannot be opened fails the lookup instead of
                        // falling back to the disk file.
                        throw new RepositoryException(null, iex);
                    }
                }
            }
        }
        return baseFile;
    }

    private Document customize(File baseFile, int custLevel)
        throws RepositoryException
    {
        Document retval = readXml(baseFile);
        Element baseElem = retval.getRootElement();
        // The file's own level is read before setBaseCustomizationLevel is called and is what the
        // checks below use.
        int fileCustLevel =
            CustomizationUtils.getCustomizationLevel(baseElem);
        CustomizationUtils.setBaseCustomizationLevel(baseElem);
        // When the file is already at the requested level, no customization files are applied.
        if (fileCustLevel != custLevel)
        {
            if (fileCustLevel > custLevel)
            {
                throw new RepositoryCustomizationException(
                    LStr.make(
                        "expBadCustomizationLevel", //$NON-NLS-1$
                        Integer.toString(fileCustLevel),
                        baseFile,
                        Integer.toString(custLevel)));
            }
            // Files come back in ascending level order, so each level is applied on top of the
            // result of the lower ones.
            List custs = getCustomizationFiles(baseFile, custLevel);
            for (int i = 0; i < custs.size(); ++i)
            {
                Document custd = readXml((File)custs.get(i));
                m_Customizer.applyCustomization(
                    baseElem,
                    custd.getRootElement());
            }

        }

        return retval;
    }

    /**
     * Returns the existing customization files of the given base file for all
     * levels from 0 up to the given level.
     * 
     * @param baseFile
     *            the base configuration file.
     * @param custlevel
     *            the highest customization level to look for.
     * @return the list of existing customization files.
     */
    public List getCustomizationFiles(File baseFile, int custlevel)
    {
        // A negative level yields an empty list. Levels whose file is missing, or could not be
        // resolved (null), are skipped.
        if (custlevel > MAX_CUSTOMIZATION_LEVEL)
        {
            custlevel = MAX_CUSTOMIZATION_LEVEL;
        }
        List result = new ArrayList();
        for (int level = 0; level <= custlevel; ++level)
        {
            File custFile = getCustomizationFile(baseFile, level);
            if ((custFile != null) && custFile.exists())
            {
                result.add(custFile);
            }
        }
        return result;
    }

    /**
     * For example, name "a[1]" gives "a\[1\]-([0-9])" followed by the extension. Only square
     * brackets are escaped, and the level group is a single digit.
     */
    private Pattern getCustomizationPattern(
        String name,
        String extension)
    {
        /*
         * Escape any braket that appears.
         */
        if (name.indexOf('[') != -1)
        {
            name = name.replace("[", "\\["); //$NON-NLS-1$//$NON-NLS-2$
        }
        if (name.indexOf(']') != -1)
        {
            name = name.replace("]", "\\]"); //$NON-NLS-1$//$NON-NLS-2$
        }
        return Pattern.compile(name + "-([0-9])" + extension); //$NON-NLS-1$
    }

    /**
     * A name that does not match the pattern counts as level 0.
     */
    private int getFileCustomizationLevel(Pattern p, File f)
    {
        Matcher m = p.matcher(f.getName());
        if (m.matches())
        {
            return Integer.parseInt(m.group(1));
        }
        return 0;
    }

    private void setCustomizationLevel(Element e, int i)
    {
        e.setAttribute(
            "CustomizationLevel", //$NON-NLS-1$
            Integer.toString(i));
    }
    
    /**
     * Checks if the loaded document can be saved.
     * 
     * @return always <code>false</code>.
     */
    public boolean isSaveable(File baseFile)
    {
        return false;
    }
    
    /**
     * Parent directories are created so that a customization file can be written where none
     * existed yet. An existing file is replaced.
     */
    private void writeXml(Document doc, File f)
        throws RepositoryException
    {
        try
        {
            XMLOutputter outputter =
                new XMLOutputter(Format.getPrettyFormat());
            File parent = f.getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            FileOutputStream output = new FileOutputStream(f);
            outputter.output(doc, output);
            output.close();
        }
        catch (IOException e)
        {
            throw new RepositoryException(
                LStr.make("expIoWriteErr", f.toString()), //$NON-NLS-1$
                e);
        }
    }

    private Document readXml(File inFile)
        throws RepositoryException
    {
        SAXBuilder builder = new SAXBuilder();

        try
        {
            // Reading goes through a URL connection with caching off, so repeated reads see the
            // current content rather than a cached copy.
            URLConnection uc = inFile.toURL().openConnection();
            uc.setUseCaches(false);
            Document doc = builder.build(uc.getInputStream());
            return doc;
        }
        catch (JDOMException e)
        {
            throw new RepositoryException(
                LStr.make("expBadXml", inFile), //$NON-NLS-1$
                e);
        }
        catch (IOException e)
        {
            throw new RepositoryException(
                LStr.make("expIoReadErr", inFile),
                e); //$NON-NLS-1$
        }
    }
    
    /**
     * Get a customization file corresponding to a given base file name and
     * a customization level.
     * 
     * @param baseFile
     *            the base configuration file handler.
     * @param custLevel
     *            the customization level for which to generate/find a file
     *            handler.
     * 
     * @return the file handler for the customization file.
     */
    public File getCustomizationFile(File baseFile, int custLevel)
    {
        // The name must contain m_baseExtension, or substring gets -1 and throws. For example,
        // "app.xml" with extensions ".xml" and ".cxml" at level 2 gives "app-2.cxml".
        String filename = baseFile.getName();
        int suffix = filename.lastIndexOf(m_baseExtension);
        String basename = filename.substring(0, suffix);
        String custFileName =
            basename
                + "-" //$NON-NLS-1$
                + Integer.toString(custLevel)
                + m_customExtension;
        File canonBase = null;
        try
        {
            // On a canonicalization failure this returns null, and getCustomizationFiles skips
            // null.
            canonBase = baseFile.getCanonicalFile();
        }
        catch (IOException iex)
        {
            iex.printStackTrace();
            return null;
        }
        String relativePath = getRootRelativePath(canonBase);
        File custFile = null;
        // A relative path of "config/" or "config" both give "config/app-2.cxml". An empty path
        // gives "app-2.cxml".
        String relativeName =
            ((relativePath == null) || (relativePath.length() == 0))
                ? custFileName
                : relativePath.endsWith("/") //$NON-NLS-1$
                    ? relativePath + custFileName
                    : relativePath + "/" + custFileName; //$NON-NLS-1$
        // The SDKs are searched only when the file lies under the root or inside an SDK. The first
        // SDK holding the name wins.
        for (int i = 0, custPathLen =
            (m_custPath == null) ? 0 : m_custPath.length; (i < custPathLen)
            && (relativePath != null)
            && (custFile == null); ++i)
        {
            SdkFile sdk = m_custPath[i];
            if (sdk.contains(relativeName))
            {
                try
                {
                    custFile = sdk.getEntryFile(relativeName);
                }
                catch (IOException iex)
                {
                    iex.printStackTrace();
                    return null;
                }
            }
        }
        if (custFile == null)
        {
            // The fallback file may not exist, and callers check that. With a null root,
            // File(null, name) is resolved against the working directory.
            custFile = new File(m_root, relativeName);
        }
        return custFile;
    }

    /**
     * Returns the root relative path for the given file.<br>
     * <br>
     * The root relative path is the path that should come before the file name
     * and represents the hierarchy of the file relative to the root.<br>
     * For example, the file a/b/c/file.txt where a is the root directory
     * has the root relative path b/c/<br>
     * If the file is directly under the root directory, then the returned value
     * will be an empty string.<br>
     * If the file is not under the root, then the value returned is
     * <code>null</code>
     * 
     * @param file
     *            the file from which to calculate the root relative path.
     * @return the root relative path described above.
     */
    protected String getRootRelativePath(File file)
    {
        // For an SDK entry "config/a.xml" the result is "config", with no trailing slash. A
        // top-level entry "a.xml" makes inx 0 and the result "".
        String relativePath = ""; //$NON-NLS-1$
        if (file instanceof SdkFileEntryFile)
        {
            String path = ((SdkFileEntryFile)file).getEntryPath();
            int inx = path.lastIndexOf('/');
            if (inx == -1)
            {
                inx = 0;
            }
            relativePath = path.substring(0, inx);
        }
        else
        {
            try
            {
                // If canonicalization fails, the error is printed and the path is walked as given.
                file = file.getCanonicalFile();
            }
            catch (Throwable th)
            {
                th.printStackTrace();
            }
            boolean relativePathFound = false;
            File parent = file.getParentFile();
            // With no root, a disk file always yields null. For root/b/c/file.txt, the loop
            // prefixes "c/" and then "b/", giving "b/c/".
            while ((m_root != null) && (!relativePathFound) && (parent != null))
            {
                if (parent.equals(m_root))
                {
                    relativePathFound = true;
                }
                else
                {
                    relativePath = parent.getName() + "/" + relativePath; //$NON-NLS-1$
                    parent = parent.getParentFile();
                }
            }
            if (!relativePathFound)
            {
                relativePath = null;
            }
        }
        return relativePath;
    }
}
