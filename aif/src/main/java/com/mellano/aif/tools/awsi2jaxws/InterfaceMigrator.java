package com.mellano.aif.tools.awsi2jaxws;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.ServiceType;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.ArtifactGenerator;
import com.mellano.aif.tools.awsi2jaxws.handler.BasedOnMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.ExtraClassesMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.FieldSerializerMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.HiddenClassMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.IntfNameSpaceMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.InvocationStyleMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.MigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.PortTypeMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.SerializerMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.ServiceNameMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.TypedefMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.UnSupportedElementsMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.WsStyleMigHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.type.EnumLikeMigTypeHandler;
import com.mellano.aif.tools.awsi2jaxws.handler.type.MigTypeIntrospector;
import com.mellano.aif.tools.awsi2jaxws.handler.type.TypesNamespaceMigHandler;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.tools.awsi2jaxws.report.SimpleReporter;
import com.mellano.aif.tools.awsi2jaxws.save.IModelObjectSaver;
import com.mellano.aif.util.FileUtil;
import com.mellano.aif.util.SyncHelper;
import com.mellano.aif.util.analyzer.AIFInterfaceAPIAnalyzer;
import com.mellano.aif.util.analyzer.AbstractAPIAnalyzer;
import com.mellano.aif.util.analyzer.hint.JaxWsHintGroup;
import com.mellano.aif.util.apiscanner.TypeScanner;
import com.mellano.aif.util.apiscanner.aif.AifScanner;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * The <code>InterfaceMigrator</code> class represents the main entry point for AWSI to AIF migration.
 * <p>The interface migrator is responsible for orchestration of the whole migration process, such as:</p>
 * <ul>
 * <li>Loading AWSI descriptor</li>
 * <li>Creating AIF interface instance for the migrated service</li>
 * <li>Creating a proper JAXWS artifact</li>
 * <li>Migrating specific aspects of the AIF interface based on the information from a descriptor. For more information refer to the relevant migration handlers.</li>
 * <li>Saves the generated artifacts</li>
 * <li>Generates the migration report</li>
 * </ul>
 *
 */
public class InterfaceMigrator {

    private static final String JAXWS_ART_NAME = "JAXWS";
    private static final String USE_GENERATED_DESCRIPTOR_ATTR = "useGeneratedDescriptor";
    private static final String WS_DESCRIPTOR_ATTR = "wsDescriptor";
    private final String AWSI_ARTF_TYPE = "WSProvider";
    private final String AWSI_DESC_ARTF_NAME_SUFFIX = "_descriptor.xml";
    private final String WS_DIR = File.separator + "ws" + File.separator;
    private static final Reporter default_reporter = new SimpleReporter();

    private IModelObjectSaver m_ModelObjSaver = null;

    // whether unsupported AWSI features should be ignored or not
    protected boolean ignoreUnsupported;
    // whether analyze-only mode is used (data transformation shouldn't be applied)
    protected boolean analyzeOnly;

    protected AbstractAPIAnalyzer analyzer;

    // Objects handling the migration report.
    protected Reporter reporter;
    {
        // Every migrator starts with the same shared SimpleReporter until setReporter replaces it.
        reporter = default_reporter;
    }

    //Repository
    private FileRepository m_rep = null;
    private String m_repPath;
    private String m_srcOutPath;

    /**
     * Constructs an <code>InterfaceMigrator</code> object.
     */
    public InterfaceMigrator() {
        // A global switch that stays on for the rest of the JVM.
        AifInitializer.setGenerationTime(true); // it is generation time
    }

