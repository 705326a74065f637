/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session with the in-JVM stand-in for a Tuxedo domain. The domain's Jolt
 * listener answers at the addresses started with {@link #listen(String)}
 * (APPADDRESS, such as //127.0.0.1:7001); at any other address the connection
 * is refused. Signing on checks the user name and password against the users
 * added with {@link #addUser(String, String)}; nobody else gets a session.
 */
public class JoltSession {

    private static final Map<String, String> s_users = new ConcurrentHashMap<>();
    private static final Set<String> s_listeners = ConcurrentHashMap.newKeySet();

    /** Starts the domain's Jolt listener at this address. */
    public static void listen(String address) {
        s_listeners.add(address);
    }

    /** Stops the listener at this address: new sessions there are refused. */
    public static void stopListening(String address) {
        s_listeners.remove(address);
    }

    private final String m_userName;
    private final String m_userRole;
    private final String m_appAddress;
    private volatile boolean m_alive;

    /**
     * Lets a user sign on with this password; a null password removes the user.
     */
    public static void addUser(String userName, String password) {
        if (password == null) {
            s_users.remove(userName);
        } else {
            s_users.put(userName, password);
        }
    }

    public JoltSession(JoltSessionAttributes attrs, String userName, String userRole,
            String userPassword, String appPassword) {
        Object address = attrs == null ? null : attrs.get("APPADDRESS");
        if (!(address instanceof String) || ((String) address).trim().isEmpty()) {
            throw new IllegalArgumentException("APPADDRESS is not set");
        }
        if (!s_listeners.contains(address)) {
            throw new UncheckedIOException(new ConnectException("Connection refused: no Jolt listener at " + address));
        }
        String expected = userName == null ? null : s_users.get(userName);
        if (expected == null || !expected.equals(userPassword)) {
            throw new SecurityException("sign-on refused for user " + userName);
        }
        m_appAddress = (String) address;
        m_userName = userName;
        m_userRole = userRole;
        m_alive = true;
    }

    public boolean isAlive() {
        return m_alive;
    }

    public void endSession() {
        m_alive = false;
    }

    @Override
    public String toString() {
        return "JoltSession[" + m_userName + "/" + m_userRole + "@" + m_appAddress
                + (m_alive ? "" : ", ended") + "]";
    }
}
