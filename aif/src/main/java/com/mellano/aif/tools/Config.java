/*
 * Carries code generation settings between the tools. The repository, output path, method flag,
 * valid types and two BC ADT flags are fixed at construction. The JDK version, generation mode and
 * versioning helper are set afterwards through setters.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.VersioningHelper;

public class Config
{

    public Config(FileRepository frep, String outDir, boolean isMethod, ValidType[] validTypes, boolean immutable_BC, boolean dirtyField_BC)
    {
        m_FileRepository = frep;
        m_bBCADTImmutable = immutable_BC;
        m_bBCADTDirtyField = dirtyField_BC;
        m_outputPath = outDir;
        m_isMethod = isMethod;
        m_validTypes = validTypes;
    }

    public Config(String outDir, boolean isMethod, ValidType[] validTypes, boolean immutable_BC, boolean dirtyField_BC)
    {
        // Leaves the repository null, so getFileRepository returns null and versioned annotation
        // lookup falls back to plain class names.
        this(null, outDir, isMethod, validTypes, immutable_BC, dirtyField_BC);
    }

    public FileRepository getFileRepository()
    {
        return m_FileRepository;
    }

    public boolean isIsMethod()
    {
        return m_isMethod;
    }

    public boolean isAutoGen()
    {
        return m_bGenCode;
    }

    public String getOutputPath()
    {
        return m_outputPath;
    }

    public String getheaderFilepath()
    {
        return m_headerFilePath;
    }

    public int customLevel()
    {
        return m_customLevel;
    }

    public ValidType[] getValidTypes()
    {
        return m_validTypes;
    }

    // a null or blank version falls back to "5.0"
    public void setJdkVersion(String jver)
    {
        // The value is stored as given, without trimming, when it is not blank.
        if (jver == null || jver.trim().length() <= 0) jver = "5.0";
        m_JdkVersion = jver;
    }

    public String getJdkVersion()
    {
        return m_JdkVersion;
    }

    public boolean isJdk14()
    {
        // Exact string match, so "1.4.2" or " 1.4" do not count as 1.4.
        return (m_JdkVersion.equals("1.4"));
    }

    public boolean isBCADTImmutable()
    {
        return m_bBCADTImmutable;
    }

    public boolean isBCADTDirtyField()
    {
        return m_bBCADTDirtyField;
    }

    public void setGenerationMode(GenerationMode generationMode)
    {
        m_generationMode = generationMode;
    }

    public void setVersioningHelper(VersioningHelper versioningHelper)
    {
        m_versioningHelper = versioningHelper;
    }

    public GenerationMode getGenerationMode()
    {
        return m_generationMode;
    }

    public VersioningHelper getVersioningHelper()
    {
        return m_versioningHelper;
    }

    private boolean m_bBCADTImmutable = false;
    private boolean m_bBCADTDirtyField = false;
    private boolean m_isMethod = false;
    private boolean m_bGenCode = false;
    private String  m_outputPath = "";
    private String  m_headerFilePath = "";
    private int     m_customLevel = 0;
    /**
     * The constructors always overwrite this default with the array they receive, even a null one.
     */
    private ValidType[] m_validTypes = AdtGenUtil.EMPTY_VALID_TYPES;
    private String m_JdkVersion = "5.0";
    /**
     * Null until setGenerationMode is called.
     */
    private GenerationMode m_generationMode;
    private VersioningHelper m_versioningHelper;
    private FileRepository m_FileRepository;
}