    /**
     * Migrates the given existing interface according to the information in the
     * given AWSI descriptor. If the descriptor is not
     * specified, an attempt is made to find a relevant generated descriptor based on the content of the
     * AIF interface.
     *
     * <br>The generated model objects, if any, are saved by the saver set using {@link #setMoSaver(IModelObjectSaver)}.
     *
     * @param wsDesc The AWSI descriptor.
     * @param intf The existing AIF interface to be migrated. This argument can be <code>null</code>. In this case, a new interface is created based
     * on the information in the given AWSI descriptor as well as the given repository path.
     * @param repPath Indicates the path to the repository in which the newly generated interface will live.
     * This argument is needed only if the <code>intf</code> argument is <code>null</code>.
     * @param migReporter The message reporter to be used for the interface creation and the type-level handlers.
     *
     * @throws AwsiMigrationException
     * @throws AIFGenerationException
     */
    void migrate(WSDescriptor wsDesc, Interface intf, String repPath, Reporter migReporter)
    throws AwsiMigrationException, AIFGenerationException {

        // The analyzer is created only for a newly created interface.
        WSDescriptorInfo[] descriptorsInfo = null;
        if (intf == null) {
            intf = createInterface(wsDesc, repPath, migReporter);
            analyzer = new AIFInterfaceAPIAnalyzer(intf, true);
            analyzer.setPostProcessingHintGroup(new JaxWsHintGroup());
        }
        // Load descriptor if no AWSI descriptor was provided.
        if (wsDesc == null) {
            try {
                // Descriptors are found per web service; any failure doing so is fatal.
                descriptorsInfo = getWSDescriptorsInfo(intf);
            } catch (Exception e) {
                throw new AwsiMigrationFatalException(e);
            }
        //Retrieved WS Descriptor information by looping the web services associated with
        //the given interface and finding their JAXWS artifacts.
        } else {
         // The given descriptor is paired with every web service of the interface. A missing JAXWS
         // artifact is kept as null and produces a warning below.
         List<WSDescriptorInfo> descInfosList = new ArrayList<WSDescriptorInfo>();
         Service[] webServices = intf._getServicesForServiceType(ServiceType.WEB_SERVICE);
         Artifact currentJWSArtifact = null;

            for(Service webService : webServices){
                currentJWSArtifact = findServiceJWSArtifact(intf, webService.getName());
                descInfosList.add(new WSDescriptorInfo(wsDesc, currentJWSArtifact, webService));
            }

            descriptorsInfo = descInfosList.toArray(new WSDescriptorInfo[0]);
        }

        //Loops the WSDescriptorInfo array retrieved and run migration handlers according to the JWS artifact
        //and descriptor returned for intf web services.

        FileRepository currentRep = getRepository();

        for(WSDescriptorInfo descInfo :  descriptorsInfo ){

            //Retrieves service name in the current iteration.
            String serviceName = descInfo.getWSService().getName();

            if (descInfo.getDescriptor() != null) {
                // The repository is resolved once: an explicit repository first, else the
                // interface's own. Later services reuse it.
                if (currentRep == null) {
                    // if no repository was set use the interface's repository
                    currentRep = intf.getRepository();
                }

                Artifact jaxwsArtf = descInfo.getJaxwsArtifact();
                if(jaxwsArtf == null) {
                    reporter.reportMessage(
                                           new Message(Message.Level.Warning,
                                                       null,
                                                       LStr.make("warnJaxWsArtifactNotSynced",
                                                                 intf.getId()).toString(),
                                                       intf,
                                                       currentRep));
                } else {

                    ArrayList<MigHandler> migHandlersArr = initMigHandlerArr(descInfo.getDescriptor(), jaxwsArtf, intf, currentRep);

                    reporter.reportMessage(
                                           new Message(Message.Level.Info,
                                                       null,
                                                       LStr.make("infoStartInterfaceMigration",
                                                                 intf.getId(),
                                                                 serviceName == null ? "" : serviceName).toString(),
                                                       intf,
                                                       currentRep));

                    // Handlers run one after another in list order, each receiving the migrator's
                    // current settings first.
                    for (MigHandler mig_handler : migHandlersArr) {
                        mig_handler.setIgnoreUnsupported(isIgnoreUnsupported());
                        mig_handler.setModelObjectSaver(m_ModelObjSaver);
                        mig_handler.handle();
                    }

                    // Type-level handlers run after all service-level handlers for this
                    // descriptor, and they report to migReporter, not to reporter.
                    runTypeLevelHandlers(descInfo.getDescriptor(), currentRep,intf, migReporter);
                }
            }
        }

        // Saving happens once, after every service is handled. A failure is reported and then
        // rethrown wrapped.
        try {
            if (m_ModelObjSaver != null) {
                //save generated model objects
                m_ModelObjSaver.saveAll(currentRep);
            }
        } catch (Exception e) {
            String errMsg = LStr.make("errSaveFailure").toString();
            reporter.reportMessage(
                                   new Message(Message.Level.Error,
                                               null,
                                               errMsg, intf, m_rep));
            throw new AwsiMigrationException(errMsg, e);
        }
    }

