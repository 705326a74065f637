package com.mellano.aif.configuration.refresh;

import mellano.core.CoreRuntimeException;
import mellano.core.config.ConfigReader;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifConfigReader;
import com.mellano.aif.AifInitializer;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

/**
 * A facility which is aimed at management of life of configuration dependent
 * abstractions, or in other words enable configuration refresh facility.  
 */
public abstract class LifeCycleManager<T> implements ConfigReader {
    
    /**
     * Name of the system property which enables debug output.
     */
    public static final String DEBUG_PN = "aif.lifecycle.debug";

    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(LifeCycleManager.class.getCanonicalName());
    
    /**
     * Path to configuration file.
     */
    public static final String LIFECYCLECONF_RESOURCE_PN = "lifecycle_manager.xml";

    /**
     * Path to external configuration file.
     */
    public static final String EXTERNAL_LIFECYCLECONF_RESOURCE_PN = "/"+LIFECYCLECONF_RESOURCE_PN;

    /**
     * The reference to the implementation.
     */
    protected static LifeCycleManager instance = new LifeCycleManagerImpl();

    /**
     * The managed instances maintained thread safely.
     */
    protected Map<Class<T>, T> instances = new HashMap<Class<T>, T>();

    /**
     * Map containing pre-definitions. Accessed in thread safe manner.
     */
    protected Map<Class<T>, ManagedEntryDesc<T>> managedDescrsMap = new HashMap<Class<T>, ManagedEntryDesc<T>>();

    /**
     * The preconditions which get invoked before 
     * an instance is obtained.
     */
    protected List<Precondition<T>> preconditionsList = new CopyOnWriteArrayList<Precondition<T>>();

    /**
     * The instance which is running the 
     * re-initialization of the managed instances.
     */
    protected Thread initializingThread = null;

    /**
     * The configuration root node.
     */
    protected CNode initializingCNode = null;

    /**
     * A set containing refreshable instances which are
     * still to be reinitialized.
     */
    protected Set leftToReinit = null;

    /**
     * Default constructor.
     */
    protected LifeCycleManager() {
        // Runs while the shared instance is created, which happens during class initialization.
        init();
    }
    
    /**
     * Initializes this component.
     */
    protected void init() {
        loadDefaults();
    }

