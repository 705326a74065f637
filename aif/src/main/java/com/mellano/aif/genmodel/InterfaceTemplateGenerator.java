package com.mellano.aif.genmodel;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.repository.customization.SdkFile;
import com.mellano.aif.tools.AdtGenerator;
import com.mellano.aif.util.SyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Base class for generators that generate the artifacts of interfaces,
 * their operations and, optionally, the types used by the operations.
 */
public abstract class InterfaceTemplateGenerator
{
    protected static final String WS_PROVIDER_PROFILE = "Service/Custom Adapter Implementation";
    protected static final String DEFAULT_SEI_ARTIFACT_NAME = "WS_Service_JAXWSSei";
    protected static final String[] DEFAULT_OPERATION_ARTIFACT_NAMES = new String[] {"ParamsBlockInputs", "ParamsBlockResults"};
    protected static final String[] DEFAULT_INTERFACE_ARTIFACT_NAMES = new String[] {"BusinessInterface"};
    protected static final String DATA_TYPE_TYPE = "DataType";
    protected static final String ENUM_TYPE_TYPE = "EnumType";

    protected Logger logger = Logger.getLogger(InterfaceTemplateGenerator.class.getName());
    /**
     * Lives as long as the generator, so across all interfaces and operations each type reaches
     * ADT generation at most once. It also records types that were skipped (loadable classes,
     * types missing from the repository, load failures), so each is warned about or checked only
     * once.
     */
    private HashSet<String> generatedTypes = new HashSet<String>();
    protected FileRepository rep;
    protected String projDir = null;
    protected String baselineVersion = null;
    protected VersioningHelper versioningHelper = null;
    boolean generateOperationTypes = false;
    /**
     * Maps a qualified type name to DATA_TYPE_TYPE or ENUM_TYPE_TYPE, which selects the repository
     * loader used during collection. A name listed both as a data type and as an enum ends up as
     * ENUM_TYPE_TYPE because enums are put second.
     */
    HashMap<String, String> repTypesQualifiedNames = new HashMap<String, String>();
    HashSet<String> repExceptionTypesQualifiedNames = new HashSet<String>();
    private List<Interface> intfsList = new ArrayList<Interface>();

    /**
     * Constructs a new generator with the given file repository and the interfaces to process
     *
     * @param rep      File repository
     * @param intfs    Interfaces list to process
     * @param projDir  Model project directory
     */
    public InterfaceTemplateGenerator(FileRepository rep, Interface[] intfs, String projDir)
    {
        this.rep = rep;
        this.projDir = projDir;
        init(intfs);
    }

    /**
     * Set the baseline version.
     *
     * @param baselineVersion A string containing the baseline version or null if no baseline is used.
     */
    public void setBaselineVersion(String baselineVersion)
    {
        this.baselineVersion = baselineVersion;
    }

    public String getBaselineVersion()
    {
        return baselineVersion;
    }

    /**
     * Set the versioning helper.
     * @param versioningHelper
     */
    public void setVersioningHelper(VersioningHelper versioningHelper)
    {
        this.versioningHelper = versioningHelper;
    }
    
    /**
     * Set the flag that orders to generate the operation level types (DataTypes and EnumTypes).
     * @param generateTypes
     */
    public void setGenerateTypes(boolean generateTypes)
    {
        this.generateOperationTypes = generateTypes;
    }

    /**
     * A non-null array is used as given, and an empty array means no interfaces are processed.
     * Only a null array falls back to every interface in the repository. The name indexes stay
     * empty when there is no repository.
     */
    private void init(Interface[] intfs)
    {
        //convert interface array to list
        if (intfs != null)
        {
            for (Interface intf : intfs)
            {
                intfsList.add(intf);
            }
        }
        else if (rep != null)
        {//load from repository
            Interface[] repInterfaces = rep.loadAllInterfaces();
            for (Interface intf : repInterfaces)
            {
                intfsList.add(intf);
            }
        }
        if (rep != null)
        {
            //build array of qualified names of types available in the repository
            String[] typeNames = rep.queryDataTypeNames();
            String[] enumNames = rep.queryEnumNames();
            String[] faultNames = rep.queryExceptionNames();
            if (typeNames != null)
            {
                for (String typeName : typeNames)
                {
                    repTypesQualifiedNames.put(typeName, DATA_TYPE_TYPE);
                }
            }
            if (enumNames != null)
            {
                for (String enumName : enumNames)
                {
                    repTypesQualifiedNames.put(enumName, ENUM_TYPE_TYPE);
                }
            }
            if (faultNames != null)
            {
                for (String faultName : faultNames)
                {
                    repExceptionTypesQualifiedNames.add(faultName);
                }
            }
        }
    }