    /**
     * Initiates an array list of migration handlers according to the specified WS descriptor, interface and
     * created JAXWS artifact.
     *
     * @param desc The WS descriptor for which migration handlers should be initialized.
     * @param jaxwsArtf The JAXWS artifact for which the migration handlers are used to set artifact specifics.
     * @param intf The interface to which the specified JAXWS artifact applies.
     * @param rep The repository in which the JAXWS artifact and the interface are located.
     *
     * @return The initialized migration handlers array.
     */
    private ArrayList<MigHandler> initMigHandlerArr(WSDescriptor desc, Artifact jaxwsArtf, Interface intf, FileRepository rep) {
        // The order of the list is the order of execution. Unsupported elements come first, the
        // port type follows the serializers, one InvocationStyle handler is added per operation,
        // and service name and namespace come last.
        ArrayList<MigHandler> migHandlers = new ArrayList<MigHandler>();
        // first migration step
        migHandlers.add(new UnSupportedElementsMigHandler(desc, reporter, rep, intf));
        migHandlers.add(new BasedOnMigHandler(desc, reporter, rep, jaxwsArtf, intf));
        migHandlers.add(new WsStyleMigHandler(desc, reporter, rep, jaxwsArtf, intf));
        migHandlers.add(new ExtraClassesMigHandler(desc, reporter, rep, jaxwsArtf, intf));
        migHandlers.add(new HiddenClassMigHandler(desc, reporter, intf, rep));
        // second migration step
        migHandlers.add(new FieldSerializerMigHandler(desc, reporter, rep, intf));
        migHandlers.add(new TypedefMigHandler(desc, reporter, rep, intf, m_srcOutPath));
        migHandlers.add(new SerializerMigHandler(desc, reporter, rep, intf, m_srcOutPath));

        // third migration step - port type
        migHandlers.add(new PortTypeMigHandler(desc, reporter, rep, intf));

        //adding handlers for each operation
        Operation[] operations = intf.getOperations();

        if (operations != null) {
            // adding InvocationStyleMigHandler for each operation
            for (Operation oper : operations) {
                migHandlers.add(new InvocationStyleMigHandler(desc, reporter, rep, oper));
            }
        }
        //last handlers
        migHandlers.add(new ServiceNameMigHandler(desc, reporter, rep, intf));
        migHandlers.add(new IntfNameSpaceMigHandler(desc, reporter, rep, intf));
        return migHandlers;
    }

    /**
     * Registers type-level migration handlers in the given type
     * introspector. These handlers are activated in a second phase,
     * during type scanning rather than introspecting the service itself.
     * <p> The following type-level handlers are registered:
     * {@link TypesNamespaceMigHandler} and {@link EnumLikeMigTypeHandler}.
     *
     * @param typeIntrospector The type introspector to which the type-level handlers are registered.
     * @param descriptor The WS descriptor based on which the migration handlers are initialized.
     * @param rep The repository in which the relevant AIF interface is located.
     * @param intf The AIF interface for which the type scanning is performed.
     * @param reporter The reporter to be used for report messages.
     */
    private void registerTypeLevelHandlers(MigTypeIntrospector typeIntrospector, WSDescriptor descriptor, FileRepository rep, Interface intf, Reporter reporter) {
        typeIntrospector.registerHandler(new TypesNamespaceMigHandler(descriptor, reporter, rep, intf));
        typeIntrospector.registerHandler(new EnumLikeMigTypeHandler(descriptor, reporter, rep, intf, m_srcOutPath));
    }

    /**
     * Runs type-level migration handlers for the given AWSI descriptor
     * and the given AIF interface.
     * @param descriptor The WS descriptor based on which the migration handlers are initialized.
     * @param rep - The repository in which the relevant AIF interface is located.
     * @param intf - The AIF interface for which the type scanning is performed.
     * @param reporter - The reporter to be used for report messages.
     *
     * @throws AwsiMigrationException
     */
    private void runTypeLevelHandlers(WSDescriptor descriptor, FileRepository rep, Interface intf, Reporter reporter) throws AwsiMigrationException{
      MigTypeIntrospector typeIntrospector = new MigTypeIntrospector(rep);
      registerTypeLevelHandlers(typeIntrospector, descriptor, rep,intf, reporter);

      TypeScanner typeScanner = new TypeScanner(typeIntrospector);
      AifScanner aifScanner = new AifScanner(typeScanner);
      try {
          // Scan the AIF interface together with the descriptor's extra classes
          aifScanner.scan(intf, descriptor.getExtraClasses());
      } catch (IntrospectionException e) {
          throw new AwsiMigrationException(e);
      }
    }

    /**
     * Creates a new interface based on the given AWSI descriptor.
     *
     * @param wsDesc -The AWSI descriptor.
     * @param repPath - Indicates the path to the repository in which the newly generated interface will live.
     * @param migReporter - The reporter that is used for reporting messages.
     *
     * @return The newly created interface.
     *
     * @throws AIFGenerationException
     * @throws AwsiMigrationFatalException
     */
    private Interface createInterface(WSDescriptor wsDesc, String repPath, Reporter migReporter) throws AIFGenerationException, AwsiMigrationFatalException {
      InterfaceCreator intfCreator = new InterfaceCreator(wsDesc, repPath, m_srcOutPath, migReporter);
      Interface intf = intfCreator.createInterface();
      // A Java class on the descriptor marks a POJO import; without one the import is reported as
      // EJB.
      Class pojoCls = wsDesc.getJavaClass();
      if (pojoCls != null) {
          reportPojoImport(wsDesc, intf, migReporter);
      } else {
          reportEjbImport(wsDesc, intf, migReporter);
      }

      return intf;
    }