    /**
     * Registers this manager to receive the AIF configuration changes
     * if aifRootReader isn't null.
     * @param aifRootReader the AIF configuration reader.
     */
    public void registerToConfigChanges(AifConfigReader aifRootReader) {
        if(aifRootReader != null) {
            // Adds this manager as a sub-reader, so every configuration read reaches read(CNode).
            aifRootReader.addReader(this);            
        }
    }
    
    
    /**
     * Loads default pre-configured data.
     */
    protected void loadDefaults() {
        boolean isdebug = Boolean.getBoolean(DEBUG_PN);
        String debugLogPrefix = "LifeCycleManager: ";
        // The classpath-root resource is tried first, then the resource relative to this package.
        URL       configURL = LifeCycleManager.class.getResource('/'+LIFECYCLECONF_RESOURCE_PN);
        if(configURL == null) {
            configURL =  LifeCycleManager.class.getResource(LIFECYCLECONF_RESOURCE_PN);
        }
        if(isdebug) {
            System.out.println(debugLogPrefix + " configuration resource : " + configURL);
            System.out.flush();            
        }
        if(configURL == null) {
            return;            
        }
        try {
            URLConnection conn = configURL.openConnection();
            // Caching is turned off so the resource is read fresh instead of through a cached
            // connection.
            conn.setUseCaches(false);
            InputStream       is  = conn.getInputStream();
            String fullQname = LifeCycleManager.class.getName();
            String simpleName = LifeCycleManager.class.getSimpleName();
            // The package name is the class name without ".SimpleName", for example
            // "a.b.LifeCycleManager" becomes "a.b". JAXB uses it as the context path.
            String pkgname = fullQname.substring(0, fullQname.length() - simpleName.length() - 1);
            JAXBContext jc = JAXBContext.newInstance(pkgname); 
            Unmarshaller unm = jc.createUnmarshaller();
            JAXBElement<ManagedEntriesRootType> rootElt = (JAXBElement<ManagedEntriesRootType>)unm.unmarshal(is);
            is.close();
            ManagedEntriesRootType root = rootElt.getValue();
            List<ManagedInstanceEntryType> managedEntries = root.getEntry();
            for(Iterator<ManagedInstanceEntryType> itr = managedEntries.iterator(); itr.hasNext();) {
                ManagedInstanceEntryType entry = itr.next();
                String mclazzName = entry.getManagedClass();
                if(mclazzName == null)
                    continue;
                mclazzName = mclazzName.trim();
                String fclazzName = entry.getFactoryClass();
                if(fclazzName != null) {
                    fclazzName = fclazzName.trim();                    
                }
                boolean avoidRefresh = entry.isAvoidReloading();
                
                if(isdebug) {
                    System.out.println(debugLogPrefix +  " loading entry : " + "{" + mclazzName + "/" + fclazzName +  "/" + avoidRefresh + "}");
                    System.out.flush();
                }
            
                
                try {
                    Class mclazz = ClassUtil.safeForName(mclazzName);
                    Class fclazz =  (fclazzName != null) ? ClassUtil.safeForName(fclazzName) : null;
                    // A factory class needs a no-argument constructor that Class.newInstance can
                    // call.
                    InstanceFactory factory =  (fclazz != null) ? (InstanceFactory)fclazz.newInstance() : null; 
                    registerManagedType(mclazz, factory, Boolean.valueOf(avoidRefresh));
                }
                catch(Throwable th) {
                    String msg = "Failed to register factory for " + mclazzName + '/' + fclazzName;
                    Logger  logger = Logger.getLogger(getClass().getCanonicalName());
                    if(mellano.core.logging.Logger.isInitialized() 
                            && logger.isLoggable(LogLevel.SEVERE)) {
                        logger.log(LogLevel.SEVERE, msg, th);
                    }
                    else {
                        System.err.println("Warning: " + getClass().getSimpleName() +  
                                           " : " + msg  
                                           + " : " + th);
                    }
                    
                }
            }            
        }
        catch(Throwable th) {
            // A parse failure leaves registered whatever entries were loaded before it.
            Logger  logger = Logger.getLogger(getClass().getCanonicalName());
            if(mellano.core.logging.Logger.isInitialized() 
                    && logger.isLoggable(LogLevel.SEVERE)) {
                logger.log(LogLevel.SEVERE, "Failed to load configuration " + configURL, th);
            }
            else {
                System.err.println(getClass().getSimpleName() + 
                                   "Failed to load configuration : " + 
                                    th);
            }
            
        }
    }

    public static LifeCycleManager getLifeCycleManager() {
        return instance;
    }
    
    
    /**
     * Associate given instance factory with general type of 
     * instance factories of given type.
     * @param instanceType - type of instances created
     * by <code>InstanceFactory</code>.
     * @param factory - the instance factory which is used
     * to create instances of given type.
     */
    public synchronized void registerInstanceFactory(Class<T> instanceType, InstanceFactory<T> factory) {
        registerManagedType(instanceType, factory, null);
    }

    /**
     * Register managed type reloading.
     * @param instanceType
     * @param factory
     */
    protected void registerManagedType(Class<T> instanceType, InstanceFactory<T> factory) {
        registerManagedType(instanceType, factory, Boolean.FALSE);
    }
    
    /**
     * Register managed type reloading.
     * @param instanceType
     * @param factory
     * @param avoidReloading
     */
    protected void registerManagedType(Class<T> instanceType, InstanceFactory<T> factory, Boolean avoidReloading ) {
        ManagedEntryDesc<T> entryDesc = managedDescrsMap.get(instanceType);
        if(entryDesc == null) {
            entryDesc = new ManagedEntryDesc<T>();
            managedDescrsMap.put(instanceType, entryDesc);
        }
        entryDesc.setFactory(factory);
        // A null flag keeps the existing setting, so registerInstanceFactory replaces only the
        // factory.
        if(avoidReloading != null) {
            entryDesc.setAvoidRefreshing(avoidReloading);
        }
    }
    
    /**
     * Register precondition which gets invoked before 
     * instance is obtained from lifecycle manager. 
     * @param precondition the precondition.
     */
    public synchronized void registerPrecondition(Precondition<T> precondition) {
        // The copy-on-write list lets getInstance iterate without locking while registrations
        // happen.
        this.preconditionsList.add(precondition);
    }
    
