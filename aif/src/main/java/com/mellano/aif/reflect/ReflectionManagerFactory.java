package com.mellano.aif.reflect;

import com.mellano.aif.LStr;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for the implementations of ReflectionManager. This factory
 * makes sure that only one instance of ReflectionManager can be registered per version.
 * A call to get will return the manager registered for the given version.
 *
 */
public class ReflectionManagerFactory {
    /**
     * A map holding all registered managers
     */
    private static Map<String, ReflectionManager> m_reflectionMgrMap = new HashMap<String, ReflectionManager>();

    /**
     * Gets the requested manger for the layer
     * @param version some version representing a set of reflection classes
     * @throws ReflectionException thrown if unregistered manager
     * @return the implementation of ReflectionManager registered for the given version
     */
    public static ReflectionManager get(String version) throws ReflectionException {
        // An unregistered version throws rather than returning null. Call isSet first to test
        // without an exception.
        if (!m_reflectionMgrMap.containsKey(version)) {
            throw new ReflectionException(LStr.make("expNullArg", "ReflectionManagerFactory.manager"));
        }
        return (ReflectionManager) m_reflectionMgrMap.get(version);
    }

    /**
     * Sets a new reflection manager implementation and associated it with layer
     * @param version the version of reflection stack that  implements (can be used just to tag the
     * contents of the manager)
     * @param mgr the implementation of the reflection manager
     * @throws ReflectionException thrown if a manager is already registered for the version
     */
    public static synchronized void set(String version, ReflectionManager mgr) throws ReflectionException {
        // A version can be registered only once. There is no replace or remove, so a second set
        // for the same version always throws. Synchronization keeps the check and the put together
        // across concurrent set calls.
        if (m_reflectionMgrMap.containsKey(version)) {
            throw new ReflectionException(LStr.make("expImmutableArg", "ReflectionManagerFactory.manager"));
        }
        m_reflectionMgrMap.put(version, mgr);
    }

    /**
     * Called before the get methos to determine if there is a reflection manager is set to the corresponding
     * version number
     * @param version the version to be checked
     * @return true if there is an associated reflection manager with this version
     */
    public static boolean isSet(String version) {
        // This tests the stored value, not the key. A version registered with a null manager
        // therefore reads as unset here, while set still rejects it.
        return (m_reflectionMgrMap.get(version) != null);
    }
}
