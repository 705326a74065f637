/*
 * Brings model objects (projects, interfaces, operations) in line with their generation data and
 * provider profiles, and writes each changed object through a ModelObjectSaver.
 * synchronizeAifModel dispatches each object: interfaces go to synchronizeInterface, which runs
 * synchronizeOperation on every operation. synchronizeOperation calls fixGenerationData, then
 * syncProviderProfile, then fixBindingsData, and recurses into auxiliary interfaces. Reference
 * objects (InterfaceRef, OperationRef) are never saved themselves but report their changes upward,
 * so the owner gets saved. The isSynchronizationPossible and isChangeProviderProfilePossible
 * checks gather the paths of read-only files before any change is made. changeProviderProfile
 * strips services and bindings with listeners disabled, rebuilds them from the profile, and
 * re-enables the listeners in a finally block. Profile strings are macro templates, evaluated by a
 * template-engine toolkit against the map built by getProfileDataObject.
 */
package com.mellano.aif.util;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.jf.workenv.templateengine.TemplateEngineToolkitFactoryBuilder;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifExtension;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapterHelper;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.AdapterBinding;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.AppFrameworkBinding;
import com.mellano.aif.datamodel.AppFrameworkService;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.BaseArtifactContainer;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.CompositeBinding;
import com.mellano.aif.datamodel.CompositeService;
import com.mellano.aif.datamodel.CustomAdapterBinding;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EjbBinding;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Implementation;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.InterfaceRef;
import com.mellano.aif.datamodel.InvalidProviderProfileException;
import com.mellano.aif.datamodel.JmsBinding;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.OperationRef;
import com.mellano.aif.datamodel.ProviderProfile;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.TuxedoBinding;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderExtended;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.OperationReadOnlyHelper;
import com.mellano.aif.repository.ProviderProfileBuilder;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.customization.CustomizationPolicy;
import com.mellano.aif.repository.customization.CustomizationPolicyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; the only static state is the default saver and the table of old
 * service names, neither of which is reassigned here.
 */
public class SyncHelper
{
    /**
     * Stored next to the lowercase "interface" key in the template data map, so profile macros can
     * refer to the interface under either spelling.
     */
    private static final String s_Interface_key = "Interface";
    /**
     * Same role as the interface key above: the operation is reachable in templates as both
     * "Operation" and "operation".
     */
    private static final String s_Operation_key = "Operation";
    /**
     * Fallback used by saveModelObject whenever a caller passes a null saver.
     */
    private static ModelObjectSaver DEF_MODEL_OBJECT_SAVER = new ModelObjectSaver();
    /**
     * Each row pairs a service name that may already exist on an interface (first column) with the
     * name a profile now produces (second column). Example: an interface service named "EJB"
     * counts as a match for the profile service "EJB_Service", so no duplicate service is created.
     */
    private static String[][] oldServicesMap ={
        { "EJB", "EJB_Service" },
        { "Adapter", "Adapter_Service" },
        { "JMS", "JMS_Service" },
        { "WS", "WS_Service" },
        { "CustomAdapter", "CustomAdapter_Service" },
        { "AppFramework", "AppFramework_Service" },
        { "Composite", "Composite_Service" }};

    /**
     * Passes false for checkGenDataInOperRequired, so an operation only needs its bindings policy
     * to allow override.
     */
    public static boolean isSynchronizationPossible(ModelObject mo,
        FileRepository rep, HashSet<String> readOnlySet)
    {
        return SyncHelper.isSynchronizationPossible(mo, rep,
            readOnlySet, false);
    }

    /**
     * Only Interface and Operation objects are checked; any other ModelObject returns true at
     * once. The adapter's customization level is compared with the object's base level, and the
     * policy is consulted only when the adapter level is higher. For an interface, each operation
     * is then checked as well, and finally the interface's own save file must be writable.
     * Read-only paths are added to readOnlySet as a side effect.
     */
    public static boolean isSynchronizationPossible(ModelObject mo,
        FileRepository rep, HashSet<String> readOnlySet, boolean checkGenDataInOperRequired)
    {
        CustomizationPolicyProvider cpp = CustomizationPolicyProvider.getInstance();

        ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
        String adapterLevel = adapter.getCustomizationLevel();
        // A null level counts as 0; a level string that is not numeric makes Integer.parseInt
        // throw NumberFormatException.
        int currentCustlevel = adapterLevel == null ? 0 : Integer.parseInt(adapterLevel);
        int baseCustLevel = mo.getBaseCustomizationLevel();

        boolean res = true;
        if (mo instanceof Interface)
        {
            Interface intf = (Interface)mo;
            // Example: adapter level 2 with base level 1 consults the policy; adapter level 1 with
            // base level 1 skips it and res stays true.
            if (currentCustlevel > baseCustLevel)
            {
                res = isSynchronizationPossibleAccordingToCustomizationPolicy(intf,
                    cpp, currentCustlevel, false);
            }
            if (res)
            {
                Operation[] opers = intf.getOperations();
                // Once res turns false, the && short-circuits and no further operation is checked,
                // so only read-only files found up to that point end up in readOnlySet.
                for (Operation oper : opers)
                {
                    if (res && (!SyncHelper.isSynchronizationPossible(oper, rep, readOnlySet, false)))
                    {
                        res = false;
                    }
                }
            }
        }
        else if (mo instanceof Operation)
        {
            // For an operation whose base level is not below the adapter level, the method returns
            // true without looking at its file.
            if (currentCustlevel > baseCustLevel)
            {
                res = isSynchronizationPossibleAccordingToCustomizationPolicy((Operation)mo,
                    cpp, currentCustlevel, checkGenDataInOperRequired);
            }
            else
            {
                return res;
            }
        }
        else
        {
            return res;
        }

        // Reached by every interface, and by an operation only when its policy was consulted. A
        // file that does not exist counts as writable; an existing read-only file records its
        // absolute path and fails the check.
        File file = rep.getSaveFile((Identifiable)mo);
        if (file.exists() && !file.canWrite())
        {
            readOnlySet.add(file.getAbsolutePath());
            res = false;
        }
        return res;
    }