    /**
     * Reports one applied-action message for the interface and one for each operation.
     */
    private void reportEjbImport(WSDescriptor wsDesc, Interface intf, Reporter migReporter) {
        String ejbHome = wsDesc.getHome();
        String msgAction = LStr.make("actionEjb").toString();
        //interf msg
        String msgStr = LStr.make("appliedActionEjbMigIntfDetailed",
                                  intf.getId(), ejbHome).toString();
        Message msg = new Message(Message.Level.AppliedAction, msgAction, msgStr, null, null);
        migReporter.reportMessage(msg);

        Operation[] opers = intf.getOperations();
        for (Operation oper : opers) {
            msgStr = LStr.make("appliedActionEjbMigOperDetailed", oper.getId(), ejbHome).toString();
            msg = new Message(Message.Level.AppliedAction, msgAction, msgStr, null, null);
            migReporter.reportMessage(msg);

        }
    }

    private void reportPojoImport(WSDescriptor wsDesc, Interface intf, Reporter migReporter) {
        Class pojoCls = wsDesc.getJavaClass();
        String msgAction = LStr.make("actionJavaClass").toString();
        //interf msg
        String msgStr = LStr.make("appliedActionPojoMigIntfDetailed",
                                  intf.getId(), pojoCls.getCanonicalName()).toString();
        Message msg = new Message(Message.Level.AppliedAction, msgAction, msgStr, null, null);
        migReporter.reportMessage(msg);

        Operation[] opers = intf.getOperations();
        for (Operation oper : opers) {
            msgStr = LStr.make("appliedActionPojoMigOperDetailed", oper.getId(), pojoCls.getCanonicalName()).toString();
            msg = new Message(Message.Level.AppliedAction, msgAction, msgStr, null, null);
            migReporter.reportMessage(msg);
        }
    }

    /**
     * Returns the {@link FileRepository} instance that represents the repository into which newly generated resources
     * (artifacts) should be added. This <code>FileRepository</code> can be set explicitly using {@link #setRepository(FileRepository)}
     * or automatically by calling {@link #setRepositoryPath(String)}, which in turn creates a <code>FileRepository</code>.
     *
     * @return The {@link FileRepository} instance that was loaded in a call to {@link #setRepositoryPath(String)},
     * or explicitly set using {@link #setRepository(FileRepository)}.
     *
     * @see #setRepositoryPath(String)
     * @see #setRepository(FileRepository)
     */
    public FileRepository getRepository() {
        return m_rep;
    }

    /**
     * Sets the {@link FileRepository} instance that represents the repository into which newly generated resources
     * (artifacts) should be added.
     *
     * @param rep - The FileRepository object to be set.
     *
     * @see #setRepositoryPath(String)
     * @see #getRepository()
     */
    public void setRepository(FileRepository rep) {
        m_rep = rep;
    }

    /**
     * Sets the path to the repository into which newly generated resources (artifacts) should be added. If the
     * {@link FileRepository} has not been explicitly set using <code>#setRepository(FileRepository)</code>, then
     * this method also creates a new {@link FileRepository} object automatically upon calling this method.
     *
     * @param repPath - The path of the repository. This path has to exist and be writable.
     * @throws IOException
     *
     * @see #setRepository(FileRepository)
     * @see #getRepository()
     */
    public void setRepositoryPath(String repPath) throws IOException {
        validateDirectoryPath(repPath);
        m_repPath = repPath;
        // A repository set earlier through setRepository wins; calling setRepository later
        // replaces this one.
        if (m_rep == null ) {
            m_rep = new FileRepository(m_repPath);
        }
    }

    /**
     * Validates whether the directory indicated by the given path exists and is writable.
     *
     * @param path - The path to validate.
     * @throws IOException
     */
    private void validateDirectoryPath(String path) throws IOException {
        File file = new File(path);
        // Check if path exists and it can be written.
        if (!file.exists() || !file.canWrite()) {
            throw new IOException(LStr.make(
                    "errInvalidPathOrReadOnlyPath", path).toString());
        }
    }

    /**
     * Returns the path to the repository in which the migration tool currently being used saves the new generated
     * artifacts.
     *
     * @return The path of the repository.
     *
     * @see #setRepositoryPath(String)
     */
    public String getRepositoryPath() {
        return m_repPath;
    }

