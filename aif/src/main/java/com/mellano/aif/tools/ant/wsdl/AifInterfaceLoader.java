package com.mellano.aif.tools.ant.wsdl;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Helps to load AIF interface (Model object) using target
 * namespace uri for it's web service. Maintain a cache for performance
 * using specified or global cache 
 *
 */
public class AifInterfaceLoader {
    
    // Reflexive cache of Interface (one time load)
    static protected class CacheEntry {
        /**
         * One entry per repository root, holding the repository and its full interface list so
         * both are loaded only once.
         */
        FileRepository repository;
        Interface[] allInterfaces;
    }
    
    /**
     * Each thread has its own map, keyed by canonical root. Entries are never removed, so cached
     * data lives as long as the thread. It is used only when useGlobalCache is true.
     */
    static protected ThreadLocal<Map<File, CacheEntry>> repsCache = new ThreadLocal<Map<File, CacheEntry>>() {
        protected Map<File, CacheEntry> initialValue() {
            return new HashMap<File, CacheEntry>();
        };
    };
    
    protected File repositoryRoot = null;
    protected FileRepository localRepository = null;
    protected boolean useGlobalCache = true;
    
    
    /**
     * The root is made canonical so that different spellings of one directory share a cache entry.
     * A missing root fails here rather than at the first lookup.
     */
    public AifInterfaceLoader(File root, boolean useGlobalCache) throws IOException {
        File canonical = root.getCanonicalFile();
        if(!canonical.exists()) {
            throw new FileNotFoundException("repository root not found: " + canonical);
        }

        this.repositoryRoot = canonical;
        this.useGlobalCache = useGlobalCache;
    }
    
    /**
     * Returns Model Interface for PortType qualified name if it can be guessed using source name and name
     * or hits during cycle scan (much slower, target operation)
     */
    public Interface getInterface(QName portURI) throws Exception {
        Interface res = null;
        
        if(portURI == null) {
            throw new IllegalArgumentException("portURI can't be null");
        }

        String nsuri = portURI.getNamespaceURI();
        URL nsURL;
        try {
            // A namespace such as "urn:x" is not a URL, so only the two scans can match it.
            nsURL = new URL(nsuri);
        }
        catch(MalformedURLException mex) {
            // namespace is not a URL, so only the namespace scans can match it
            res = deepScan(portURI);
            return res != null ? res : deepVersifiedScan(portURI);
        }
        // The host is reversed into a package and its first label becomes the name. For example,
        // "order.example.com" gives package "com.example." and tries "com.example.Order", then
        // "com.example.order".
        String ns = nsURL.getHost();
        String[] parts = ns.split("\\.");
        int len = parts == null ? 0 : parts.length;
        
        StringBuilder sb = new StringBuilder();
        // Stops before index 0 so the first label stays out of the package; a single-label host
        // gives an empty package.
        for(int i = len - 1; i > 0; i--) {
            sb.append(parts[i]).append(".");
        }
        String pkg = sb.toString();
        String name = parts[0];
        String mayBeId = pkg + firstCapital(name);
        
        FileRepository repository = getRepository();
        try {
            // A RepositoryException is treated as "no such interface" so the next candidate is
            // tried.
            res = repository.loadInterface(mayBeId);
        }
        catch(RepositoryException rex) {
            // skip
        }

        if(res == null) {
            mayBeId = pkg + firstLow(name);
            try {
                res = repository.loadInterface(mayBeId);
            }
            catch(RepositoryException rex) {
                // skip
            }
        }

        if(res == null) {
            res = deepScan(portURI);
        }
        
        if(res == null) {
            res = deepVersifiedScan(portURI);
        }
        
        return res;
    }
    
    // the first character of the string in upper case
    protected String firstCapital(String str) {
        // str must be non-empty; chars[0] is read unconditionally.
        char[] chars = str.toCharArray();
        char first = chars[0];
        if(Character.isLowerCase(first)) {
            first = Character.toUpperCase(first);
        }
        chars[0] = first;
        String res = new String(chars);
        
        return res;
    }

    // the first character of the string in lower case
    protected String firstLow(String str) {
        // str must be non-empty; chars[0] is read unconditionally.
        char[] chars = str.toCharArray();
        char first = chars[0];
        if(Character.isUpperCase(first)) {
            first = Character.toLowerCase(first);
        }
        chars[0] = first;
        String res = new String(chars);
        
        return res;
    }
    
    // cycle scan of Interfaces with check of namespace for corresponding web service of interface
    protected Interface deepScan(QName portURI) throws Exception {
        // The first interface in repository order wins. Only interfaces whose first WebService has
        // a generated JAXWS targetNamespace can match.
        Interface res = null;
        
        Interface[] allIntfs = getAllInterfaces();
        int len = allIntfs == null ? 0 : allIntfs.length;
        
        for(int i = 0; i < len && res == null; i++) {
            Interface curr = allIntfs[i];
            Service[] svcs = curr.getServices();
            int svcLen = svcs == null ? 0 : svcs.length;
            
            WebService webSvc = getWebService(curr);
            if(webSvc != null) {
                String svcURI = getSvcURI(webSvc);
                if(portURI.getNamespaceURI().equals(svcURI)) {
                    res = curr;
                }
            }
        }
        
        return res;
    }
    