    /**
     * For an Interface, both the "generationData" and "services" policies must be ALWAYS_OVERRIDE
     * or CAN_OVERRIDE. For an Operation, the "bindings" policy must allow override, and so must
     * "generationData" when the flag is set. Any other container type yields true.
     */
    protected static boolean isSynchronizationPossibleAccordingToCustomizationPolicy(
            BaseArtifactContainer cont, CustomizationPolicyProvider cpp, int targetCustLelel, boolean checkGenDataInOperRequired)
    {
        if (cont instanceof Interface)
        {
            CustomizationPolicy genDataCustPolicy = cpp.getCustomizationPolicy((Interface)cont, "generationData", targetCustLelel);
            CustomizationPolicy servicesCustPolicy = cpp.getCustomizationPolicy((Interface)cont, "services", targetCustLelel);

            if ((genDataCustPolicy == CustomizationPolicy.ALWAYS_OVERRIDE ||
                genDataCustPolicy == CustomizationPolicy.CAN_OVERRIDE) &&
                (servicesCustPolicy == CustomizationPolicy.ALWAYS_OVERRIDE ||
                servicesCustPolicy == CustomizationPolicy.CAN_OVERRIDE))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (cont instanceof Operation)
        {
            CustomizationPolicy bndCustPolicy = cpp.getCustomizationPolicy((Operation)cont, "bindings", targetCustLelel);

            // The empty branch means the generationData policy allows override; any other policy
            // value returns false before the bindings policy is looked at.
            if (checkGenDataInOperRequired) {
                CustomizationPolicy gDataCustPolicy = cpp.getCustomizationPolicy((Operation)cont, "generationData", targetCustLelel);

                if (gDataCustPolicy == CustomizationPolicy.ALWAYS_OVERRIDE ||
                        gDataCustPolicy == CustomizationPolicy.CAN_OVERRIDE) {
                } else {
                    return false;
                }
            }

            if (bndCustPolicy == CustomizationPolicy.ALWAYS_OVERRIDE ||
                bndCustPolicy == CustomizationPolicy.CAN_OVERRIDE)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Convenience overload that always synchronizes configuration data.
     */
    public static void synchronizeAifModel(ModelObject[] mos,
        FileRepository rep, ModelObjectSaver saver)
        throws AIFGenerationException, RepositoryException,
            InvalidProviderProfileException
    {
        SyncHelper.synchronizeAifModel(mos, rep, saver, true);
    }

    /**
     * With syncConfiguration false, projects and operations are skipped, and interfaces reach
     * synchronizeInterface, which then changes and saves nothing.
     */
    public static void synchronizeAifModel(ModelObject[] mos,
        FileRepository rep, ModelObjectSaver saver, boolean syncConfiguration)
        throws AIFGenerationException, RepositoryException,
            InvalidProviderProfileException
    {
        for (ModelObject mo : mos)
        {
            if (syncConfiguration && (mo instanceof AifProject))
            {
                synchronizeAifProject((AifProject)mo, rep, saver);
            }
            else if (mo instanceof Interface)
            {
                synchronizeInterface((Interface)mo, rep, saver, syncConfiguration);
            }
            else if (syncConfiguration && (mo instanceof Operation))
            {
                Operation oper = (Operation)mo;
                // A true result means the interface must be persisted too: profile or binding
                // changes, or a generation-data change on a reference. A non-reference operation
                // has already saved itself inside synchronizeOperation.
                if (SyncHelper.synchronizeOperation(oper, rep, saver))
                {
                    Interface opIntf = oper.getInterface();
                    saveModelObject(saver, opIntf, rep);
                }
            }
        }
    }

    /**
     * A project only has generation data to fix; it is saved only when the generation model
     * provider reports a change.
     */
    private static void synchronizeAifProject(AifProject aifProject,
        FileRepository rep, ModelObjectSaver saver)
        throws AIFGenerationException, RepositoryException
    {
        boolean genDataChanged = fixGenerationData(aifProject, rep);
        if (genDataChanged)
        {
            saveModelObject(saver, aifProject, rep);
        }
    }

    /**
     * Returns true only for an InterfaceRef that changed. A plain interface saves itself and
     * returns false. The true result lets synchronizeOperation, when it processes auxiliary
     * interfaces, mark its operation as changed.
     */
    private static boolean synchronizeInterface(Interface intf, FileRepository rep,
        ModelObjectSaver saver, boolean syncConfiguration)
        throws AIFGenerationException, RepositoryException,
            InvalidProviderProfileException
    {
        boolean res = false;
        boolean changed = false;
        boolean genDataChanged = false;
        boolean operChanged = false;
        boolean isRef = (intf instanceof InterfaceRef);
        if (syncConfiguration)
        {
            genDataChanged = fixGenerationData(intf, rep);
            Operation[] opers = intf.getOperations();
            // Every operation is synchronized even after one has reported a change; the flag only
            // records that some change happened.
            for (Operation oper: opers)
            {
                if (SyncHelper.synchronizeOperation(oper, rep, saver))
                {
                    operChanged = true;
                }
            }
        }
        changed = (genDataChanged || operChanged);
        // The single save below covers the generation-data change and every operation change
        // together.
        if (!isRef && changed)
        {
            saveModelObject(saver, intf, rep);
        }
        res = (isRef && changed);
        return res;
    }

    /**
     * The order matters: generation data first, then the profile sync, which may add or remove
     * interface services and add bindings. Last comes fixBindingsData, which drops any binding
     * whose service is no longer on the interface, including services the profile sync just
     * removed.
     */
    private static boolean synchronizeOperation(Operation oper,
        FileRepository rep, ModelObjectSaver saver)
        throws AIFGenerationException, RepositoryException,
            InvalidProviderProfileException
    {
        boolean res = false;
        boolean isRef = (oper instanceof OperationRef);
        boolean genDataChanged = fixGenerationData(oper, rep);
        boolean profileChanged = syncProviderProfile(oper, rep);
        boolean bindingsChanged = fixBindingsData(oper);
        boolean auxChanged = false;

        Interface[] auxIntfs = oper.getAuxiliaryInterfaces();

        // Auxiliary interfaces are synchronized with configuration on; a changed auxiliary
        // InterfaceRef marks this operation as changed so that it gets saved.
        if (auxIntfs != null && auxIntfs.length > 0)
        {
            for (Interface auxIntf : auxIntfs)
            {
                if (SyncHelper.synchronizeInterface(auxIntf, rep, saver, true))
                {
                    auxChanged = true;
                }
            }
        }
        // A reference operation is never saved here; any other operation is saved on any kind of
        // change.
        if (!isRef && (genDataChanged || bindingsChanged || profileChanged || auxChanged))
        {
            saveModelObject(saver, oper, rep);
        }
        // Profile and binding changes are always reported, so the caller also saves the interface.
        // A generation-data change is reported only for a reference operation, which is not saved
        // itself.
        res = (profileChanged || bindingsChanged ||
            (genDataChanged && isRef));

        return res;
    }

    /**
     * Builds the set of named services on the operation's interface and removes each operation
     * binding whose service is null, unnamed or not in that set. Example: services {A, B} with
     * bindings to A and C removes the C binding and returns true. A null operation, or one without
     * an interface, returns false.
     */
    private static boolean fixBindingsData(Operation oper)
    {
        if (oper == null)
        {
            return false;
        }
        boolean shouldSave = false;
        Interface operInterface = oper.getInterface();
        if (operInterface != null)
        {
            Binding[] opBindings = oper.getBindings();
            Service[] interfacesServices = operInterface.getServices();
            HashSet<String> servicesNamesMap = new HashSet<String>();

            for (Service service: interfacesServices) {
                String serviceName = service.getName();
                if (serviceName != null) {
                    servicesNamesMap.add(serviceName);
                }
            }

            for (Binding binding: opBindings)
            {
                Service bindingService = binding.getService();
                if (bindingService == null || bindingService.getName() == null ||
                    !servicesNamesMap.contains(bindingService.getName()))
                {
                    oper.remove(binding);
                    shouldSave = true;
                }
            }
        }
        return shouldSave;
    }

    /**
     * The operation's own profile name is used, or the interface's when the operation's is blank.
     * A none profile returns false without any change. Otherwise the method updates the
     * implementation service name and matches the profile services against the interface services.
     * It adds missing services and bindings, removes interface services left unmatched, and
     * refreshes artifacts on the interface and the operation when anything changed. An
     * ACMException is rethrown wrapped in AIFGenerationException.
     */
    public static boolean syncProviderProfile(Interface intf, ConfigurationAdapter confAdapter,
        Operation op, boolean forceBindings, GenerationModelProvider genModelProv)
        throws InvalidProviderProfileException, AIFGenerationException
    {
        try
        {
            boolean res = false;
            // A fresh toolkit per call evaluates the macros in the profile strings against
            // dataObject.
            ITemplateEngineToolkit templateEngineToolkit = TemplateEngineToolkitFactoryBuilder.getFactory().createToolkit(".", ".");
            Map<String,Object> dataObject = getProfileDataObject(confAdapter, intf, op);
            String profileName = op.getProviderProfile();
            if (profileName == null || profileName.length() == 0)
            {
                profileName = intf.getProviderProfile();
            }

            if (!ModelObject.isNoneProviderProfile(profileName))
            {
                ProviderProfile providerProfile = getProviderProfile(profileName, confAdapter);
                // An unknown profile name is an error, and its message carries both the profile
                // name and the operation id.
                if (providerProfile == null)
                {
                    throw new InvalidProviderProfileException(LStr.make("errUnknownProviderProfile", profileName, op.getId()));
                }

                String implSvcName = providerProfile.getImplementationServiceName();

                // Bulk operations keep their implementation service name untouched.
                if (!op.isBulkOperation())
                {
                    Implementation impl = op.getImplementation(null);
                    String newImplName = evaluateProfileMacros(implSvcName, templateEngineToolkit, dataObject);
                    String oldImplName = impl.getServiceName();
                    // implementationNameEquals treats null, empty and the localized default label
                    // as the same value, so switching between them is not counted as a change.
                    if (!SyncHelper.implementationNameEquals(oldImplName, newImplName))
                    {
                        impl.setServiceName(newImplName);
                        res = true;
                    }
                }

                // The profile service list comes from the interface's profile plus every profile
                // named on its operations, not only from the profile resolved above.
                Service[] profServices = buildServiceList(intf, confAdapter);
                Service[] intfServices = intf.getServices();

                // Starts as every interface service keyed by name; matched services are taken out
                // in the loop, and whatever remains is removed from the interface afterwards.
                // Services sharing one name collapse to a single entry.
                HashMap<String, Service> intfServicesMap = new HashMap<String, Service>();
                for (Service svc: intfServices)
                {
                    intfServicesMap.put(svc.getName(), svc);
                }

                for (int i=0; i<profServices.length; i++)
                {
                    // Profile service names can contain macros, so matching uses the evaluated
                    // name.
                    String svcName = evaluateProfileMacros(profServices[i].getName(), templateEngineToolkit, dataObject);
                    Service service = null;
                    for (int j=0; j<intfServices.length; j++)
                    {
                        if (intfServices[j].getName().equals(svcName) ||
                                isOldServiceMapped(intfServices[j].getName(),svcName))
                        {
                            service = intfServices[j];
                            break;
                        }
                    }

                    Binding[] bindings = profServices[i].getBindings();
                    // This continue runs before the map removal below, so an interface service
                    // matched only by a profile service without template bindings stays in
                    // intfServicesMap and is removed in the cleanup loop.
                    if (bindings.length == 0)
                    {
                        continue;
                    }

                    boolean addBinding = false;

                    // A new service is built from the profile template and added, and a binding is
                    // wanted for it automatically.
                    if (service == null)
                    {
                        service = createProfileService(profServices[i], svcName, templateEngineToolkit, dataObject);
                        intf.add(service);
                        addBinding = true;
                        res = true;
                    }
                    else
                    {
                        intfServicesMap.remove(service.getName());
                    }

                    if (!addBinding)
                    {
                        // For an existing service, a binding is wanted only when no current
                        // binding of the operation already targets it.
                        addBinding = isOperationNeedsNewBinding(op, profServices[i], providerProfile,
                            templateEngineToolkit, dataObject);
                    }

                    // forceBindings is true when called from changeProviderProfile after the old
                    // bindings were stripped. isServiceInProfile then narrows the result to
                    // services of this operation's own profile, so a service contributed only by
                    // another operation's profile gets no binding here.
                    if (forceBindings || addBinding)
                    {
                        addBinding = isServiceInProfile(profServices[i], providerProfile);
                        if (addBinding)
                        {
                            // The first template binding is cloned, its macros are evaluated, and
                            // it is attached to both the operation and the service.
                            Binding binding = (Binding)bindings[0].clone();
                            createProfileBinding(binding, templateEngineToolkit, dataObject);
                            op.add(binding);
                            service.add(binding);
                            res = true;
                        }
                    }
                }
                // Removes the interface services that no profile service with bindings matched.
                for (Service svc: intfServicesMap.values())
                {
                    intf.remove(svc);
                    res = true;
                }
                // Artifacts are refreshed only when something actually changed, which avoids
                // regeneration on a no-op sync.
                if (res)
                {
                    genModelProv.refreshArtifacts(intf);
                    genModelProv.refreshArtifacts(op);
                }
            }
            return res;
        }
        catch (ACMException e)
        {
            throw new AIFGenerationException(e);
        }
    }

    /**
     * Returns true when the pair (old, new) appears as a row of oldServicesMap; a null on either
     * side is never mapped.
     */
    private static boolean isOldServiceMapped(String oldServiceName, String
      newServiceName)
    {
        if (oldServiceName == null || newServiceName == null)
        {
            return false;
        }
        for (String[] namesMap:oldServicesMap)
        {
            if (namesMap.length > 1 &&
                namesMap[0].equals(oldServiceName) &&
                namesMap[1].equals(newServiceName))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true only when the service belongs to the profile, its evaluated name is non-null,
     * and none of the operation's bindings targets that name, either exactly or through the
     * old-name table.
     */
    private static boolean isOperationNeedsNewBinding(Operation op, Service service, ProviderProfile providerProfile,
       ITemplateEngineToolkit templateEngineToolkit, Map<String,Object> dataObject)
    {
        boolean serviceFound = false;
        if (isServiceInProfile(service, providerProfile))
        {
            String serviceName = evaluateProfileMacros(service.getName(), templateEngineToolkit, dataObject);
            String currentServiceName = null;
            if (serviceName == null)
            {
                return false;
            }
            Binding[] bindings = op.getBindings();
            for (Binding binding: bindings)
            {
                // Every existing binding is expected to have a service here, since getService() is
                // dereferenced directly.
                currentServiceName = binding.getService().getName();
                if (serviceName.equals(currentServiceName) ||
                        isOldServiceMapped(currentServiceName,serviceName))
                {
                    serviceFound = true;
                    break;
                }
            }
            if (!serviceFound)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The interface file must be writable first. Then each operation that would follow the new
     * profile must have a writable file, and no existing operation file may be marked read-only by
     * OperationReadOnlyHelper. The first failure records its path (when readOnlySet is non-null)
     * and returns false. The helper is disposed in the finally block on every exit.
     */
    public static boolean isChangeProviderProfilePossible(Interface intf,
       String newProfileName, FileRepository rep, Collection<String> readOnlySet)
    {
        File file = rep.getSaveFile(intf);
        if (file.exists() && !file.canWrite())
        {
            if (readOnlySet != null)
            {
                readOnlySet.add(file.getAbsolutePath());
            }
            return false;
        }

        String intfProfileName = intf.getProviderProfile();
        Operation[] opers = intf.getOperations();

        OperationReadOnlyHelper helper = new OperationReadOnlyHelper(intf, rep);

        try
        {
            for (Operation oper: opers)
            {
                String operProfileName = oper.getProviderProfile();
      
                boolean changeFile = false;
      
              // This mirrors the reset rule in changeProviderProfile. Example with interface "P1"
              // and new profile "P2": an operation on "P1" or with no profile follows, so
              // changeFile is true. An operation on "P3" keeps "P3", so changeFile is false. An
              // operation on the none profile follows only because "P2" is not none.
              if (operProfileName != null &&
                  !operProfileName.equals(intfProfileName))
              {
                  if (ModelObject.isNoneProviderProfile(operProfileName))
                  {
                      if (!ModelObject.isNoneProviderProfile(newProfileName))
                      {
                          changeFile = true;
                      }
                  }
              }
              else
              {
                  changeFile = true;
              }
              file = rep.getSaveFile(oper);
              if (changeFile && file.exists() && !file.canWrite())
              {
                if (readOnlySet != null)
                {
                  readOnlySet.add(file.getAbsolutePath());
                }
                return false;
              }
              // A helper-reported read-only operation blocks the change whether or not its profile
              // would change, but only when its file exists.
              if (helper.isOperationReadOnly(oper) && file.exists())
              {
                  if (readOnlySet != null)
                  {
                      readOnlySet.add(file.getAbsolutePath());
                  }
                  return false;
              }
            }
        }
        finally
        {
            helper.dispose();
        }
        return true;
    }

    /**
     * Changing one operation's profile can rewrite both the operation and its interface, so both
     * files must be writable.
     */
    public static boolean isChangeProviderProfilePossible(Operation oper,
       String newProfileName, FileRepository rep, Collection<String> readOnlySet)
    {
        File file = rep.getSaveFile(oper);
        if (file.exists() && !file.canWrite())
        {
            if (readOnlySet != null)
            {
                readOnlySet.add(file.getAbsolutePath());
            }
            return false;
        }
        Interface intf = oper.getInterface();
        file = rep.getSaveFile(intf);
        if (file.exists() && !file.canWrite())
        {
            if (readOnlySet != null)
            {
                readOnlySet.add(file.getAbsolutePath());
            }
            return false;
        }
        return true;
    }

    /**
     * Listeners are disabled on the operations and the interface during the rebuild and re-enabled
     * in the finally block, even when an exception is thrown. Every service is removed together
     * with its bindings, and the new profile is set on the interface. Operations that follow the
     * interface are reset, then each operation is re-synced with forced bindings and saved. The
     * interface is saved last.
     */
    public static void changeProviderProfile(Interface intf, String newProfileName,
            FileRepository rep, ConfigurationAdapter confAdapter, ModelObjectSaver saver)
       throws AIFGenerationException, RepositoryException,
               InvalidProviderProfileException
    {
        GenerationModelProvider genModelProv = rep.getGenerationModelProvider();
        // Both arrays are taken before any removal, so the loops below see the original services
        // and operations.
        Service[] services = intf.getServices();
        Operation[] opers = intf.getOperations();
        for (Operation oper: opers)
        {
            oper.disableListeners();
        }
        intf.disableListeners();
        try
        {
            for (Service service: services)
            {
                intf.remove(service);
                Binding[] bindings = service.getBindings();
                for (Binding binding: bindings)
                {
                    // Each binding of a removed service is also detached from its operation, so no
                    // operation keeps a binding to a service that is gone.
                    Operation oper = binding.getOperation();
                    oper.remove(binding);
                }
            }

            // The old name is read before it is overwritten, because the reset rule below compares
            // each operation against it.
            String oldProfileName = intf.getProviderProfile();
            intf.setProviderProfile(newProfileName);
            //If the operations are not self-customized
            for (Operation oper: opers)
            {
                String operProfileName = oper.getProviderProfile();
              boolean resetOperProfile = false;
              if (operProfileName != null &&
                  !operProfileName.equals(oldProfileName))
              {
                  if (ModelObject.isNoneProviderProfile(operProfileName))
                  {
                      if (!ModelObject.isNoneProviderProfile(newProfileName))
                      {
                          resetOperProfile = true;
                      }
                  }
              }
              else
              {
                  resetOperProfile = true;
              }

              if (resetOperProfile)
              {
                  oper.setProviderProfile(newProfileName);
              }
              // Runs once per operation, each time with the service array captured before the
              // services were removed and with the interface's current unbounded inherited
              // operations.
              SyncHelper.addBindingsUnboundedOperations(rep, services, intf, intf.getUnboundedInheritedOperations(),saver);
              // Forced bindings recreate one binding for each service of the operation's profile,
              // since all of its old bindings were stripped above.
              syncProviderProfile(intf, confAdapter, oper, true, genModelProv);
              saveModelObject(saver, oper, rep);
            }
            saveModelObject(saver, intf, rep);
        }
        finally
        {
            intf.enableListeners();
            for (Operation oper: opers)
            {
                oper.enableListeners();
            }
        }
    }

    /**
     * Removes every binding of the operation, sets the new profile and re-syncs with forced
     * bindings. Interface services left with no bindings are then removed. Both objects are saved
     * only when the sync itself reported a change.
     */
    public static void changeProviderProfile(Operation oper, String newProfileName,
            FileRepository rep, ConfigurationAdapter confAdapter, ModelObjectSaver saver)
    throws AIFGenerationException, RepositoryException,
            InvalidProviderProfileException
    {
        GenerationModelProvider genModelProv = rep.getGenerationModelProvider();
        Binding[] bnds = oper.getBindings();
        Interface intf = oper.getInterface();
        intf.disableListeners();
        oper.disableListeners();
        try
        {
            for (Binding bnd: bnds)
            {
                oper.remove(bnd);
            }

            oper.setProviderProfile(newProfileName);
            boolean ret = syncProviderProfile(intf, confAdapter, oper, true, genModelProv);

            Service[] svcs = intf.getServices();
            for (Service svc: svcs)
            {
                // Catches services that lost their only binding when this operation's bindings
                // were stripped.
                if (svc.getBindings().length == 0)
                {
                    intf.remove(svc);
                }
            }

            // The service removals above do not affect ret, so when the sync reports no change,
            // the stripped bindings and removed services are not saved here.
            if (ret)
            {
                saveModelObject(saver, oper, rep);
                saveModelObject(saver, intf, rep);
            }
        }
        finally
        {
            intf.enableListeners();
            oper.enableListeners();
        }
    }



    /**
     * Returns at once for a null list, an abstract interface or an interface whose state is not
     * modifiable. With a provider profile, each inherited operation gets default artifacts and
     * then the profile's bindings. Without one, each inherited operation gets, for each service, a
     * new binding of the type of that service's first binding. Artifact failures are printed and
     * skipped, and the interface is saved at the end.
     */
    public static void addBindingsUnboundedOperations(FileRepository rep,
                        Service[] svcs, Interface intf, Operation [] unboundedOperations, ModelObjectSaver saver)
            throws RepositoryException, AIFGenerationException
    {
        if (unboundedOperations == null ||
                intf.isAbstract() ||
                !intf.getState().isModifiable())
            return;
        GenerationModelProvider genModelProv = rep.getGenerationModelProvider();
        if(SyncHelper.hasProviderProfile(intf))
        {
            for (Operation inhOp: unboundedOperations)
            {
                 try {
                     genModelProv.addDefaultArtifacts(inhOp);
                 } catch (AIFGenerationException e1) {
                     e1.printStackTrace();
                 }
                // The adapter is fetched from the global configuration manager for each operation
                // instead of being passed in.
                ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
                SyncHelper.applyProviderProfile(intf, adapter, inhOp, genModelProv);
            }
        }
        else
        {
            for (Service svc: svcs)
            {
                for (Operation inhOp: unboundedOperations)
                {
                    try
                    {
                        // This call sits inside the service loop, so with N services each
                        // inherited operation gets addDefaultArtifacts N times.
                        genModelProv.addDefaultArtifacts(inhOp);
                    }
                    catch (AIFGenerationException e)
                    {
                        e.printStackTrace();
                    }
                    Binding[] bindings = svc.getBindings();

                    if (bindings != null && bindings.length > 0){
                        BindingType bindingType = bindings[0].getType();
                        Binding binding = null;
                        // Each BindingType value maps to a concrete binding class; a value outside
                        // 0 to 7 leaves binding null, and that service is skipped for this
                        // operation.
                        switch (bindingType.getValue())
                        {
                            case 0:
                                binding = new AdapterBinding();
                                break;
                            case 1:
                                binding = new AppFrameworkBinding();
                                break;
                            case 2:
                                binding = new CustomAdapterBinding();
                                break;
                            case 3:
                                binding = new EjbBinding();
                                break;
                            case 4:
                                binding = new JmsBinding();
                                break;
                            case 5:
                                binding = new TuxedoBinding();
                                break;
                            case 6:
                                binding = new WebServiceBinding();
                                break;
                            case 7:
                                binding = new CompositeBinding();
                                break;
                            default:
                                break;
                        }
                        if (binding != null)
                        {
                            inhOp.add(binding);
                            svc.add(binding);
                            // A null provider is tolerated here: the binding is still attached,
                            // only without artifacts.
                            if (genModelProv != null)
                            {
                                try
                                {
                                    genModelProv.addArtifacts(binding);
                                }
                                catch (AIFGenerationException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        saveModelObject(saver, intf, rep);
    }

    /**
     * Unlike syncProviderProfile, this adds one binding for every profile service that has
     * template bindings, without checking for existing bindings or removing stale services. It
     * matches names exactly, with no old-name mapping. It uses only the resolved profile's own
     * services, and it creates artifacts for each new service and binding. Artifact failures are
     * printed, and an ACMException is wrapped.
     */
    public static void applyProviderProfile(Interface intf, ConfigurationAdapter confAdapter,
            Operation op, GenerationModelProvider genModelProv)
       throws AIFGenerationException
    {
        try
        {
            ITemplateEngineToolkit templateEngineToolkit = TemplateEngineToolkitFactoryBuilder.getFactory().createToolkit(".", ".");
            String profileName = op.getProviderProfile();
            Map<String,Object> dataObject = getProfileDataObject(confAdapter, intf, op);
            if (profileName == null || profileName.length() == 0)
            {
                profileName = intf.getProviderProfile();
            }

            if (!ModelObject.isNoneProviderProfile(profileName))
            {
                ProviderProfile providerProfile = getProviderProfile(profileName, confAdapter);
                String implSvcName = providerProfile.getImplementationServiceName();
                Implementation impl = op.getImplementation(null);
                String newImplName = evaluateProfileMacros(implSvcName, templateEngineToolkit, dataObject);
                String oldImplName = impl.getServiceName();
                // An implementation name that only switches between null, empty and the default
                // label is left as it is.
                if (!SyncHelper.implementationNameEquals(oldImplName, newImplName))
                {
                    impl.setServiceName(newImplName);
                }

                Service[] services = providerProfile.getServices();
                Service[] currentServices = intf.getServices();

                for (int i=0; i<services.length; i++)
                {
                    String svcName = evaluateProfileMacros(services[i].getName(), templateEngineToolkit, dataObject);
                    Service service = null;
                    for (int j=0; j<currentServices.length; j++)
                    {
                        if (currentServices[j].getName().equals(svcName))
                        {
                            service = currentServices[j];
                            break;
                        }
                    }

                    Binding[] bindings = services[i].getBindings();
                    if (bindings.length == 0)
                    {
                        continue;
                    }

                    if (service == null)
                    {
                        service = createProfileService(services[i], svcName, templateEngineToolkit, dataObject);
                        intf.add(service);
                        try
                        {
                            // A failure to create artifacts for the new service does not stop the
                            // binding below from being added.
                            genModelProv.addArtifacts(service);
                        }
                        catch (AIFGenerationException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    Binding binding = (Binding)bindings[0].clone();
                    // The parameter order is set on the clone before its macros are evaluated and
                    // before it is attached to the operation and service.
                    Binding.setParameterOrder(op, binding);
                    createProfileBinding(binding, templateEngineToolkit, dataObject);
                    op.add(binding);
                    service.add(binding);
                    try
                    {
                        genModelProv.addArtifacts(binding);
                    }
                    catch (AIFGenerationException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (ACMException e)
        {
            throw new AIFGenerationException(e);
        }
    }

    /**
     * True when the interface's profile name is not the none profile, as judged by
     * ModelObject.isNoneProviderProfile.
     */
    public static boolean hasProviderProfile(Interface intf)
    {
        String profileName = intf.getProviderProfile();
        return !ModelObject.isNoneProviderProfile(profileName);
    }

    /**
     * Same test as the interface variant, applied to the operation's own profile name only; there
     * is no fallback to the interface.
     */
    public static boolean hasProviderProfile(Operation oper)
    {
        String profileName = oper.getProviderProfile();
        return !ModelObject.isNoneProviderProfile(profileName);
    }

    /**
     * The pre- and post-synchronize hooks run only for an extended provider and bracket the core
     * call. The boolean from synchronizeGenerationData tells the caller whether the container must
     * be saved.
     */
    private static boolean fixGenerationData(ArtifactContainer ac, FileRepository rep)
        throws AIFGenerationException
    {
        GenerationModelProvider genModelProvider = rep.getGenerationModelProvider();
        if (genModelProvider instanceof GenerationModelProviderExtended)
        {
            GenerationModelProviderExtended extendedGenModelProvider =
                    (GenerationModelProviderExtended)genModelProvider;
            extendedGenModelProvider.preSynchronize(ac);
        }

        boolean shouldSave = genModelProvider.synchronizeGenerationData(ac);

        if (genModelProvider instanceof GenerationModelProviderExtended)
        {
            GenerationModelProviderExtended extendedGenModelProvider =
                    (GenerationModelProviderExtended)genModelProvider;
            extendedGenModelProvider.postSynchronize(ac);
        }

        return shouldSave;
    }

    /**
     * Used by synchronizeOperation: it takes the operation's interface and the global
     * configuration adapter, and does not force bindings.
     */
    private static boolean syncProviderProfile(Operation oper, FileRepository rep)
    throws AIFGenerationException, InvalidProviderProfileException
    {
        GenerationModelProvider genModelProv = rep.getGenerationModelProvider();
        Interface intf = oper.getInterface();
        ConfigurationAdapter confAdapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();

        return syncProviderProfile(intf, confAdapter, oper, false, genModelProv);
    }

    /**
     * Builds the template context: the interface and operation under both key spellings, the
     * shared AIFGenerationUtils instance as "utilsObjAIF", and optionally an adapter-specific
     * helper as "utilsObjCust".
     */
    public static Map<String,Object> getProfileDataObject(ConfigurationAdapter confAdapter, Interface intf, Operation oper)
    {
        Map<String,Object> dataObject = new HashMap<String,Object>();
        dataObject.put("interface", intf);
        dataObject.put("operation", oper);
        dataObject.put(s_Interface_key, intf);
        dataObject.put(s_Operation_key, oper);
        dataObject.put("utilsObjAIF", AIFGenerationUtils.getInstance());

        dataObject = addCustomizationGenerationUtils(confAdapter, dataObject);
        return dataObject;
    }

    /**
     * Loads the class named by the adapter through a class loader that also covers the adapter's
     * configuration resource path, and creates it with its no-argument constructor. Any exception
     * is printed and the map is returned without "utilsObjCust". A null adapter or a blank class
     * name leaves the map unchanged.
     */
    private static Map<String,Object> addCustomizationGenerationUtils(ConfigurationAdapter confAd, Map<String,Object> dataObj)
    {
        try
        {
            if (confAd != null)
            {
                String adapterUtilsClass = confAd.getCustomizationGenerationUtilsClass();
                if (adapterUtilsClass != null && adapterUtilsClass.length() > 0)
                {
                    ClassLoader loader = SyncHelper.class.getClassLoader();
                    loader = ConfigurationHelper.getClassLoaderForPath(loader, ConfigurationAdapterHelper.getConfigurationResourcePath(confAd) );
                    Class<?> custGenerationUtilsClass = loader.loadClass(adapterUtilsClass);
                    Object custGenerationUtilsObj = custGenerationUtilsClass.newInstance();
                    dataObj.put("utilsObjCust", custGenerationUtilsObj);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Linear search over ProviderProfileBuilder's profiles; the first name match wins, and null
     * means no profile has that name. The name argument must be non-null because equals is called
     * on it.
     */
    public static ProviderProfile getProviderProfile(String providerProfileName, ConfigurationAdapter confAdapter)
    {
        ProviderProfile[] profiles = ProviderProfileBuilder.getProviderProfiles(confAdapter);
        ProviderProfile profile = null;
        for (int i=0; i<profiles.length; i++)
        {
            if (providerProfileName.equals(profiles[i].getName()))
            {
                profile = profiles[i];
                break;
            }
        }
        return profile;
    }

    /**
     * Returns the union of the services of the interface's profile and of every distinct profile
     * named on its operations, with duplicates removed by service name and the first occurrence
     * kept. Example: interface profile P1 {A, B} and operation profile P2 {B, C} give [A, B from
     * P1, C]. Unknown or empty operation profile names contribute nothing.
     */
    public static Service[] buildServiceList(Interface intf, ConfigurationAdapter confAdapter)
    {
        List<Service> svcList = new ArrayList<Service>();
        Map<String, ProviderProfile> namedProfiles = new HashMap<String, ProviderProfile>();
        Map<String, Service> namedServices = new HashMap<String, Service>();

        String intfProfileName = intf.getProviderProfile();
        ProviderProfile intfProfile = getProviderProfile(intfProfileName, confAdapter);
        if (intfProfile != null)
        {
          namedProfiles.put(intfProfileName, intfProfile);
          Service[] intfSvcs = intfProfile.getServices();
          for (Service intfSvc : intfSvcs)
          {
            String n = intfSvc.getName();
            Service s = (Service)namedServices.get(n);
            if (s == null)
            {
              svcList.add(intfSvc);
              namedServices.put(n, intfSvc);
            }
          }
        }
        Operation[] opers = intf.getOperations();
        for (Operation oper : opers)
        {
          String operProfileName = oper.getProviderProfile();
          if ((operProfileName != null) && (operProfileName.length() > 0))
          {
            // namedProfiles records profiles already merged, so an operation profile shared by
            // many operations is merged once; the interface's profile is pre-registered and never
            // merged twice.
            ProviderProfile pp = (ProviderProfile)namedProfiles.get(operProfileName);
            if (pp == null)
            {
              ProviderProfile operProfile = getProviderProfile(operProfileName, confAdapter);
              if (operProfile != null)
              {
                Service[] operSvcs = operProfile.getServices();
                for (Service operSvc : operSvcs)
                {
                  String n = operSvc.getName();
                  Service s = (Service)namedServices.get(n);
                  if (s == null)
                  {
                    svcList.add(operSvc);
                    namedServices.put(n, operSvc);
                  }
                }
                namedProfiles.put(operProfileName, operProfile);
              }
            }
          }
        }
        Service[] res = new Service[svcList.size()];
        svcList.toArray(res);
        return res;
    }

    /**
     * Creates a service of the template's concrete type under the already evaluated name. String
     * fields are macro-evaluated, and flags such as local, style and app framework are copied
     * unchanged. Template types not listed here become a plain Service. The artifact provider and
     * the evaluated resource name are set for every type.
     */
    private static Service createProfileService(Service modelService, String svcName,
       ITemplateEngineToolkit templateEngineToolkit, Map<String,Object> dataObject)
    {
        Service service = null;
        if (modelService instanceof EjbService)
        {
            EjbService ejbService = new EjbService(svcName);
            service = ejbService;
            ejbService.setLocal(((EjbService)modelService).isLocal());

            String homeClassName = ((EjbService)modelService).getHomeClassName();
            if (homeClassName != null && homeClassName.length() > 0)
            {
                String s = evaluateProfileMacros(homeClassName, templateEngineToolkit, dataObject);
                ejbService.setHomeClassName(s);
            }
            String jndiHomeLookupName = ((EjbService)modelService).getJndiHomeLookupName();
            if (jndiHomeLookupName != null && jndiHomeLookupName.length() > 0)
            {
                String s = evaluateProfileMacros(jndiHomeLookupName, templateEngineToolkit, dataObject);
                ejbService.setJndiHomeLookupName(s);
            }
            String remoteClassName = ((EjbService)modelService).getRemoteClassName();
            if (remoteClassName != null && remoteClassName.length() > 0)
            {
                String s = evaluateProfileMacros(remoteClassName, templateEngineToolkit, dataObject);
                ejbService.setRemoteClassName(s);
            }
        }
        else if (modelService instanceof WebService)
        {
            WebService webService = new WebService(svcName);
            service = webService;
            String wsProxyClassName = ((WebService)modelService).getWSProxyClassName();
            if (wsProxyClassName != null && wsProxyClassName.length() > 0)
            {
                String s = evaluateProfileMacros(wsProxyClassName, templateEngineToolkit, dataObject);
                webService.setWSProxyClassName(s);
            }
            webService.setWebServiceStyle(((WebService)modelService).getWebServiceStyle());
            String webServiceURI = ((WebService)modelService).getWebServiceURI();
            if (webServiceURI != null && webServiceURI.length() > 0)
            {
                String s = evaluateProfileMacros(webServiceURI, templateEngineToolkit, dataObject);
                webService.setWebServiceURI(s);
            }
        }
        else if (modelService instanceof AppFrameworkService)
        {
            AppFrameworkService afService = new AppFrameworkService(svcName);
            service = afService;
            afService.setAppFramework(((AppFrameworkService)modelService).getAppFramework());
            afService.setIsDefinedByProfile(((AppFrameworkService)modelService).isDefinedByProfile());
        }
        else if (modelService instanceof CompositeService)
        {
            CompositeService compService = new CompositeService(svcName);
            service = compService;
        }
        else if (modelService instanceof JmsService)
        {
            JmsService jmsService = new JmsService(svcName);
            service = jmsService;
            String jmsVar = ((JmsService)modelService).getAuthorizationService();
            // Strings that StringHelper.isStrNull rejects are left unset on the new JMS service.
            if (!StringHelper.isStrNull(jmsVar))
            {
              jmsVar = evaluateProfileMacros(jmsVar, templateEngineToolkit, dataObject);
              jmsService.setAuthorizationService(jmsVar);
            }
            jmsVar = ((JmsService)modelService).getMessageHandler();
            if (!StringHelper.isStrNull(jmsVar))
            {
              jmsVar = evaluateProfileMacros(jmsVar, templateEngineToolkit, dataObject);
              jmsService.setMessageHandler(jmsVar);
            }
        }
        else
        {
            service = new Service(svcName);
        }

        service.setArtifactProvider(modelService.getArtifactProvider());

        String resourceName = modelService.getResourceName();
        if (resourceName != null && resourceName.length() > 0)
        {
            String s = evaluateProfileMacros(resourceName, templateEngineToolkit, dataObject);
            service.setResourceName(s);
        }

        return service;
    }

    /**
     * Evaluates macros in place on a freshly cloned template binding: category, customization
     * levels, resource name and the type-specific fields. Blank customization levels are filled
     * with the configured default level.
     */
    private static void createProfileBinding(Binding binding,
            ITemplateEngineToolkit templateEngineToolkit, Map<String,Object> dataObject)
    {
        String category = binding.getCategory();
        if (category != null && category.length() > 0)
        {
            String s = evaluateProfileMacros(category, templateEngineToolkit, dataObject);
            binding.setCategory(s);
        }
        String custLevel = binding._getCustomizationLevelString();
        if (custLevel != null && custLevel.length() > 0)
        {
            String s1 = evaluateProfileMacros(custLevel, templateEngineToolkit, dataObject);
            binding._setCustomizationLevelString(s1);
        }
        else
        {
          // Example: an external adapter level of "3" stores "3"; an absent level stores "0".
          String s =  String.valueOf(getDefaultCustomizationLevel());
          binding._setCustomizationLevelString(s);
        }
        String baseCustLevel = binding._getBaseCustomizationLevelString();
        if (baseCustLevel != null && baseCustLevel.length() > 0)
        {
            String  s = evaluateProfileMacros(baseCustLevel, templateEngineToolkit, dataObject);
            binding._setBaseCustomizationLevelString(s);
        }
        else
        {
             String  s = String.valueOf(getDefaultCustomizationLevel());
            binding._setBaseCustomizationLevelString(s);
        }
        String resourceName = binding.getResourceName();
        if (resourceName != null && resourceName.length() > 0)
        {
            String s = evaluateProfileMacros(resourceName, templateEngineToolkit, dataObject);
            binding.setResourceName(s);
        }
        if (binding instanceof EjbBinding)
        {
            EjbBinding ejbBinding = (EjbBinding)binding;
            String methodName = ejbBinding.getMethodName();
            if (methodName != null && methodName.length() > 0)
            {
                String s = evaluateProfileMacros(methodName, templateEngineToolkit, dataObject);
                ejbBinding.setMethodName(s);
            }
        }
        else if (binding instanceof WebServiceBinding)
        {
            WebServiceBinding webSvcBinding = (WebServiceBinding)binding;
            String methodName = webSvcBinding.getMethodName();
            if (methodName != null && methodName.length() > 0)
            {
                String s = evaluateProfileMacros(methodName, templateEngineToolkit, dataObject);
                webSvcBinding.setMethodName(s);
            }
        }
        else if (binding instanceof AppFrameworkBinding)
        {
            AppFrameworkBinding appFrmwrkBinding = (AppFrameworkBinding)binding;
            String clsName = appFrmwrkBinding.getClassName();
            if (clsName != null && clsName.length() > 0)
            {
                String s = evaluateProfileMacros(clsName, templateEngineToolkit, dataObject);
                appFrmwrkBinding.setClassName(s);
            }
        }
        else if (binding instanceof CustomAdapterBinding)
        {
            CustomAdapterBinding custAdapBinding = (CustomAdapterBinding)binding;
            String clsName = custAdapBinding.getClassName();
            if (clsName != null && clsName.length() > 0)
            {
                String s = evaluateProfileMacros(clsName, templateEngineToolkit, dataObject);
                custAdapBinding.setClassName(s);
            }
        }
        else if (binding instanceof CompositeBinding)
        {
            CompositeBinding compBinding = (CompositeBinding)binding;
            String processName = compBinding.getProcessName();
            if (processName != null && processName.length() > 0)
            {
                String s = evaluateProfileMacros(processName, templateEngineToolkit, dataObject);
                compBinding.setProcessName(s);
            }
        }
        else if (binding instanceof AdapterBinding)
        {
            AdapterBinding adaptBinding = (AdapterBinding)binding;
            String fltMappingClsName = adaptBinding.getFaultMappingClassName();
            if (fltMappingClsName != null && fltMappingClsName.length() > 0)
            {
                String s = evaluateProfileMacros(fltMappingClsName, templateEngineToolkit, dataObject);
                adaptBinding.setFaultMappingClassName(s);
            }
            // Adapter bindings always start with empty input and output map names, whatever the
            // template held.
            adaptBinding.setInputMapName("");
            adaptBinding.setOutputMapName("");
        }
        else if (binding instanceof TuxedoBinding)
        {
            TuxedoBinding tuxBinding = (TuxedoBinding)binding;
            String indFmlField = tuxBinding.getIndirectFmlField();
            if (indFmlField != null && indFmlField.length() > 0)
            {
                String s = evaluateProfileMacros(indFmlField, templateEngineToolkit, dataObject);
                tuxBinding.setIndirectFmlField(s);
            }
            String indSvcName = tuxBinding.getIndirectSvcName();
            if (indSvcName != null && indSvcName.length() > 0)
            {
                String s = evaluateProfileMacros(indSvcName, templateEngineToolkit, dataObject);
                tuxBinding.setIndirectSvcName(s);
            }
        }
    }

    /**
     * On any exception the stack trace is printed and src is returned unevaluated, so the raw
     * template text is used as the value.
     */
    public static String evaluateProfileMacros(String src,
       ITemplateEngineToolkit templateEngineToolkit, Map<String, Object> dataObject)
    {
        try
        {
            src = templateEngineToolkit.applyPattern(src, dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Compares the raw, unevaluated name of the given service with the names of the profile's
     * services; true on the first match. The given service's name must be non-null.
     */
    private static boolean isServiceInProfile(Service service, ProviderProfile profile)
    {
        boolean res = false;
        Service[] svcs = profile.getServices();
        for (Service svc: svcs)
        {
            if (service.getName().equals(svc.getName()))
            {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * When an AIF extension exists, only its external adapter is used, and a null external adapter
     * leaves the level at 0 without falling back to the main adapter. The main configuration
     * adapter is consulted only when there is no extension.
     */
    private static int getDefaultCustomizationLevel()
    {
      AifExtension extension = ConfigurationManager.getAifConfigurationManager().getAIFExtension();
      int defaultCustomizationLevel = 0;
      if (extension != null)
      {
        ConfigurationAdapter adapter = extension.getExternalConfigurationAdapter();
        if (adapter != null)
        {
          String adapterLevel = adapter.getCustomizationLevel();
          defaultCustomizationLevel = adapterLevel == null ? 0 : Integer.parseInt(adapterLevel);
        }
      }
      else
      {
          ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
          if (adapter != null)
          {
              String adapterLevel = adapter.getCustomizationLevel();
              defaultCustomizationLevel = adapterLevel == null ? 0 : Integer.parseInt(adapterLevel);
          }
      }

      return defaultCustomizationLevel;
    }
  
  /**
   * Null, the empty string and the localized "enumDefault" label all count as empty, and two empty
   * names are equal. Example: null against the default label gives true; "" against "Svc" gives
   * false; two non-empty names compare with equals.
   */
  public static boolean implementationNameEquals(String name1, String name2)
  {
    String enumDefault = LStr.make("enumDefault").toString();
    boolean firstEmpty = (name1 == null) || (name1.length() == 0) || (name1.equals(enumDefault));
    boolean secondEmpty = (name2 == null) || (name2.length() == 0) || (name2.equals(enumDefault));
    
    if (firstEmpty != secondEmpty) {
      return false;
    }
    if ((firstEmpty) && (secondEmpty)) {
      return true;
    }
    if (name1.equals(name2)) {
      return true;
    }
    return false;
  }

    /**
     * Lets every internal save go through a caller-supplied saver while accepting null.
     */
    private static void saveModelObject(ModelObjectSaver saver, ModelObject mo, FileRepository rep)
            throws RepositoryException
    {
        if (saver == null)
        {
            saver = DEF_MODEL_OBJECT_SAVER;
        }
        saver.saveModelObject(mo, rep);
    }

    /**
     * Dispatches to the matching FileRepository.save overload by runtime type; any other
     * ModelObject type is silently not saved. Callers can pass a subclass to change how saves
     * happen.
     */
    public static class ModelObjectSaver
    {
        public void saveModelObject(ModelObject mo, FileRepository rep)
                throws RepositoryException
        {
            if (mo instanceof AifProject){
                rep.save((AifProject)mo);
            }
            else if (mo instanceof Interface)
            {
                rep.save((Interface)mo);

            }
            else if (mo instanceof Operation)
            {
                rep.save((Operation)mo);
            }
            else if (mo instanceof DataType)
            {
                rep.save((DataType)mo);
            }
        }
    }
}