    /**
     * @return name of the artifact generated for each interface
     */
    protected abstract String getGeneratedArtifactName();

    /**
     * This method adds the required attributes to the input artifactcontainer
     * and artifact.
     *
     * @param ac
     * @param artf
     */
    protected abstract void addRequiredAttributes(ArtifactContainer ac, Artifact artf);

    /**
     * Adds a new attribute to the given artifact using the given artifact container and the given <code>attrName</code>,
     * and returns it.
     *
     * @param ac                 artifact container
     * @param artf               artifact the attribute bases on
     * @param attrName           attribute name
     * @param value              value of the attribute
     * @return the generated attribute or null in case no <code>ac</code>, <code>artf</code> or <code>attrName</code>
     *         were provided.
     */
    protected Attribute addAttributeToArtifact(ArtifactContainer ac, Artifact artf, String attrName, Object value)
    {
        // Returns null when the container, artifact or name is missing. A creation failure is
        // rethrown unchecked with the container and artifact names.
        Attribute addedAttr = null;
        if (ac != null && artf != null && attrName != null)
        {
            try
            {
                addedAttr = AttributeFactory.getInstance().createAttribute(ac, artf, new UnregisteredAttributeMetadata(attrName), value);
            }
            catch (AIFGenerationException e)
            {
                throw new CoreRuntimeException(
                        LStr.make("errAttributeCreationFailed",
                                ac instanceof ModelObject ? ((ModelObject) ac).getName() : ac.toString(),
                                artf.getName()).toString(),
                        e);
            }
        }
        return addedAttr;
    }

    /**
     * Generates the templates for the interfaces of this template genertor.
     * @throws AIFGenerationException
     */
    public void generate() throws AIFGenerationException
    {
        // Requires a repository. The provider is looked up before any interface is processed, so a
        // missing provider generates nothing.
        GenerationModelProvider genProvider = rep.getGenerationModelProvider();
        if (genProvider == null)
        {
            throw new AIFGenerationException(LStr.make("errNoGenerationProviderFound").toString());
        }
        Generator generator;
        try
        {
            generator = getGenerator(genProvider);
            // Per interface, in order: the interface-level artifacts, then each operation's
            // artifacts (and its types when enabled), then the profile-specific artifact on a
            // synced clone.
            for (Interface intf : intfsList)
            {
                generator.generate(intf, DEFAULT_INTERFACE_ARTIFACT_NAMES);
                for (Operation oper : intf.getOperations())
                {
                    generator.generate(oper, DEFAULT_OPERATION_ARTIFACT_NAMES);
                    if (generateOperationTypes)
                    {
                        generateOperationTypes(oper);
                    }
                }
                //change interface provider profile
                Interface syncedInterface = syncProviderProfile(intf, WS_PROVIDER_PROFILE, rep);
                GenerationData genData = syncedInterface.getGenerationData();

                if (syncedInterface != null && genData != null)
                {
                    //find the artifact to generate
                    Artifact artifact = genData.findArtifact(getGeneratedArtifactName());
                    // A missing artifact or missing generation data stops the whole run with the
                    // same message. Interfaces later in the list are not generated.
                    if (artifact != null)
                    {
                        //add the required attributes to the artifactcontainer and artifact
                        addRequiredAttributes(syncedInterface, artifact);

                        //generate the artifact
                        generator.generate(syncedInterface, getGeneratedArtifactName());
                    }

                    else
                    {
                        //artifact not found for this generation data.
                        throw new AIFGenerationException(
                                LStr.make("errNoGenerationDataFoundForInterface", intf.getId()).toString());
                    }
                }
                else
                {
                    //generation data for the provider profile not found.
                    throw new AIFGenerationException(
                            LStr.make("errNoGenerationDataFoundForInterface", intf.getId()).toString());
                }
            }
        }
        catch (Exception e)
        {
            // AIFGenerationException passes through unwrapped, and any other exception is wrapped
            // once.
            if (e instanceof AIFGenerationException)
            {
                throw (AIFGenerationException) e;
            }
            throw new AIFGenerationException(e);
        }
    }