    /**
     * Obtains instance of specified type.
     * @param instanceType - the type of requested instance.
     * @return the instance which is associated by the associated
     * instance factory.
     * @throws CoreRuntimeException - in case operation fails.
     */
    public T getInstance(Class<T> instanceType) throws CoreRuntimeException {
        try {
            return getInstance(instanceType, false);
        }
        catch(Throwable th) {
            // Everything is wrapped in a CoreRuntimeException. Failures in an instance's read are
            // only logged on this path.
            throw new CoreRuntimeException(th);
        }
    }

    /**
     * Obtains instance of specified type.
     * @param instanceType - the type of requested instance.
     * @param failOnError true to fail in case operation fails. 
     * @return the instance which is associated by the associated
     * instance factory.
     */
    public T getInstance(Class<T> instanceType, boolean failOnError) throws Exception {
        boolean isreinit = isItReinitingRunning();
        boolean isreinitThr = isreinit && isItReinitingThread(); 
        if(isreinit && !isreinitThr) {
            // Empty block. read holds this monitor for the whole re-initialization, so other
            // threads wait here until it ends.
            synchronized(this) {}; //-- Wait for the running re-initialization to finish
        }
        
        Precondition<T> pred;
        // Each precondition may replace the requested type, and a null result keeps the current
        // one. A precondition may also start a refresh on this thread.
        for(Iterator<Precondition<T>> itr = preconditionsList.iterator(); itr.hasNext();) {
            pred = itr.next();
            Class<T> _instanceType = pred.invoke(instanceType);
            if(_instanceType != null) {
                instanceType = _instanceType;
            }
        }
        
        T inst = instances.get(instanceType);
        // On the re-initializing thread an existing instance is refreshed on demand before it is
        // returned. Because refresh removes the type from leftToReinit, the main loop will not
        // refresh it a second time.
        if((inst != null) && isreinitThr) {
            if(refreshExpected(instanceType)) {
                refresh(instanceType, inst, initializingCNode);
            }            
            return inst;
        }
        try {
            synchronized(this) {
                // Checked again under the lock, because another thread may have created the
                // instance meanwhile.
                inst = instances.get(instanceType);
                if(inst != null)
                    return inst;
            
                InstanceFactory<T> fc = getInstanceFactory(instanceType);
                if(fc != null) {
                    inst = fc.create();
                }
                else {
                    // Without a factory, the no-argument constructor is used, even a private one.
                    Constructor<T> ctor = instanceType.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    inst = ctor.newInstance();
                }
                // Stored before read, so a nested getInstance for the same type during read gets
                // this instance rather than creating a second one.
                instances.put(instanceType, inst);
                if(inst instanceof ConfigReader) {
                    CNode config = AifInitializer.getConfigNode();
                    try {
                        ((ConfigReader)inst).read(config);
                    }
                    catch(Throwable th) {
                        instances.remove(instanceType);
                        // With failOnError false, the failure is logged and the instance is still
                        // returned, but it is not cached, so the next call creates another one.
                        if(failOnError) {
                            throw th;
                        }
                        logger.log(LogLevel.SEVERE, "Failed to obtain fresh instance of  " + instanceType.getCanonicalName(), th);
                    }
                }
            }
        }
        catch(Throwable th) {
            // Exceptions are rethrown unchanged. Any other Throwable is cast to Error.
            if(failOnError) {
                if(th instanceof Exception) {
                    throw (Exception)th;
                }
                else {
                    throw (Error)th;
                }
            }
            else {
                throw new CoreRuntimeException(th);
            }
        }        
        return inst;
    }

    /**
     * Obtains instance factory associated with given type. 
     * @param type the managed instance type.
     * @return the <code>InstanceFactory</code> associated
     * with given managed type or null if such association 
     * wasn't defined.
     */
    protected InstanceFactory<T> getInstanceFactory(Class<T> type) {
        ManagedEntryDesc<T> entryDesc = managedDescrsMap.get(type);
        InstanceFactory<T> fc = (entryDesc == null) ? null : entryDesc.getFactory();
        return fc;
    }
    
