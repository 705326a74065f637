/* Stand-in for the maker's library mellano.uams (not the real product): written from how AIF calls it. */
package mellano.uams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds UAMS services by name (e.g. "UamsDirectLogin",
 * "UamsNativeSessionService", "UamsPwdExternalCredentialsMappingService").
 * Nothing is registered until a test or an example calls
 * {@link #register(String, Object)}.
 */
public final class UamsSystem {

    private static final Map<String, Object> s_services = new ConcurrentHashMap<>();

    private UamsSystem() {
    }

    /** Registers a service under a name; a null service removes the name. */
    public static void register(String name, Object service) {
        if (service == null) {
            s_services.remove(name);
        } else {
            s_services.put(name, service);
        }
    }

    /**
     * The service registered under the name, or null if there is none. The
     * context argument is not used by the stand-in.
     */
    public static Object getService(Object context, String name) {
        return name == null ? null : s_services.get(name);
    }
}