    /**
     * Sets the path to the source folders into which newly generated sources should be added.
     * @param srcOutPath - The path of the source folder. This path has to exist and be writable.
     * @throws IOException
     *
     * @see #getSrcOutPath()
     */
    public void setSrcOutPath(String srcOutPath) throws IOException {
        validateDirectoryPath(srcOutPath);
        m_srcOutPath = srcOutPath;
    }

    /**
     * Returns the path to the folder in which the migration tool generates sources.
     *
     * @return The path of the source folders.
     *
     * @see #setSrcOutPath(String)
     */
    public String getSrcOutPath() {
        return m_srcOutPath;
    }

    /**
     * Returns an array of WS descriptors (as WS descriptor information objects) of all WS services
     * exposed by the given AIF interface.
     *
     * @param intf The AIF interface for which WS descriptor information is retrieved.
     * @return An array of WS descriptor information objects.
     * @throws Exception
     */
    protected WSDescriptorInfo[] getWSDescriptorsInfo(Interface intf) throws Exception {

        Service[] services = intf.getServices();
        String descriptorLocation = null;
        File descriptorFile = null;
        String originalOutPath = null;

        ConfigurationManager mgr = ConfigurationManager.getAifConfigurationManager();
        ConfigurationAdapter confAdapter = mgr.getConfigurationAdapter();
        originalOutPath = confAdapter.getOutputPath();

        /*
         * descriptor can be loaded using java path - have this classloader in case of failure with default (current).
         */
        ArrayList<WSDescriptorInfo> wSDescInfoList = new ArrayList<WSDescriptorInfo>();

        // Remembered so the finally block can always restore it.
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        List<URL> descLoadUrls = new ArrayList<URL>();
        if (getClassesUrlPaths() != null) {
            for(URL url : getClassesUrlPaths()){
                descLoadUrls.add(url);
            }
        }

        // The parent is the current loader, so classes it already sees still resolve through it.
        ClassLoader descriptorLoader = new URLClassLoader(descLoadUrls.toArray(new URL[0]), currentLoader);

        Exception descriptorLoadingException = null;

        try {
            for (Service service : services) {
                String serviceName = null;
                if (service.getType().equals(ServiceType.WEB_SERVICE)) {
                    serviceName = service.getName();
                    // Reset per service so a location from the previous service is never reused.
                    descriptorLocation = null;
                    
                    // Check if the AWSI descriptor artifact exists.
                    Artifact awsiArtifact = null;
                    // The first artifact of this type whose service name matches is used.
                    Artifact[] artifacts = intf.getGenerationData().findArtifactsByType(AWSI_ARTF_TYPE);
                    // Find the matching AWSI artifact.
                    for (Artifact a : artifacts) {
                        if (serviceName.equals(a.getServiceName())) {
                            awsiArtifact = a;
                            break;
                        }
                    }
                    
                    if (awsiArtifact != null) {
                        Attribute useWsDescriptorAttr = awsiArtifact.getAttribute(USE_GENERATED_DESCRIPTOR_ATTR);

                        // The attribute must be present with a value. Exactly "true" selects the
                        // default location under the configured output path, and any other value
                        // reads wsDescriptor instead. When the attribute is absent, neither is
                        // read and the temp fallback below applies.
                        if ((useWsDescriptorAttr != null) && (useWsDescriptorAttr.getValue() != null)) {
                            if (useWsDescriptorAttr.getValue().toString().equals("true")) {
                                descriptorLocation = getDefaultDescriptorLocation(originalOutPath, intf);
                            } else {
                                Attribute wsDescriptorAttr = awsiArtifact.getAttribute(WS_DESCRIPTOR_ATTR);
                                if (wsDescriptorAttr != null) {
                                    descriptorLocation = wsDescriptorAttr.getValue().toString();
                                }
                            }
                        }
                    }

                    if ((descriptorLocation != null) && (descriptorLocation.length() > 0)) {
                        // Validate that the descriptor exist
                        descriptorFile = new File(descriptorLocation);
                        // A missing file or a directory clears the location so the temp fallback
                        // applies.
                        if (!descriptorFile.exists() || descriptorFile.isDirectory()) {
                            descriptorLocation = null;
                        }
                    }

                    if (descriptorLocation == null) {
                        // If we are unable to find the descriptor under the standard location
                        // get it from temp folder.
                        String tempPath = getTempDescriptorPath(originalOutPath, service);
                        if (tempPath != null) {
                            // The descriptor is generated into that folder and then expected at
                            // <folder>/ws/<interface id>_descriptor.xml.
                            descriptorLocation = constructDescriptorPath(tempPath, intf);
                        }
                    }

                    // If we are still unable to get the descriptor, throw an exception.
                    if (descriptorLocation == null) {
                        throw new AwsiMigrationException(LStr.make("errCantFindAwsiDescriptorForMigration").toString());
                    }

                    // final validation of descriptor file
                    descriptorFile = new File(descriptorLocation);
                    // The constructed path can still be missing, for example when generation
                    // failed and the configured output path was returned.
                    if (!descriptorFile.exists()) {
                        throw new AwsiMigrationException(LStr.make("errCantFindAwsiDescriptorForMigration").toString());
                    }

                    /*
                     * Try to load the descriptor with the current class-loader and in case of failure use the project class-loader.
                     */
                    boolean descriptorLoaded = false;
                    WSDescriptor currentDesc = null;
                    try{
                        currentDesc = WSDescriptor.loadDesc(descriptorLocation);
                        descriptorLoaded = true;
                    } catch (Exception e){
                        // Kept so it is reported too if a later step in the loop throws.
                        descriptorLoadingException = e;
                    }

                    // in case we didn't load the descriptor successfully.
                    if (!descriptorLoaded) {
                        //load the descriptor using other class loader since some of the classes not loaded correctly.
                        Thread.currentThread().setContextClassLoader(descriptorLoader);
                        currentDesc = WSDescriptor.loadDesc(descriptorLocation);
                        Thread.currentThread().setContextClassLoader(currentLoader);
                    }

                    // if we could load the WS descriptor by now, handle this webservice.
                    if (currentDesc != null){
                        // finds created jaxws artifact.
                        Artifact jaxwsArtifact = findServiceJWSArtifact(intf, serviceName);

                        if(jaxwsArtifact == null){

                            // If the matching JWS artifact is not yet created, synchronized the AIF generated model in order to generate this artifact and then find it.
                            reporter.reportMessage(
                                                   new Message(Message.Level.Info,
                                                               null,
                                                               LStr.make("infoStartInterfaceMigrationSync",
                                                                         intf.getId(),
                                                                         serviceName == null ? "" : serviceName).toString(),
                                                               intf,
                                                               m_rep));

                            try {
                                // The sync uses the explicit repository if set, else the
                                // interface's own. A sync failure is reported, and the lookup
                                // below is retried anyway.
                                SyncHelper.synchronizeAifModel(new ModelObject[] { intf },
                                                               m_rep != null ? m_rep : intf.getRepository(), null);
                            } catch (Exception e) {
                                reporter.reportMessage(
                                                       new Message(Message.Level.Warning,
                                                                   null,
                                                                   LStr.make("warnJaxWsArtifactSyncFail",
                                                                             intf.getId()).toString(),
                                                                             intf, m_rep));

                                reportError(e.toString(), "", e);
                            }

                            jaxwsArtifact = findServiceJWSArtifact(intf, serviceName);
                        }

                        // Services that still lack a JAXWS artifact are left out of the result.
                        // findServiceJWSArtifact has already warned about them.
                        if(jaxwsArtifact != null){
                            wSDescInfoList.add(new WSDescriptorInfo(currentDesc, jaxwsArtifact ,service));
                        }
                    }
                }
            }
        } catch (Exception e) {
            reportError(e.toString(), "", e);
            if (descriptorLoadingException != null) {
                reportError(descriptorLoadingException.toString(), "",  descriptorLoadingException);
            }
            // The original exception is rethrown after both causes have been reported.
            throw e;
        } finally {
            Thread.currentThread().setContextClassLoader(currentLoader);
        }
        return wSDescInfoList.toArray(new WSDescriptorInfo[0]);
    }

