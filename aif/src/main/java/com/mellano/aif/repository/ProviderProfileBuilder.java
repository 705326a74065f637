/*
 * Loads provider profiles from one or more XML resources, caches them per resource path and
 * combines them into one name-sorted array. getProviderProfiles resolves the paths from a
 * configuration adapter, falling back to a default path, and loads each one through the static
 * cache. Each cache entry remembers the adapter customization level it was read at and is reread
 * when that level changes. Reading parses the profiles XML with external entities disabled and
 * builds each profile's services and bindings through ServiceBuilder and BindingsBuilder.
 */
package com.mellano.aif.repository;

import mellano.core.AppFramework;
import mellano.core.jdom.Document;
import mellano.core.jdom.Element;
import mellano.core.jdom.input.SAXBuilder;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapter2;
import com.mellano.aif.configuration.ConfigurationAdapterHelper;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.ProviderProfile;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.repository.customization.CustomizationUtils;
import com.mellano.aif.util.ConfigurationHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Builder for ProviderProfile objects.
 * <p/>
 * Creates AppFramework Provider Profiles. Each profile specifies a primary provider, an
 * implementation service name and an associated list of {@link
 * com.mellano.aif.datamodel.Service Service} objects.
 * <p/>
 * <br><br>
 * <b>XML Structure</b>
 * <pre>
 * &lt;ProviderProfiles&gt;
 *         (0 or more "ProviderProfile" occurrences)
 *         &lt;ProviderProfile Name="" DisplayName="" PrimaryProvider="" ImplementationService=""&gt;
 *                 &lt;Services&gt;
 *                         (0 or more occurrences)
 *                         &lt;Service ...&gt;
 *                                 (see ServiceBuilder for structure of Service objects)
 *                         &lt;/Service&gt;
 *                 &lt;/Services&gt;
 *         &lt;/ProviderProfile&gt;
 * &lt;/ProviderProfiles&gt;
 * </pre>
 *
 *
 * @see ProviderProfile
 */
public class ProviderProfileBuilder extends DataModelBuilder {

    /**
     * Resource used when the adapter is missing or gives no profile paths.
     */
    public static final String PROVIDER_PROFILE_XML_PATH = "com/mellano/aif/datamodel/metadata/AifProviderProfile.xml";
    private static final String s_DisplayName = "DisplayName";
    private static final String s_ProviderProfiles = "ProviderProfiles";
    private static final String s_ProviderProfile = "ProviderProfile";
    private static final String s_PrimaryProvider = "PrimaryProvider";
    private static final String s_ImplService = "ImplementationService";

    /**
     * Keyed by resource path; shared by all callers and holding the same ProviderProfile instances
     * handed out in results.
     */
    private static HashMap<String, ProviderProfileInfo> s_provProfInfoCache =
            new HashMap<String, ProviderProfileInfo>();

    /**
     * Empties the cache, so the next lookup rereads every path regardless of customization level.
     */
    public static void clearProviderProfileCache() {
        s_provProfInfoCache.clear();
    }

    /*
    Enclosed class to contain the profiles and the customization level of those profiles.
    */
    private static class ProviderProfileInfo {

        private ProviderProfile[] profiles = new ProviderProfile[0];
        /**
         * Adapter customization level in effect when the profiles were read; compared on each
         * lookup to decide whether to reread.
         */
        private int customizationLevel = 0;
    }

    /*
    Get all provider profiles using the configuration adapter of the AIF configuration manager.
    @return All profiles found.
    */
    public static ProviderProfile[] getProviderProfiles() {
        // Uses the adapter of the AIF configuration manager; see the overload for how paths and
        // merging are resolved.
        ConfigurationAdapter confAdapter =
                ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
        return getProviderProfiles(confAdapter);
    }