    /**
     * Reinitialize all instances which implement <code>Refreshable</code>.
     */
    public synchronized void read(CNode configNode) {
        initializingThread = Thread.currentThread();
        initializingCNode  = configNode;
        leftToReinit = new HashSet(instances.keySet());
        try {
            // Iterates over a copy, because instances created by getInstance during a refresh are
            // added to the map while the loop runs.
            Map.Entry[] entries = instances.entrySet().toArray(new Map.Entry[0]);
            Class key;
            Object inst;
            int len = entries == null ? 0 : entries.length;
            for(int i = 0; i < len; i++) {
                key = (Class)entries[i].getKey();
                // Skips types that were already refreshed on demand through getInstance during an
                // earlier entry.
                if(leftToReinit != null && !leftToReinit.contains(key)) {
                    continue;
                }
                inst = entries[i].getValue();
                refresh(key, inst, configNode);
            }            
        }
        finally {
            // Cleared in finally so that a failing refresh does not leave getInstance treating a
            // re-initialization as still running.
            initializingThread = null;
            initializingCNode  = null;
            leftToReinit = null;
        }
        
    }
    
    
    /**
     * Check whether current thread is executing 
     * reinitialization of Managed objects.
     * @return true if it is re-initializing thread, and false
     * otherwise.
     */
    protected boolean isItReinitingThread() {
        boolean res = (initializingThread != null) && (initializingThread == Thread.currentThread());
        return res;
    }

    /**
     * Check whether an instance of the class is being re-initialized.
     * @return true if re-initialization is running
     */
    protected boolean isItReinitingRunning() {
        boolean res = (initializingThread != null);
        return res;
    }

    
    /**
     * Does the actual refresh of configuration object if possible.
     * @param type the class of the managed object.
     * @param object the object to refresh.
     * @param config the configuration node.
     */
    protected void refresh(Class type, Object object, CNode config) {
        // Must be evaluated before the type is removed from leftToReinit, because refreshExpected
        // requires the type to still be in the set.
        boolean expected = refreshExpected(type);
        if(leftToReinit != null) {
            leftToReinit.remove(type);
        }
        if(expected) {
            if(object instanceof Refreshable) {
                ((Refreshable)object).read(config);
            }
        }
    }
    
    
    /**
     * @param type the class of the managed object.
     * @return true if the object is refreshable and it's
     * refreshing is expected(not blocked).
     */
    protected boolean refreshExpected(Class type) {
        // A refresh happens only during read, only for Refreshable types not yet refreshed in this
        // pass, and only when not flagged to avoid refreshing. Types without a descriptor are
        // refreshed.
        boolean res = leftToReinit != null;
        res &= Refreshable.class.isAssignableFrom(type);
        if(res) {
            res &= leftToReinit.contains(type);
        }
        if(res) {
            ManagedEntryDesc desc = (ManagedEntryDesc)managedDescrsMap.get(type);
            res &= (desc == null) ||  !desc.isAvoidRefreshing();
        }
        return res;
    }

    /**
     * Class defining some pre-defined data on a managed object class.
     */
    protected class ManagedEntryDesc<T> {
        /**
         * The factory which produces objects of corresponding type.
         */
        protected InstanceFactory<T> factory = null;

        /**
         * Whether refreshing of instances of this type should be skipped.
         */
        protected boolean avoidRefreshing = false;

        
        /**
         * Default constructor.
         */
        public ManagedEntryDesc() {
        }
        
        /**
         * Constructor which sets an association with InstanceFactory.
         */
        public ManagedEntryDesc(InstanceFactory<T> factory, boolean avoidRefreshing) {
            this.factory = factory;
            this.avoidRefreshing = avoidRefreshing;
        }
        
        /**
         * @return the factory
         */
        public InstanceFactory<T> getFactory() {
            return factory;
        }

        /**
         * @param factory the factory to set
         */
        public void setFactory(InstanceFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * @return the avoidRefreshing
         */
        public boolean isAvoidRefreshing() {
            return avoidRefreshing;
        }

        /**
         * @param avoidRefreshing the avoidRefreshing to set
         */
        public void setAvoidRefreshing(boolean avoidRefreshing) {
            this.avoidRefreshing = avoidRefreshing;
        }        
        
    }
    
    /**
     * Default implementation returned by {@link #getLifeCycleManager()}.
     */
    protected static class LifeCycleManagerImpl<T> extends LifeCycleManager<T> {
        
    }
    
}
