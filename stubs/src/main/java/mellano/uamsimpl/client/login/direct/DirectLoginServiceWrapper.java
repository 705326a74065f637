/* Stand-in for the maker's library mellano.uamsimpl (not the real product): written from how AIF calls it. */
package mellano.uamsimpl.client.login.direct;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import mellano.uams.login.direct.UamsDirectLoginContext;

/**
 * Direct (user name and password) login. A login succeeds only for a user
 * added with {@link #addUser(String, String)} and that user's password, and
 * then issues a new ticket.
 */
public class DirectLoginServiceWrapper {

    private final Map<String, String> m_users = new ConcurrentHashMap<>();

    public DirectLoginServiceWrapper() {
    }

    /** Lets a user log in with this password; a null password removes the user. */
    public void addUser(String userName, String password) {
        if (password == null) {
            m_users.remove(userName);
        } else {
            m_users.put(userName, password);
        }
    }

    public UamsDirectLoginContext login(String userName, String password) throws LoginException {
        String expected = userName == null ? null : m_users.get(userName);
        if (expected == null || !expected.equals(password)) {
            throw new FailedLoginException("login failed for user " + userName);
        }
        return new UamsDirectLoginContext(UUID.randomUUID().toString());
    }
}