    /**
     * Returns the matching JAXWS artifact for a given interface and service or null if not found
     *
     * @param intf The AIF interface for which the JAXWS artifact should be found.
     * @param serviceName The name of the service for which the JAXWS artifact should be found.
     *
     * @return the matching JAXWS artifact or null if not found
     */
    private Artifact findServiceJWSArtifact(Interface intf, String serviceName) {
        // Null inputs give null without a warning. Each failed lookup warns again, so one service
        // can produce several warnings.
        if(( intf != null) && (serviceName != null)){
            Artifact jaxwsArtf = null;

            // find corresponding jaxws artifact.
            GenerationData genData = intf.getGenerationData();
            // Artifacts are named <service name>_JAXWS, for example "Orders_JAXWS".
            jaxwsArtf = genData.findArtifact(serviceName + "_" + JAXWS_ART_NAME);

            if (jaxwsArtf == null) {
                reporter.reportMessage(
                                       new Message(Message.Level.Warning,
                                                   null,
                                                   LStr.make("warnJaxWsArtifactNotSynced",
                                                             intf.getId()).toString(),
                                                   intf,
                                                   m_rep));

            }

            return jaxwsArtf;
        } else {
            return null;
        }
    }

    /**
     * Returns an array of URLs represents classes and jars of the project.
     *
     * @return An array of URLs represents classes and jars of the project.
     */
    private URL[] getClassesUrlPaths() {
        List<URL> urlsList = new ArrayList <URL>();

        // Get the classpath of user project.
        AIFGenerationUtils.keepContextClassPath();
        // Read after keepContextClassPath. Entries are split on the platform path separator, and
        // entries that cannot be turned into URLs are warned about and skipped.
        String classpath = System.getProperty("aif.artifactgen.cp");

        if (classpath != null) {
            String[] urls = classpath.split(File.pathSeparator);

            if(urls != null){
                for(String url : urls){
                    try {
                        urlsList.add(new File(url).toURI().toURL());
                    } catch (Exception e) {
                        reportWarning(LStr.make("errURLCantBeLoaded", url).toString(), "", e);
                    }
                }
            }
        }

        return urlsList.toArray(new URL[0]);
    }