    // cycle scan of Interfaces with check of namespace for version based corresponding web service of interface (different context modes)
    protected Interface deepVersifiedScan(QName portURI) throws Exception {
        String uri = portURI.getNamespaceURI();
        Interface res = null;
        
        FileRepository fr = getRepository();
        VersioningHelper vh = new VersioningHelper(fr);
        
        Interface[] allIntfs =  getAllInterfaces();
        
        int len = allIntfs == null ? 0 : allIntfs.length;
        for(int i = 0; i < len && res == null; i++) {
            Interface curr = allIntfs[i];
            
            boolean versioned = vh.isVersioned(curr);
            // Unversioned interfaces are never matched by this scan.
            if(versioned) {
                // 4 combinations of namespace pattern witch context versioned or generic and in dot or slash versions order
                for(int kk = 1; kk < 5 && res == null; kk++) {
                    // kk 1 and 2 use the generic context and kk 3 and 4 the versioned one; even kk
                    // sets changeFirst.
                    boolean versionedCtx = kk > 2;
                    boolean changeFirst = kk % 2 == 0;
                    String ns = AIFGenerationUtils.getWsNamespace(curr, vh, versionedCtx, changeFirst);
                    if(uri.equals(ns)) {
                        res = curr;
                    }
                }
            }
        }
        
        return res;
    }

        
    // returns first Web Service because usually there is only one - from not null services quantity
    protected WebService getWebService(Interface intf) {
        WebService res = null;

        Service[] svcs = intf.getServices();
        int svcLen = svcs == null ? 0 : svcs.length;
        
        for(int i = 0; i < svcLen && res == null; i++) {
            Service svc = svcs[i];
            if(svc instanceof WebService) {
                res = (WebService)svc;
            }
        }
        
        return res;
    }

    
    // returns namespace if for specified web service it was created (must be played by generator - if not => not corresponding port or not generated interface)
    protected String getSvcURI(WebService service) throws Exception {
        String res = null;
        
        Interface intf = service.getInterface();
        
        // if not generated service will be null and NS also
        GenerationData genData = intf.getGenerationData();
        // Null is returned when there is no generation data, no JAXWS artifact or no namespace
        // attribute. Only the first JAXWS artifact is consulted.
        Artifact[] arts = genData != null ? genData.findArtifactsByType(jaxWsArtefactName()) : null;
        Artifact jaxwsArtf = arts != null && arts.length > 0 ? arts[0] : null;
        Attribute nsAttr = jaxwsArtf != null ? jaxwsArtf.getAttribute(nsAttributeName()) : null;
        // The attribute value must be a String, or this cast throws.
        res = nsAttr != null ? (String)nsAttr.getValue() : null;
        
        return res;
    }
    
    /**
     * Subclasses can override these two names to read a different artifact or attribute.
     */
    protected String jaxWsArtefactName() { return "JAXWS"; }
    protected String nsAttributeName() { return "targetNamespace"; }

    // loads of interfaces can be time consuming - so cached even during repeating requests for same resource
    protected CacheEntry getCacheEntry() {
        // Returns null when the global cache is disabled, so callers then rely on localRepository.
        // The entry for this root is created on first access.
        CacheEntry res = null;
        
        if(useGlobalCache) {
            Map<File, CacheEntry> cache = repsCache.get();
            res = cache.get(repositoryRoot);
            if(res == null) {
                res = new CacheEntry();
                cache.put(repositoryRoot, res);
            }
        }
        
        return res;
    }
    
    /**
     * Lazy load of file repository object. It is cached globaly according cache settings.
     */
    protected FileRepository getRepository() throws Exception {
        FileRepository res = null;
        
        CacheEntry entry = getCacheEntry();
        if(entry != null) {
            res = entry.repository;
        }
        
        // elements of cache include model provider for ressources loading, so all supposed to go thru this condition
        if(res == null) {
            res = localRepository;
        }
        
        if(res == null) {
            GenerationConfiguration config = new GenerationConfiguration() {};
            GenerationModelProviderFactory fac = GenerationModelProviderFactory.getInstance();
            GenerationModelProvider modelProvider = fac.createGenerationModelProvider(config);
            
            // The repository is also kept in localRepository, so this loader reuses it even
            // without the global cache.
            res = localRepository = new FileRepository(repositoryRoot.getAbsolutePath(), modelProvider); 
        }
        
        if(entry != null) {
            // Storing it in the entry shares the repository with other loaders for the same root
            // on this thread.
            entry.repository = res;
        }
        
        return res;
    }
    
    protected Interface[] getAllInterfaces() throws Exception {
        Interface[] res = null;
        
        CacheEntry entry = getCacheEntry();
        if(entry != null) {
            res = entry.allInterfaces;
        }
        
        // Without the global cache, every call reloads all interfaces. A null result is stored, so
        // it is loaded again on the next call.
        if (res == null) {
            FileRepository repository = getRepository();
            res = repository.loadAllInterfaces();
        }
        
        if(entry != null) {
            entry.allInterfaces = res;
        }
        
        return res;
    }
}
