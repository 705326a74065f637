/*
 * Finds fields whose types are in the service descriptor's hidden-class list and either marks them
 * with XmlTransient or reports that the user must do so. handle() installs a class loader over the
 * artifact-generation classpath, then walks each operation's input and output parameter types and
 * the descriptor's extra classes. Types known to the data model are walked through their fields
 * and XmlSeeAlso subclasses by isHiddenTypeADTRecurse. Other classes are loaded by reflection and
 * walked by isHiddenTypeNotADTRecurse, and the two recursions meet in searchHiddenTypeInternal. A
 * shared visited set stops cycles, and the hidden set filled at the start decides what counts as
 * hidden.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.Util;
import com.mellano.aif.tools.awsi2jaxws.AnnotationCreator;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationFatalException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Message.Level;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;

public class HiddenClassMigHandler extends MigHandler
{
    /**
     * Fully qualified annotation name that is added to data-model fields and quoted in every
     * action message.
     */
    public final static String XML_TRANSIENT_ANNOTATION_CLASS = "javax.xml.bind.annotation.XmlTransient";
    
    /**
     * Obtained from AnnotationCreator.get with this handler's repository; it adds the XmlTransient
     * property annotation to a data-model field.
     */
    private AnnotationCreator m_annotationCreator = null;
    /**
     * Stays null until handle() calls initNativeTypesHash, so isJavaType, and with it every search
     * method, must only run from within handle().
     */
    private HashSet<String> m_nativeTypesHash = null;
    /**
     * Type names visited by the two recursive checks. A name is marked on its first check and kept
     * for the handler's lifetime, so a later reference to the same name returns false instead of
     * being expanded, reported or annotated again.
     */
    private HashSet<String> typeSearchedHash = new HashSet<String>();

    /**
     * Class names from the descriptor's hidden-class list; isHiddenCls matches them by exact
     * string.
     */
    private HashSet<String> hiddenClassMap = new HashSet<String>();
    
    public HiddenClassMigHandler(WSDescriptor ws_desriptor,Reporter reoprter, Interface intf, FileRepository rep)
    {
        super(ws_desriptor, reoprter, rep, intf);
        m_annotationCreator = AnnotationCreator.get(rep, this);
    }

    public void handle() throws AwsiMigrationFatalException
    {
        // Saved so the finally block can restore it even when a fatal exception ends the walk.
        ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            URL[] classLoadUrls = getClassesUrlPaths();

            if (classLoadUrls != null)
            {
                // isHiddenTypeNotADTRecurse loads classes through the context loader, so the
                // generation classpath must be visible here, while the original loader stays the
                // parent for everything else.
                Thread.currentThread().setContextClassLoader(
                    new URLClassLoader(classLoadUrls, originalLoader));
            }

            initNativeTypesHash();

            Interface m_intf = null;
            // Operations are walked only when the source is an Interface; otherwise the hidden set
            // is filled and nothing else happens.
            if (source instanceof com.mellano.aif.datamodel.Interface)
            {
                m_intf = (com.mellano.aif.datamodel.Interface) source;
            }

            Operation[] operations = null;
            Input[] inputParams = null;
            Output[] outputParams = null;

            String[] hiddenClsArray = m_WsDescriptor.getHiddenClasses();

            // With no hidden classes nothing can match, so the walk is skipped entirely.
            if (hiddenClsArray != null && hiddenClsArray.length > 0)
            {
                for (String hiddenClass : hiddenClsArray)
                {
                    hiddenClassMap.add(hiddenClass);
                }

                if (m_intf != null)
                {
                    operations = m_intf.getOperations();
                    for (Operation oper : operations)
                    {
                        inputParams = oper.getInputParameters();
                        searchHiddenFields(inputParams);

                        outputParams = oper.getOutputParameters();
                        searchHiddenFields(outputParams);

                        // Extra classes are searched again for every operation: their own fields
                        // are rescanned each time, while nested types are skipped after their
                        // first visit.
                        String[] wsDescExtClsArr = m_WsDescriptor.getExtraClasses();
                        searchHiddenFields(wsDescExtClsArr);
                    }
                    
                }
            }
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
    }
    
    private void searchHiddenFields(String[] clsNameArray) throws AwsiMigrationFatalException
    {
        if (clsNameArray == null)
            return;
        
        for (String clsName : clsNameArray)
        {
            searchHiddenField(clsName);
        }
    }

    private void initNativeTypesHash()
    {
        m_nativeTypesHash = new HashSet<String>();

        String[] nativeTypes = { "boolean", "byte", "char", "double", "float", "int", "long", "short" };

        for (String nativeType : nativeTypes)
        {
            m_nativeTypesHash.add(nativeType);
        }
    }

    /**
     * Unlike the String[] overload, this one has no null check, so operations must return non-null
     * parameter arrays.
     */
    private void searchHiddenFields(Parameter[] params) throws AwsiMigrationFatalException
    {
        String paramDtID = null;

        for (Parameter param : params)
        {
            paramDtID = param.getDataType();
            searchHiddenField(paramDtID);
        }
    }

    /**
     * Handles one top-level type. It is not checked against the visited set, so its own fields are
     * scanned on every call, and each non-Java field type goes to searchHiddenTypeInternal with
     * this DataType as owner so that the field can be annotated. A type unknown to the data model
     * is inspected by reflection instead.
     */
    private void searchHiddenField(String typeId) throws AwsiMigrationFatalException
    {
        DataType paramDt = null;
        Field[] paramfields = null;

        typeId = validateClsTypeName(typeId);

        if (typeId == null || typeId.length() == 0)
            return;

        if (isJavaType(typeId))
            return;

        paramDt = loadDataType(typeId);

        if (paramDt != null)
        {
            try
            {
                paramfields = paramDt.getFields();

                if (paramfields.length > 0)
                {
                    for (Field field : paramfields)
                    {
                        String fieldType = validateClsTypeName(field.getType());

                        if (fieldType == null || fieldType.length() == 0)
                            continue;

                        if (isJavaType(fieldType))
                            continue;

                        searchHiddenTypeInternal(paramDt, field, fieldType);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while walking a data-model type is reported and then ends the whole
                // migration as fatal.
                String action = LStr.make("actionHiddenClassMig").toString();
                reportMessage(Level.Error, action, LStr.make("errMigFailure").toString());
                throw new AwsiMigrationFatalException(e);
            }
        }
        else
        {
            try
            {
                // When the top-level type itself is hidden, there is no owning field to annotate,
                // so it is reported with its own name in both message positions.
                if (isHiddenTypeNotADTRecurse(typeId))
                {
                    String action = LStr.make("actionHiddenClassMig").toString();
                    String detailedAction = 
                        prepareDetailedAction("requiredActionPropertyAnnotCreation", typeId, typeId);
                    reportMessage(Message.Level.RequiredAction, action, detailedAction);
                }
            }
            catch (Exception e)
            {
                // Unlike the data-model branch, the error is reported but not rethrown, so the
                // search continues with the next type.
                String action = LStr.make("actionHiddenClassMig").toString();
                reportMessage(Level.Error, action, LStr.make("errMigFailure").toString());
            }
        }
    }

    /**
     * Primitives are Java types. Undotted names count when java.lang has them, e.g. "String"
     * resolves to java.lang.String and is true, while "Customer" fails to load and is false.
     * Dotted names count only under java. or javax.
     */
    private boolean isJavaType(String cls_type)
    {
        if (m_nativeTypesHash.contains(cls_type) == true)
            return true;
        if (cls_type.indexOf(".") == -1)
        {
            String javaLangPkg = "java.lang.";
            String javaLangCls = javaLangPkg + cls_type;

            try
            {
                // Class.forName resolves against this class's own loader, not the context loader,
                // which suffices for java.lang classes.
                Class forName = Class.forName(javaLangCls);
                return true;
            }
            catch (ClassNotFoundException e)
            {
                return false;
            }

        }
        else if (cls_type.startsWith("java.") == true || cls_type.startsWith("javax.") == true)
            return true;

        return false;
    }

    /**
     * The visited check uses the raw argument while loading uses the normalized name. Child fields
     * are checked before the XmlSeeAlso subclasses, and whether this type is itself hidden is
     * decided only after both walks.
     */
    private boolean isHiddenTypeADTRecurse(String field) throws Exception
    {
        String fieldType = validateClsTypeName(field);

        if (fieldType == null || fieldType.length() == 0)
            return false;

        if (isTypeSearched(field))
            return false;

        DataType fieldDataType = loadDataType(fieldType);

        Field[] children = fieldDataType.getFields();
        Annotation[] typeAnnotations = fieldDataType.getAnnotations();

        if (children != null && children.length > 0)
        {
            for (Field child : children)
            {
                String childType = validateClsTypeName(child.getType());

                if (childType.length() == 0)
                    continue;

                if (isJavaType(childType))
                {
                    continue;
                }

                // Passes this type as owner so that a hidden child field can receive the
                // annotation.
                searchHiddenTypeInternal(fieldDataType, child, childType);
            }
        }

        // check XmlSeeAlso annotation
        for (Annotation annotation : typeAnnotations)
        {
            if (annotation.getName().equals(XmlSeeAlso.class.getName()))
            {
                // For example, "{A.class, b.B.class}" yields "A" and "b.B" after trimming and
                // cutting at ".class"; entries without ".class" are ignored.
                String[] seeAlsoClasses = prepareSeeAlsoAnnotationClasses(annotation.getValue());

                if (seeAlsoClasses == null)
                    continue;

                for (String annotationClass : seeAlsoClasses)
                {
                    annotationClass = annotationClass.trim();
                    int idx = annotationClass.indexOf(".class");
                    
                    if (idx > -1)
                    {
                        annotationClass = annotationClass.substring(0, idx);
                        // No field is passed, so a hidden subclass known to the data model is only
                        // traversed, never annotated, while a plain-class one is reported by its
                        // type name.
                        searchHiddenTypeInternal(fieldDataType, null, annotationClass);
                    }
                }
            }
        }
        
        return isHiddenCls(fieldType);
    }

    /**
     * Chooses the branch by whether the type loads as a DataType: data-model types may be
     * annotated on the owner's field, and others can only be reported as required actions.
     */
    private void searchHiddenTypeInternal(DataType fieldDataType, Field child, String childTypeStr)
        throws Exception, RepositoryException, AwsiMigrationException
    {
        DataType childDt = null;
        if (childTypeStr != null && childTypeStr.length() > 0)
        {
            childDt = loadDataType(childTypeStr);
        }

        if (childDt != null)
        {
            if (isHiddenTypeADTRecurse(childTypeStr))
            {
                // The annotation goes on the owner's field, not on the hidden type; without both
                // an owner and a field nothing is changed.
                if(fieldDataType != null && child != null)
                {
                    m_annotationCreator.addPropertyAnnotation(fieldDataType, child, XML_TRANSIENT_ANNOTATION_CLASS, null);
                    // Persists the owner after the annotation is added, before the applied action
                    // is reported.
                    handleObjectSave(fieldDataType);
                    
                    String action = LStr.make("actionHiddenClassMig").toString();
                    String detailedAction = 
                        prepareDetailedAction("appliedActionPropertyAnnotCreation", fieldDataType.getId(), Util.toAccessorName(child.getName()));
                    reportMessage(Level.AppliedAction, action, detailedAction, fieldDataType);
                }
            }
        }
        else
        {
            if (isHiddenTypeNotADTRecurse(childTypeStr))
            {
                String action = LStr.make("actionHiddenClassMig").toString();
                String detailedAction = 
                    prepareDetailedAction("requiredActionPropertyAnnotCreation", fieldDataType.getName(),
                        child != null ? Util.toAccessorName(child.getName()) : childTypeStr);
                reportMessage(Level.RequiredAction, action, detailedAction);
            }
        }
    }

    /**
     * Check and mark in one step: returns false and records the name on the first call, and
     * returns true on every later call.
     */
    private boolean isTypeSearched(String type)
    {
        if (typeSearchedHash.contains(type))
            return true;

        typeSearchedHash.add(type);

        return false;
    }
    
    /**
     * Strips all braces and splits on commas; a null value gives an empty array.
     */
    private String[] prepareSeeAlsoAnnotationClasses(String annotationValue)
    {
        if(annotationValue != null)
        {
            annotationValue = annotationValue.replaceAll("[{}]", "");
            return annotationValue.split(",");
        }
        
        return new String[0];
    }
    
    /**
     * Marks the raw name before normalizing it, which is the reverse of isHiddenTypeADTRecurse.
     * Its members are walked with both recursions, and each hidden member is reported with this
     * class as owner.
     */
    private boolean isHiddenTypeNotADTRecurse(String cls) throws Exception
    {
        if (isTypeSearched(cls))
            return false;

        String clsType = validateClsTypeName(cls);

        if (clsType == "")
            return false;

        java.lang.reflect.Field[] fields = null;
        try
        {
            // Uses the context loader that handle() installed, so generation-classpath classes
            // resolve here.
            Class clazz = Thread.currentThread().getContextClassLoader().loadClass(clsType);
            fields = clazz.getDeclaredFields();
        }
        catch (ClassNotFoundException e)
        {
            String action = LStr.make("actionHiddenClassMig").toString();
            reportMessage(Level.Error, action, LStr.make("errClassNotFound", clsType).toString());
            // A class that cannot be loaded is reported and raised as fatal; the caller in
            // searchHiddenField catches it and reports it again.
            throw new AwsiMigrationFatalException(e);
        }

        if (fields != null)
        {
            for (java.lang.reflect.Field field : fields)
            {
                // Reflection names arrays in descriptor form, e.g. "[Lcom.x.Foo;" becomes
                // "com.x.Foo", and a primitive array such as "[I" becomes empty and is skipped.
                String fieldType = validateClsTypeName(field.getType().getName());

                if (fieldType == "")
                    continue;

                if (isJavaType(fieldType) == true)
                    continue;

                DataType fieldDt = loadDataType(fieldType);

                if (fieldDt != null)
                {
                    // Reflection gives no data-model field to annotate, so hidden members of plain
                    // classes are only reported as required actions.
                    if (isHiddenTypeADTRecurse(fieldType))
                    {
                        String action = LStr.make("actionHiddenClassMig").toString();
                        String detailedAction = 
                            prepareDetailedAction("requiredActionPropertyAnnotCreation", clsType, fieldType);
                        reportMessage(Message.Level.RequiredAction, action, detailedAction);
                    }
                }
                else
                {
                    if (isHiddenTypeNotADTRecurse(fieldType))
                    {
                        String action = LStr.make("actionHiddenClassMig").toString();
                        String detailedAction = 
                            prepareDetailedAction("requiredActionPropertyAnnotCreation", clsType, fieldType);
                        reportMessage(Message.Level.RequiredAction, action, detailedAction);
                    }
                }
            }
        }

        return isHiddenCls(clsType);

    }

    /**
     * Reduces array names to their element type: "[Lcom.x.Foo;" loses the first two characters and
     * the trailing one to give "com.x.Foo", "Foo[]" gives "Foo", "[I" gives "", and names without
     * brackets are returned unchanged.
     */
    private String validateClsTypeName(String cls)
    {
        // Get array element types and remove array indexing characters
        int firstOpenBracket = cls.indexOf("[");

        if (firstOpenBracket == 0)
        {
            String clsType = cls.substring(2);

            if (clsType.length() > 1)
                return clsType.substring(0, clsType.length() - 1);
            else
                return "";
        }
        else if (firstOpenBracket > 0)
            return cls.substring(0, firstOpenBracket);
        else
            return cls;
    }

    /**
     * Shortens both names to the part after the last dot, e.g. "com.x.Order" and "com.x.Item" give
     * "Order" and "Item()", then fills the message for the given resource key.
     */
    private String prepareDetailedAction(String action, String cls, String fieldType)
     {
        int lastDot = cls.lastIndexOf(".");
        String clsShortName = cls.substring(lastDot + 1);
        
        lastDot = fieldType.lastIndexOf(".");
        String fieldTypeShortName = fieldType.substring(lastDot + 1) + "()";
        
        return LStr.make(action, XML_TRANSIENT_ANNOTATION_CLASS, clsShortName, fieldTypeShortName).toString();
    }
    
    private boolean isHiddenCls(String cls)
    {
        if (hiddenClassMap.contains(cls))
            return true;

        return false;
    }

    @Override
    public String getActionDesc()
    {
        return LStr.make("actionHiddenClassMig").toString();
    }

    /**
     * Any level other than AppliedAction gets the required-action text.
     */
    @Override
    public String getActionDetailDesc(Level level)
    {

        if (level == Level.AppliedAction)
        {
            return LStr.make("appliedActionHiddenClassMigDetailed").toString();
        }
        else
        {
            return LStr.make("requiredActionHiddenClassMigDetailed").toString();
        }
    }

    /**
     * Turns each entry of the aif.artifactgen.cp system property into a file URL; when the
     * property is missing, the result is an empty array.
     */
    private URL[] getClassesUrlPaths()
    {
        List<URL> urlsList = new ArrayList<URL>();

        AIFGenerationUtils.keepContextClassPath();
        String classpath = System.getProperty("aif.artifactgen.cp");

        if (classpath != null)
        {
            String[] urls = classpath.split(File.pathSeparator);

            if (urls != null)
            {
                for (String url : urls)
                {
                    try
                    {
                        urlsList.add(new File(url).toURI().toURL());
                    }
                    catch (Exception e)
                    {
                        // An entry that cannot become a URL is reported as a warning and left out,
                        // and the remaining entries are still used.
                        reportMessage(Message.Level.Warning, LStr.make("errURLCantBeLoaded", url).toString(), "");
                    }
                }
            }
        }

        return urlsList.toArray(new URL[0]);
    }
}
