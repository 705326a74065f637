/*
 * Adapts a Package model object for the generation templates by copying its name, description,
 * deprecation and version data when it is constructed. It also resolves the package used for
 * package-info generation, which depends on the configured generation mode, and records whether
 * the package already carries its own JAXB XmlSchema annotation. That flag suppresses
 * project-level boolean attributes in isProjectAttributeSet, which reads them from the
 * repository's project generation data.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;

import javax.xml.bind.annotation.XmlSchema;

/**
 *  View of Package model object for AIF generation tool.
 */
public class PackageView extends AnnotateableModelObjectView {

    private String name = "";
    private String desc = "";
    private boolean isDeprecated = false;
    private String deprecatedDescription = "";
    private String version = "";
    private String versionDescription = "";
    private String packageInfoClassPackage = "";
    private Config m_config;
    private FileRepository frep;
    private GenerationMode m_GenerationMode;
    private VersioningHelper m_VersioningHelper;
    private boolean isUserHasDefinedXmlSchemaAnnotation = false;


    /**
     * With a null package every string field stays "" and the config, repository, mode and helper
     * fields stay null.
     */
    public PackageView(com.mellano.aif.datamodel.Package pckg, Config config) {
        super(pckg, config);
        if (pckg != null) {
            name = pckg.getName();
            desc = pckg.getDescription();
            isDeprecated = pckg.isDeprecated();
            deprecatedDescription = pckg.getDeprecatedDescription();
            version = pckg.getPackageVersion();
            versionDescription = pckg.getPackageVersionDescription();
            m_config = config;
            frep = config.getFileRepository();
            initializePackageInfoClassPackage();
            initializeXmlSchemaFlag(pckg);
        }

    }
        
    /**
     * In VERSIONED mode the package-info package is the versioned package name produced by the
     * helper, which must be configured; in any other mode it is the plain package name.
     */
    private void initializePackageInfoClassPackage()
    {
        m_GenerationMode = m_config.getGenerationMode();
        m_VersioningHelper = m_config.getVersioningHelper();
        if(m_GenerationMode == GenerationMode.VERSIONED)
        {
            if(m_VersioningHelper == null)
            {
                throw new IllegalStateException("Package VersioningHelper is null");
            }
            packageInfoClassPackage = m_VersioningHelper.getVersionedPackageName(name);
        }
        else
        {
            packageInfoClassPackage = name;
        }
    }
    
    public String getPackageInfoClassPackage()
    { 
        return packageInfoClassPackage;
    }

    /**
     * Tells whether the project's boolean attribute is set.
     * Returns <code>false</code> if the package defines its own XmlSchema annotation.
     * @param attributeName - attribute's name
     * @param defaultValue - default value
     * @return attribute's value or <code>defaultValue</code>
     */
    public boolean isProjectAttributeSet(String attributeName, boolean defaultValue)
    {
        try
        {
            // A package-level XmlSchema annotation overrides project settings, so false is
            // returned regardless of defaultValue.
            if (isUserHasDefinedXmlSchemaAnnotation)
            {
                return false;
            }
            
            // The project is loaded from the repository on every call; a missing attribute, a
            // non-Boolean value, absent generation data or a repository error all fall back to
            // defaultValue.
            AifProject proj = frep.loadAifProject(false);
            GenerationData genData = proj.getGenerationData();
            if (genData == null)
            {
                return defaultValue;
            }
            Artifact[] artf = genData.getArtifacts();
            Object value = AIFGenerationUtils.findAttributeValueRecursive(attributeName, artf);
            if (!(value instanceof Boolean))
            {
                return defaultValue;
            }
            return (Boolean)value;
        }
        catch (RepositoryException e)
        {
            return defaultValue;
        }
    }
    
    public String getNamespace()
    {
        // GENERIC mode builds the namespace with an empty version, so packages differing only in
        // version share a namespace; every other mode includes the package version.
        if (m_GenerationMode == GenerationMode.GENERIC)
        {
            return AIFGenerationUtils.getWsNamespace(getName(), "", false);
        }
        else
        {
            return AIFGenerationUtils.getWsNamespace(getName(), getVersion(), false);
        }
    }
    
    private void initializeXmlSchemaFlag(com.mellano.aif.datamodel.Package pack)
    {
        Annotation anns[] = pack.getAnnotations();
        for (Annotation ann : anns)
        {
            // Matches the annotation's name against the fully qualified JAXB class name, so an
            // annotation stored under the short name would not set the flag.
            if (ann.getName().equals(XmlSchema.class.getName()))
            {
                isUserHasDefinedXmlSchemaAnnotation = true;
                return;
            }
        }
        isUserHasDefinedXmlSchemaAnnotation = false;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return desc;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public String getDeprecatedDescription() {
        return deprecatedDescription;
    }
    
    public String getVersion() {
        return version;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public boolean hasVersion() {
        return !version.isEmpty();
    }
    
    /**
     * True only when the package has a version and its description does not already contain a
     * version tag, so the tag is not written twice.
     */
    public boolean writeJavadocVersion() {
        return (hasVersion() && (!VersioningHelper.containsVersionTag(getDescription())));
    }    
}