    /**
     * Read in the provider profiles from the XML location indicated by the given configuration
     * adapter.
     *
     * @param confAdapter The adapter used to determine the location of the provider profiles XML
     * @return All profiles for the paths indicated by the adapter provider profile location method
     *     call, ordered by name, including an empty-named "none" profile.
     */
    public static ProviderProfile[] getProviderProfiles(ConfigurationAdapter confAdapter) {
        // TreeMap keys by profile name, so the result comes back sorted by name, and a later
        // path's profile replaces an earlier one with the same name unless merging applies.
        TreeMap<String, ProviderProfile> provProfMap = new TreeMap<String, ProviderProfile>();
        ProviderProfile noProfile = new ProviderProfile(LStr.make("enumNone").toString());
        // The "none" profile is keyed by the empty string, which sorts before any other name, so
        // it comes first; a loaded profile named "" would replace it.
        provProfMap.put("", noProfile);
        String[] provProfilePaths = null;
        String[] confResPath = null;
        if (confAdapter != null) {
            provProfilePaths = confAdapter.getProviderProfilePath();
            confResPath = ConfigurationAdapterHelper.getConfigurationResourcePath(confAdapter);
        }

        // A null adapter, a null path array or an empty one all fall back to the single default
        // resource.
        if ((provProfilePaths == null) || (provProfilePaths.length == 0)) {
            getProviderProfiles(PROVIDER_PROFILE_XML_PATH, provProfMap, confResPath, confAdapter);
        } else {
            for (String provProfilePath : provProfilePaths) {
                getProviderProfiles(provProfilePath, provProfMap, confResPath, confAdapter);
            }
        }

        // Values are returned in key order, for example keys "", "a", "b" give none, a, b.
        return provProfMap.values().toArray(ProviderProfile.EMPTY_ARRAY);
    }