    /**
     * Constructs a descriptor location from the specified path and AIF Interface.
     *
     * @param root The path from which we want to construct a descriptor location.
     * @param intf The AIF interface for which the descriptor should be found.
     *
     * @return The constructed descriptor location.
     */
    private String constructDescriptorPath(String root,Interface intf) {
      // For example, root "out" and interface id "a.B" give "out/ws/a.B_descriptor.xml" with the
      // platform separator.
      return root +
              WS_DIR +
              intf.getId() +
          AWSI_DESC_ARTF_NAME_SUFFIX;
    }

    /**
     * Generates the descriptor artifact into the source output folder, or a temp folder if none is set,
     * and returns the folder used for that.
     *
     * @param outPath - The configured output path, used as fallback.
     * @param service - The service to which the descriptor artifact is generated.
     *
     * @return The path of the folder in which the descriptor artifact has been generated.
     */
    private String getTempDescriptorPath(String outPath, Service service) {

        // The source output path is preferred. Otherwise a temp folder is taken from an existing
        // relative output path; paths starting with "/" or "\" are not used. Failing that, a new
        // temp folder is created. Any exception returns the configured output path instead.
        String tmpOutPath = null;
        try {
            tmpOutPath = getSrcOutPath();
            if (tmpOutPath == null) {
                if ((outPath != null) && (outPath.length() > 0) && !outPath.startsWith("\\") && !outPath.startsWith("/")) {
                    File outFile = new File(outPath);
                    if (outFile.exists()) {
                        tmpOutPath = FileUtil.getTempFolder(outPath);
                    }
                }

                if (tmpOutPath == null) {
                    tmpOutPath = FileUtil.createTempFolder().getCanonicalPath();
                }
            }

            File tmpFile = new File(tmpOutPath);
            String tempCanonicalPath = tmpFile.getCanonicalPath();
            genAWSIDescArtf(service, tempCanonicalPath);

        } catch (Exception e) {
            tmpOutPath = outPath;
        }
        return tmpOutPath;
    }

    /**
     * Returns the descriptor location under the given output folder.
     */
    private String getDefaultDescriptorLocation(String root,Interface intf) {
        return constructDescriptorPath(root,intf);
    }

    /**
     * Compiles all Java sources found under the given directory.
     *
     * @param dir - The directory whose sources should be compiled.
     * @throws AwsiMigrationFatalException
     */
    protected void compileDir(File dir) throws AwsiMigrationFatalException{
        // Both class path properties point at the generation class path only while compiling, and
        // the finally block restores them. A run result of 0 means success.
        AIFGenerationUtils.keepContextClassPath();
        String classpath = System.getProperty("aif.artifactgen.cp");
        String oldClasspath = System.getProperty("CLASSPATH", "");
        String oldJavaClasspath = System.getProperty("java.class.path", "");
        System.setProperty("CLASSPATH", classpath);
        System.setProperty("java.class.path", classpath);

        try {
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            String[] srcFiles = scanForFiles(dir, null, ".java", "");
            boolean hasSources = srcFiles != null && srcFiles.length > 0;
            if (!hasSources) {
                throw new AwsiMigrationFatalException(LStr.make("errNoSourcesForCompilationFound").toString());
            }

            boolean compilationOk = (compiler.run(null, null, null, srcFiles) == 0);
            if (!compilationOk) {
                throw new AwsiMigrationFatalException(LStr.make("errCompilationFailed", (Object[])srcFiles).toString());
            }
        } finally {
            System.setProperty("CLASSPATH", oldClasspath);
            System.setProperty("java.class.path", oldJavaClasspath);
        }
    }