    /**
     * Creates and returns the generator
     */
    private Generator getGenerator(GenerationModelProvider genProvider)
    {
        Generator generator = genProvider.getGenerator();

        // Only generators that support versioning receive the helper, which stays null unless
        // setVersioningHelper was called.
        if (generator instanceof VersioningEnabled)
        {
            ((VersioningEnabled) generator).setVersioningHelper(versioningHelper);
        }

        return generator;
    }

    /**
     * Generates types(dataTypes, enumTypes) used in operations signatures.
     * The types will be generated into ADT suitable for AIF WS.
     * @param oper
     */
    private void generateOperationTypes(Operation oper)
    {
        //prepare types list for generation
        HashSet<String> filteredTypes = new HashSet<String>();
        // Input, output and fault types are all gathered into one set, so each operation needs at
        // most one ADT generator call.
        for (Input input : oper.getInputParameters())
        {
            String qualifiedType = input.getDataType();
            collectOperationTypesRecursively(qualifiedType, oper, filteredTypes);
        }
        for (Output output : oper.getOutputParameters())
        {
            String qualifiedType = output.getDataType();
            collectOperationTypesRecursively(qualifiedType, oper, filteredTypes);
        }
        for (Fault fault : oper.getFaults())
        {
            String qualifiedType = fault.getExceptionClassName();
            collectOperationFaultsRecursively(qualifiedType, oper, filteredTypes);
        }
        
        // Any failure in this step is only logged with the operation id, and generate() carries on
        // with the next operation.
        try
        {
            AdtGenerator adtGenerator = new AdtGenerator();
            String outDir = null;
            String repPath = rep.getRoot().getCanonicalPath();
            if (this.rep.getGenerationModelProvider() != null 
            		&& this.rep.getGenerationModelProvider().getGenerationContext() != null 
            		&& this.rep.getGenerationModelProvider().getGenerationContext().getGenerationConfiguration() != null)
            {
            	outDir = this.rep.getGenerationModelProvider().getGenerationContext().getGenerationConfiguration().getOutputDir();
            }
            // Without a configured output directory, the types are written under the repository
            // root.
            if (outDir == null)
            {
            	outDir = repPath;
            }
            //translate sdk customization to string[]
            List<String> customizationPaths = new ArrayList<String>();
            SdkFile[] repCustPath = rep.getEffectiveCustomizationPath();
            if (repCustPath != null)
            {
                for (SdkFile custFile : repCustPath)
                {
                    customizationPaths.add(custFile.toString());
                }
            }
            
            // This overwrites the field, so every later operation of this generator also uses the
            // repository root.
            if (projDir == null)//use repository root dir as model project is not defined 
            {
                projDir = repPath;
            }
            // Types are marked as generated only after the ADT call returns. If that call throws,
            // they stay eligible for a later operation.
            if (filteredTypes.size() > 0)
            {
                adtGenerator.generate(projDir, repPath, outDir, null, rep.getCustomizationLevel(), customizationPaths.toArray(new String[0]), "5.0", true, filteredTypes.toArray(new String[0]));
                for (String type : filteredTypes)
                {
                    generatedTypes.add(type);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(LogLevel.WARNING, LStr.make("warnDataTypeNotFoundForWsdlGeneration", oper.getId()));
        }
    }

    /**
     * Recursively collects types used in operations signature
     * @param qualifiedType
     * @param oper
     * @param filteredTypes
     */
    private void collectOperationTypesRecursively(String qualifiedType, Operation oper, HashSet<String> filteredTypes)
    {
        qualifiedType = extractRealType(qualifiedType);
        // This check stops recursion on self-referencing or mutually referencing types, because a
        // repository type is added to filteredTypes before its fields and base type are visited.
        if (filteredTypes.contains(qualifiedType))
        {//do not collect type that is already scheduled to generation
            return;
        }

        if (generatedTypes.contains(qualifiedType))
        {//do not generate type that was generated
            return;
        }

        //check if the type is generated object
        try
        {
            // A type loadable on the current class path, such as java.lang.String, counts as
            // already existing. It is never generated and is not looked at again.
            Class.forName(qualifiedType);
            //don't add if the type is generated object
            generatedTypes.add(qualifiedType);//to not process it again
            return;
        }
        catch (Exception e)
        {
            //not loadable, look it up in the repository
        }

        if (repTypesQualifiedNames.containsKey(qualifiedType) && !generatedTypes.contains(qualifiedType))
        {//add type to the generation properties
            // Added before descending into fields, annotations and base type, which is what ends
            // cycles at the check above.
            filteredTypes.add(qualifiedType);
        }
        if (repTypesQualifiedNames.containsKey(qualifiedType))
        {
            try
            {
                String type = repTypesQualifiedNames.get(qualifiedType);
                if (type.equals(DATA_TYPE_TYPE))
                {
                    DataType dt = rep.loadDataType(qualifiedType, false);
                    if (dt != null)
                    {
                        Annotation[] dtAnnotations = dt.getAnnotations();
                        collectAnnotationReferencedTypes(oper, filteredTypes, dtAnnotations);
                        for (Field field : dt.getFields())
                        {
                            // Field types go through the same array stripping and lookup, so a
                            // field of type "com.x.Foo[]" collects "com.x.Foo".
                            collectOperationTypesRecursively(field.getType(), oper, filteredTypes);
                            //check if some fields annotation access referenced class (e.g. @XmlSeeAlso) and collect those types also for ADT generation
                            Annotation[] fieldAnnotations = field.getAnnotations();
                            collectAnnotationReferencedTypes(oper, filteredTypes, fieldAnnotations);

                        }
                        //check if base type is not empty
                        if (dt.getBaseType() != null)
                        {
                            collectOperationTypesRecursively(dt.getBaseType(), oper, filteredTypes);
                        }
                    }
                }
                else if (type.equals(ENUM_TYPE_TYPE))
                {
                    EnumType enumType = rep.loadEnumType(qualifiedType, false);
                    if (enumType.getBaseType() != null)
                    {
                        collectOperationTypesRecursively(enumType.getBaseType(), oper, filteredTypes);
                    }
                }
            }
            catch (RepositoryException e)
            {
                logger.log(LogLevel.WARNING, LStr.make("warnDataTypeNotFoundForWsdlGeneration", qualifiedType));
                generatedTypes.add(qualifiedType);//added to not process it again
            }
        }
        else
        {//type is not found in the repository as dataType/enumType
            // Unknown names are warned about once and then remembered, so other operations
            // referencing them stay silent.
            logger.log(LogLevel.WARNING, LStr.make("warnDataTypeNotFoundForWsdlGeneration", qualifiedType));
            generatedTypes.add(qualifiedType);//added to not process it again
        }
    }

    /**
     * Extracts the real type without brackets '[]'.
     * for array of types the class will be loaded with brackets at the end
     * {@link Class#forName(String)} method
     *
     * @param qualifiedType type with brakets (e.g. short[], long[][] etc)
     * @return the real type of the input type by excluding or extracting the back brackets from it
     */
    private String extractRealType(String qualifiedType)
    {
        // For example, "com.x.Foo[]" gives "com.x.Foo". Only the last pair of brackets is removed,
        // so "long[][]" gives "long[]".
        String ret = qualifiedType;
        if (qualifiedType != null && qualifiedType.trim().endsWith("[]"))
        {
            int ind = qualifiedType.lastIndexOf("[]");
            ret = qualifiedType.substring(0, ind);
        }
        return ret;
    }

    /**
     * Collects all the class names which the {@link XmlSeeAlso} annotation references
     *
     * @param oper
     * @param filteredTypes
     * @param annotationList the annotations to scan and collect the referenced classes in case
     *                       {@link XmlSeeAlso} annotation.
     */
    private void collectAnnotationReferencedTypes(Operation oper, HashSet<String> filteredTypes, Annotation[] annotationList)
    {
        if (annotationList != null)
        {
            for (Annotation annotation : annotationList)
            {
                // Matches only the fully qualified annotation name
                // "javax.xml.bind.annotation.XmlSeeAlso"; a short name "XmlSeeAlso" is not
                // recognised.
                if (annotation.getName().equals(XmlSeeAlso.class.getName()))
                {
                    String[] seeAlsoClasses = prepareSeeAlsoAnnotationClasses(annotation.getValue());
                    if (seeAlsoClasses != null)
                    {
                        for (String annotationClass : seeAlsoClasses)
                        {
                            annotationClass = annotationClass.trim();
                            // Entries without ".class" are ignored. " com.a.B.class" is trimmed
                            // and collected as "com.a.B".
                            int idx = annotationClass.indexOf(".class");
                            if (idx > -1)
                            {
                                collectOperationTypesRecursively(annotationClass.substring(0, idx), oper, filteredTypes);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively collects fault types used in operations signature.
     *
     * @param qualifiedType
     * @param oper
     * @param filteredTypes
     */
    private void collectOperationFaultsRecursively(String qualifiedType, Operation oper,
                                                   HashSet<String> filteredTypes)
    {
        // Same scheme as collectOperationTypesRecursively, but it checks exception names and
        // follows only base types. Array brackets are not stripped here.
        if (filteredTypes.contains(qualifiedType))
        {//do not collect type that is already scheduled to generation
            return;
        }

        if (generatedTypes.contains(qualifiedType))
        {//do not generate type that was generated
            return;
        }

        //check if the type is generated object
        try
        {
            Class.forName(qualifiedType);
            //don't add if the type is generated object
            generatedTypes.add(qualifiedType);//to not process it again
            return;
        }
        catch (Exception e) //ClassNotFoundException
        {
        }

        if (repExceptionTypesQualifiedNames.contains(qualifiedType) && !generatedTypes.contains(qualifiedType))
        {//add type to the generation properties
            filteredTypes.add(qualifiedType);
        }
        if (repExceptionTypesQualifiedNames.contains(qualifiedType))
        {
            try
            {
                ExceptionType expType = rep.loadExceptionType(qualifiedType, false);
                //check if base type is not empty
                if (expType.getBaseType() != null)
                {
                    collectOperationFaultsRecursively(expType.getBaseType(), oper, filteredTypes);
                }
            }
            catch (RepositoryException e)
            {
                logger.log(LogLevel.WARNING, LStr.make("warnDataTypeNotFoundForWsdlGeneration", qualifiedType));
                generatedTypes.add(qualifiedType);//added to not process it again
            }
        }
        else
        {//type is not found in the repository as exception type
            logger.log(LogLevel.WARNING, LStr.make("warnDataTypeNotFoundForWsdlGeneration", qualifiedType));
            generatedTypes.add(qualifiedType);//added to not process it again
        }
    }

    /**
     * This method changes the provider profile of a clone of the input interface
     * (that has the same id as the input) so that the clone can be used for generation
     * without modifying the original interface.
     *
     * @param 	intf input interface.
     * @param 	providerProfileName name of the provider profile to sync with.
     * @param 	rep
     * @return 	synchronized with given provider profile, clone of the input interface.
     * @throws	Exception
     */
    protected Interface syncProviderProfile(Interface intf, String providerProfileName, FileRepository rep) throws Exception
    {

        // Read before the try so that the global flag is restored on every exit, including the
        // null return and exceptions from cloning or syncing.
        boolean oldGenerationTimeValue = AifInitializer.isGenerationTime();
        try
        {

            if (intf == null)
            {
                return null;
            }

            // Clone the interface
            Interface clonedIntf = (Interface) intf.clone();

            // Operations of the cloned interface
            Operation[] operArr = clonedIntf.getOperations();

            // Set the clonedInterface as the operations interface
            for (Operation oper : operArr)
            {
                oper.setInterface(clonedIntf);
            }

            GenerationModelProvider genModelProv = rep.getGenerationModelProvider();

            ConfigurationAdapter confAdpt = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();

            AifInitializer.setGenerationTime(true);

            // We do not have to persist the cloned interface
            // Use an empty model object saver
            SyncHelper.ModelObjectSaver emptySaver = new SyncHelper.ModelObjectSaver()
            {
                @Override
                public void saveModelObject(ModelObject mo, FileRepository rep) throws RepositoryException
                {

                }
            };

            // Change the interface provider profile
            SyncHelper.changeProviderProfile(clonedIntf, providerProfileName, rep, confAdpt, emptySaver);

            // Sync each one of the operations
            for (Operation oper : operArr)
            {
                SyncHelper.syncProviderProfile(clonedIntf, confAdpt, oper, true, genModelProv);
            }

            return clonedIntf;

        }
        finally
        {
            AifInitializer.setGenerationTime(oldGenerationTimeValue);
        }

    }

    /**
     * Prepares {@link XmlSeeAlso} annotation value to iterated classes
     * 'annotation.getValue()'.
     *
     * @param annotationValue the value to transform
     * @return an array of classes which are under the annotation
     */
    private static String[] prepareSeeAlsoAnnotationClasses(String annotationValue)
    {
        if (annotationValue != null)
        {
            // Braces are removed and the rest is split on commas. For example, "{com.a.B.class,
            // com.a.C.class}" gives "com.a.B.class" and " com.a.C.class", which the caller trims.
            annotationValue = annotationValue.replaceAll("([\\{\\}])", "");
            return annotationValue.split(",");
        }
        return new String[0];
    }

}
