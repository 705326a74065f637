/* Stand-in host (not a real product): the naming service of an EJB container, which can't be had here, kept in this JVM. */
package stubhost.jndi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NameNotFoundException;

/**
 * A naming service at a provider URL, such as {@code stubhost://127.0.0.1/calc}: the objects bound in it (an EJB
 * home made with {@link StatelessBean#home}, or any other object) are what a JNDI lookup through
 * {@link NamingHostContextFactory} at that URL finds. Only the users added with {@link #addUser} sign on; a
 * provider URL with no started host is not reachable.
 */
public final class NamingHost {

    private static final Map<String, NamingHost> s_hosts = new ConcurrentHashMap<>();

    private final String m_url;
    private final Map<String, Object> m_bindings = new ConcurrentHashMap<>();
    private final Map<String, String> m_users = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> m_lookups = new ConcurrentHashMap<>();

    private NamingHost(String url) {
        m_url = url;
    }

    /** Starts the host at the provider URL, or returns the one already running there. */
    public static NamingHost start(String providerUrl) {
        return s_hosts.computeIfAbsent(providerUrl, NamingHost::new);
    }

    /** The host running at the provider URL, or null. */
    public static NamingHost at(String providerUrl) {
        return providerUrl == null ? null : s_hosts.get(providerUrl);
    }

    /** Stops the host: its provider URL is no longer reachable. */
    public void stop() {
        s_hosts.remove(m_url, this);
    }

    public String getProviderUrl() {
        return m_url;
    }

    /** Binds the object under the name; a null object unbinds the name. */
    public void bind(String name, Object obj) {
        if (obj == null) {
            m_bindings.remove(name);
        } else {
            m_bindings.put(name, obj);
        }
    }

    /** Lets a user sign on with this password; a null password removes the user. */
    public void addUser(String userName, String password) {
        if (password == null) {
            m_users.remove(userName);
        } else {
            m_users.put(userName, password);
        }
    }

    /** True if the user was added with this password. */
    public boolean authenticate(String userName, String password) {
        String expected = userName == null ? null : m_users.get(userName);
        return expected != null && expected.equals(password);
    }

    /** How many lookups of the name the host has answered, found or not. */
    public int lookups(String name) {
        AtomicInteger count = m_lookups.get(name);
        return count == null ? 0 : count.get();
    }

    Object lookup(String name) throws NameNotFoundException {
        m_lookups.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
        Object obj = m_bindings.get(name);
        if (obj == null) {
            throw new NameNotFoundException(name + " is not bound at " + m_url);
        }
        return obj;
    }

    @Override
    public String toString() {
        return "NamingHost[" + m_url + "]";
    }
}
