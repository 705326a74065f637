/*
 * Annotation view for a class-level model object that rewrites the value of each XmlSeeAlso
 * annotation. It splits the value into class names and cuts the ".class" suffix. In versioned
 * generation mode it swaps each name for its versioned class name found through the file
 * repository and VersioningHelper. It then rebuilds the list. The protected version, mode and
 * generic-name fields are only read here and feed the simple query methods.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.AnnotateableModelObject;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;

import javax.xml.bind.annotation.XmlSeeAlso;

public class ClassLevelAnnotateableModelObjectView extends AnnotateableModelObjectView
{
    protected GenerationMode m_GenerationMode;

    protected VersioningHelper m_VersioningHelper;    
    
    protected String m_version = "";
    
    protected String m_javadocVersion = "";
    
    protected String m_genericClassName = "";
    
    protected boolean m_baseIsVersioned;

    public ClassLevelAnnotateableModelObjectView(AnnotateableModelObject mo, Config config)
    {
        super(mo, config);
    }
    
    public AnnotationView[] getAnnotations()
    {
        // Cloning copies only the array; its elements are the same AnnotationView objects the
        // superclass returned, so setValue below changes those objects.
        AnnotationView[] annotations = super.getAnnotations().clone();
        if ((annotations != null) && (annotations.length > 0))
        {
            for (int i=0; i<annotations.length; i++)
            {
                AnnotationView annotation = annotations[i];
                if (annotation.getName().equals(XmlSeeAlso.class.getName()))
                {
                    // Example: "{Foo.class, Bar.class}" parses to "Foo.class" and " Bar.class";
                    // each is trimmed, cut to "Foo" and "Bar", optionally versioned, and rejoined
                    // as "({Foo.class,Bar.class})".
                    String[] seeAlsoClasses = getSeeAlsoAnnotationClasses(annotation.getValue()); // parsed annotation content
                    if ((seeAlsoClasses != null) && (seeAlsoClasses.length > 0))
                    {
                        StringBuilder sb = new StringBuilder("({");
                        for (int seeAlsoInd=0; seeAlsoInd<seeAlsoClasses.length; seeAlsoInd++)
                        {
                            String annotationClass = seeAlsoClasses[seeAlsoInd];
                            annotationClass = annotationClass.trim();
                            boolean addClassSuffix = false;
                            // Entries without ".class" are written back as they are and are never
                            // versioned; for entries with it, anything after the first ".class" is
                            // dropped.
                            int idx = annotationClass.indexOf(CLASS_SUFFIX);
                            if (idx > -1)
                            {
                                addClassSuffix = true;
                                annotationClass = annotationClass.substring(0, idx);
                                // A null config skips versioning, leaving the bare class name.
                                if ((m_config != null) && (m_config.getGenerationMode().equals(GenerationMode.VERSIONED)))
                                {
                                    annotationClass = getVersionedAnnotationClass(annotationClass);
                                }
                            }
                            sb.append(annotationClass);
                            if (addClassSuffix)
                                sb.append(CLASS_SUFFIX);
                            // Entries are joined with a comma and no space.
                            if (seeAlsoInd < seeAlsoClasses.length - 1)
                                sb.append(",");
                        }
                        sb.append("})");
                        // A null annotation value parses to an empty array, so the annotation
                        // keeps its original value.
                        annotation.setValue(sb.toString());
                    }
                }
            }
        }
        
        return annotations;
    }
    
    private String getVersionedAnnotationClass(String annotationClass)
    {
        // Falls back to the given name when there is no repository, the type is not found, the
        // helper is null, the type is not versioned, or no versioned name is returned.
        String ret = annotationClass;
        FileRepository rep = m_config.getFileRepository();
        if (rep != null)
        {
            try
            {
                DataType classType = rep.loadDataType(annotationClass, false);
                if (classType != null)
                {
                    // Uses this view's own m_VersioningHelper field, not the helper held by the
                    // config.
                    if ((m_VersioningHelper != null) && (m_VersioningHelper.isVersioned(classType)))
                    {
                        String versionedTypeStr = m_VersioningHelper.getVersionedClassName(classType);
                        if (versionedTypeStr != null)
                        {
                            ret = versionedTypeStr;
                        }
                    }
                }
            }
            catch (RepositoryException e)
            {
            }
        }
        return ret;
    }
    
    private String[] getSeeAlsoAnnotationClasses(String annotationValue)
    {
        if (annotationValue != null)
        {
            // strip the annotation qualifier surrounding the classes (in JAXB annotations, it looks like: {<class1>,<class2>, classN})
            annotationValue = annotationValue.replaceAll("[{()}]", "");
            // split always returns at least one element for a non-null string, e.g. "{}" becomes
            // one empty entry and is rewritten as "({})".
            return annotationValue.split(",");
        }
        
        return new String[0];
    }

    public boolean isVersioned()
    {
        // With the default empty version this returns false.
        return !m_version.isEmpty();
    }

    public String getVersion()
    {
        return m_version;
    }
    
    public boolean isGenericMode()
    {
        // Compares by identity; with a null mode both this and isVersionedMode return false.
        return m_GenerationMode == GenerationMode.GENERIC;
    }

    public boolean isVersionedMode()
    {
        return m_GenerationMode == GenerationMode.VERSIONED;
    }

    public String getGenericClassName()
    {
        return m_genericClassName;
    }
    
    public boolean isBaseVersioned()
    {
        return m_baseIsVersioned;
    }

    public String getJavadocVersion()
    {
        return m_javadocVersion;
    }
    
    private static final String CLASS_SUFFIX = ".class";
}