    /**
     * Scans for files that match a specific expression.
     *
     * @param dir - A File object representing a directory.
     * @param list - A list already containing a list of matching files previously found (useful for recursive calls).
     * @param includes - Indicates the expression that the specified files should contain to be returned.
     * @param excludes - This parameter is ignored (not used).
     * @return An array representing all files found under the given file, which contain the given pattern.
     */
    private String[] scanForFiles(final File dir, List<String> list, final String includes, String excludes) {
        // Returns null only when dir is not a directory. Recursive calls fill the same list. Files
        // match when their name contains includes anywhere, and entries whose canonical path fails
        // are dropped.
        if (dir == null || !dir.isDirectory()) {
            return null;
        }

        if (list == null) {
            list = new ArrayList<String>();
        }

        //Create a java files filter.
        FilenameFilter javaFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.contains(includes)) {
                    return true;
                }

                return false;
            }

        };

        // Create a directories filter.
        FilenameFilter dirFilter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                return f.isDirectory();
            }
        };


        File[] matchedSources = dir.listFiles(javaFilter);

        if (matchedSources != null) {
            for (File srcFile : matchedSources) {
                try {
                    list.add(srcFile.getCanonicalPath());
                } catch (Exception e) {
                    // ignore.
                }
            }
        }

        File[] subDirs = dir.listFiles(dirFilter);
        int size = (subDirs != null) ? subDirs.length : 0;
        for (int i = 0; i < size; i++) {
            scanForFiles(subDirs[i], list, includes, excludes);
        }

        return list.toArray(new String[0]);
    }

    /**
     * Generates the AIF native WebService artifact for a specific service to a given path.
     *
     * @param service - The service to which the native WS artifact should be generated.
     * @param outPath - The path of the folder in which the generated artifact would reside.
     * @throws RepositoryException
     * @throws AIFGenerationException
     */
    private void genAWSIDescArtf(Service service, String outPath) throws RepositoryException, AIFGenerationException {

        // Only the WSProvider artifact is generated. The repository path falls back to the current
        // directory when none was set.
        String[] artfNames = new String[] { AWSI_ARTF_TYPE };
        String[] intfNames = null;

        if (service.getInterface() != null) {
            intfNames = new String[] { service.getInterface().getId() };
        }

        String repPath = (m_repPath == null )? "." : m_repPath;

        // generate the AIF native WebService artifact for the given interface to the given path
        ArtifactGenerator.generate(null,
                                   null,
                                   artfNames,
                                   intfNames,
                                   null,
                                   repPath,
                                   Integer.MAX_VALUE,
                                   null,
                                   outPath,
                                   false,
                                   null,
                                   null,
                                   false,
                                   false);
    }

    public IModelObjectSaver getMoSaver() {
        return m_ModelObjSaver;
    }

    public void setMoSaver(IModelObjectSaver modelObjectSaver) {
        this.m_ModelObjSaver = modelObjectSaver;
    }

    public boolean isIgnoreUnsupported() {
        return ignoreUnsupported;
    }

    public boolean isAnalyzeOnly() {
        return this.analyzeOnly;
    }

    public Reporter getReporter() {
        return this.reporter;
    }

    public void setIgnoreUnsupported(boolean ignoreUnsupported) {
        this.ignoreUnsupported = ignoreUnsupported;
    }

    public void setAnalyzeOnly(boolean analyzeOnly) {
        this.analyzeOnly = analyzeOnly;
    }

    public void setReporter(Reporter messageReporter) {
        this.reporter = messageReporter;
    }

    /**
     * Without a reporter the message is dropped.
     */
    public void reportError(String errMessage, String action, Throwable t) {
        if (reporter != null) {
            reporter.reportMessage(new Message(Message.Level.Error, action, errMessage, null, null, t));
        }
    }

    public void reportWarning(String errMessage, String action, Throwable t) {
        if (reporter != null) {
            reporter.reportMessage(new Message(Message.Level.Warning, action, errMessage, null, null, t));
        }
    }

    /**
     * Holds WS descriptor information for a given pair of JAXWS artifact
     * and WS descriptor.
     */
    private class WSDescriptorInfo{
        /**
         * Built in migrate from an explicit descriptor, the artifact may be null.
         */
        private WSDescriptor m_descriptor;
        private Artifact jaxwsArtifact;
        private Service webService;

        public WSDescriptorInfo(WSDescriptor m_descriptor, Artifact jaxwsArtifact, Service wsService) {
            this.m_descriptor = m_descriptor;
            this.jaxwsArtifact = jaxwsArtifact;
            this.webService = wsService;
        }

        public WSDescriptor getDescriptor() {
            return m_descriptor;
        }

        public Artifact getJaxwsArtifact() {
            return jaxwsArtifact;
        }

        public Service getWSService() {
            return webService;
        }
    }
}