    private static void getProviderProfiles(String path,
            TreeMap<String, ProviderProfile> provProfileMap, String[] confResPath,
            ConfigurationAdapter adapter) {
        // A null entry in the path array is skipped without touching the map.
        if (path == null) {
            return;
        }
        try {
            ProviderProfileInfo profInfo = s_provProfInfoCache.get(path);
            // Rereads on a cache miss or when the adapter customization level differs from the one
            // stored with the entry.
            if (profInfo == null ||
                    profInfo.customizationLevel != CustomizationUtils.getAdapterCustomizationLevel()) {
                ClassLoader loader = ProviderProfileBuilder.class.getClassLoader();
                // Looks first through a loader built from the adapter's configuration resource
                // path, then falls back to the class's own resource lookup.
                loader = ConfigurationHelper.getClassLoaderForPath(loader, confResPath);
                InputStream is = loader.getResourceAsStream(path);
                if (is == null) {
                    is = ProviderProfileBuilder.class.getResourceAsStream(path);
                }
                // When neither lookup finds the resource, nothing is cached and any older entry
                // for this path, even at a stale level, is still used below.
                if (is != null) {
                    profInfo = new ProviderProfileInfo();
                    profInfo.profiles = readProviderProfiles(is);
                    profInfo.customizationLevel = CustomizationUtils.getAdapterCustomizationLevel();
                    // Every service and binding read from this resource is stamped with the
                    // current adapter level as both its customization and base customization
                    // level.
                    for (ProviderProfile pp : profInfo.profiles) {
                        for (Service service : pp.getServices()) {
                            service.setCustomizationLevel(profInfo.customizationLevel);
                            service.setBaseCustomizationLevel(profInfo.customizationLevel);
                            for (Binding binding : service.getBindings()) {
                                binding.setCustomizationLevel(profInfo.customizationLevel);
                                binding.setBaseCustomizationLevel(profInfo.customizationLevel);
                            }
                        }
                    }
                    // Only successfully read resources are cached; a parse failure throws before
                    // this line and leaves the cache unchanged.
                    s_provProfInfoCache.put(path, profInfo);
                }
            }

            if (profInfo != null && profInfo.profiles != null) {
                for (int i = 0; i < profInfo.profiles.length; i++) {
                    ProviderProfile profile = profInfo.profiles[i];
                    // Merging happens only when the name is already present and the adapter is a
                    // ConfigurationAdapter2 that supports and enables merging of similar profiles;
                    // otherwise the new profile simply replaces the old one.
                    if (provProfileMap.containsKey(profile.getName()) && adapter != null &&
                            adapter instanceof ConfigurationAdapter2 &&
                            ((ConfigurationAdapter2) adapter).getMergeSimilarProfilesSupport() !=
                            ConfigurationItemSupport.Unsupported &&
                            ((ConfigurationAdapter2) adapter).getMergeSimilarProfiles()) {
                        ProviderProfile oldProfile = provProfileMap.get(profile.getName());
                        // The merged service list is set on the new profile, which is the cached
                        // instance, so the merge also changes what the cache holds for this path.
                        profile = mergeProfiles(oldProfile, profile);
                    }
                    provProfileMap.put(profile.getName(), profile);
                }
            }
        } catch (Exception e) {
            // Any failure for one path is printed and swallowed, so the remaining paths still load
            // and the caller still gets the profiles gathered so far.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the old service order, swapping in the new service wherever names match, then appends
     * services found only in the new profile. Example: old [A, B] and new [B', C] give [A, B', C].
     */
    private static ProviderProfile mergeProfiles(ProviderProfile oldProfile,
            ProviderProfile newProfile) {
        Service[] oldServices = oldProfile.getServices();
        Service[] newServices = newProfile.getServices();
        String oldSerName;
        Service newService;
        HashMap<String, Service> newSerMap = new HashMap<String, Service>();
        List<Service> mergedServicesList = new ArrayList<Service>();
        // If the new profile lists two services with one name, the later one wins.
        for (Service newSer : newServices) {
            newSerMap.put(newSer.getName(), newSer);
        }
        for (Service oldService : oldServices) {
            oldSerName = oldService.getName();
            if (!newSerMap.containsKey(oldSerName)) {
                mergedServicesList.add(oldService);
            } else {
                newService = newSerMap.get(oldSerName);
                mergedServicesList.add(newService);
                newSerMap.remove(oldSerName);
            }
        }
        // New-only services are appended in HashMap iteration order, which is unspecified.
        Collection<Service> remainingServices = newSerMap.values();
        for (Service rmSer : remainingServices) {
            if (rmSer != null) {
                mergedServicesList.add(rmSer);
            }
        }
        newProfile.setServices(mergedServicesList.toArray(Service.EMPTY_ARRAY));
        return newProfile;
    }

    /**
     * Parses one stream with a fresh builder in the default state; parse errors propagate to the
     * caller.
     */
    public static ProviderProfile[] readProviderProfiles(InputStream iStream) throws Exception {
        ProviderProfileBuilder ppb = new ProviderProfileBuilder();
        return ppb.buildProviderProfiles(iStream);
    }

    private ProviderProfileBuilder() {
        super();
    }

    private ProviderProfile[] buildProviderProfiles(InputStream iStream) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities while parsing the profiles.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(iStream);
        Element e = doc.getRootElement();

        // A document whose root is not "ProviderProfiles" yields an empty array instead of an
        // error.
        if (e.getName().equals(s_ProviderProfiles)) {
            Object[] profiles =
                    traverse(e, s_ProviderProfile, new Visitor(ProviderProfile.EMPTY_ARRAY) {
                        public Object visit(Element e) {
                            String name = val(e, "Name");
                            ProviderProfile pp = new ProviderProfile(name);
                            String displayName = val(e, s_DisplayName);
                            // A missing or blank display name falls back to the profile name.
                            if (displayName == null || displayName.trim().length() == 0) {
                                displayName = name;
                            }
                            pp.setDisplayName(displayName);
                            String primaryProvKey = val(e, s_PrimaryProvider);
                            try {
                                // A blank primary provider key maps to AppFramework.UNKNOWN.
                                if (primaryProvKey.trim().length() == 0) {
                                    pp.setPrimaryProvider(AppFramework.UNKNOWN);
                                } else {
                                    pp.setPrimaryProvider(AppFramework.valueOfKey(primaryProvKey));
                                }
                            } catch (NoSuchElementException nsee) {
                                Exception mfe = new MissingFrameworkException(primaryProvKey,
                                        LStr.make("expBadAppFramework",
                                                primaryProvKey + " for provider " + name));
                                mfe.printStackTrace();
                            }
                            pp.setImplementationServiceName(val(e, s_ImplService));
                            // A profile without a "Services" child gets an empty service array.
                            pp.setServices(buildProfileServices(e.getChild("Services")));
                            return pp;
                        }
                    });
            return (ProviderProfile[]) profiles;
        } else {
            return new ProviderProfile[0];
        }
    }

    private Service[] buildProfileServices(Element e) {
        if (e == null) {
            return Service.EMPTY_ARRAY;
        } else {
            // Each visited element is built by ServiceBuilder and then given the bindings from its
            // own "Bindings" child.
            Object[] services = traverse(e, null, new Visitor(Service.EMPTY_ARRAY) {
                public Object visit(Element e) {
                    if (e == null)
                        return null;

                    ServiceBuilder sb = new ServiceBuilder();
                    Service svc = sb.buildService(e);
                    // Bindings take this builder's state, while the ServiceBuilder is created with
                    // its default constructor.
                    BindingsBuilder bb = new BindingsBuilder(getState());
                    svc.setBindings(bb.buildBindings(e.getChild("Bindings")));
                    return svc;
                }
            });
            return (Service[]) services;
        }
    }
}
