/* Stand-in host (not a real product): the naming service of an EJB container, which can't be had here, kept in this JVM. */
package stubhost.jndi;

import java.io.IOException;
import java.net.ConnectException;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A JAAS login module that signs the user on to the {@link NamingHost} named by its option {@code providerUrl}:
 * the name and password come from the callback handler; a user the host doesn't know fails with a
 * FailedLoginException, a provider URL with no started host with a LoginException that names the refused
 * connection. A JAAS configuration entry, for instance for the WebLogic module name:
 * <pre>WLLogin { stubhost.jndi.NamingHostLoginModule required providerUrl="stubhost://127.0.0.1/calc"; };</pre>
 */
public class NamingHostLoginModule implements LoginModule {

    private Subject m_subject;
    private CallbackHandler m_handler;
    private String m_url;
    private Principal m_principal;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        m_subject = subject;
        m_handler = callbackHandler;
        m_url = (String) options.get("providerUrl");
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            m_handler.handle(new Callback[] {name, password});
        } catch (IOException | UnsupportedCallbackException e) {
            throw new LoginException(e.toString());
        }
        NamingHost host = NamingHost.at(m_url);
        if (host == null) {
            throw new LoginException(new ConnectException("Connection refused: no naming host at " + m_url).toString());
        }
        char[] pw = password.getPassword();
        if (!host.authenticate(name.getName(), pw == null ? null : new String(pw))) {
            throw new FailedLoginException("sign-on refused for user " + name.getName() + " at " + m_url);
        }
        m_principal = new UserPrincipal(name.getName());
        return true;
    }

    @Override
    public boolean commit() {
        if (m_principal != null) {
            m_subject.getPrincipals().add(m_principal);
        }
        return m_principal != null;
    }

    @Override
    public boolean abort() {
        m_principal = null;
        return true;
    }

    @Override
    public boolean logout() {
        if (m_principal != null) {
            m_subject.getPrincipals().remove(m_principal);
        }
        m_principal = null;
        return true;
    }

    /** The signed-on user. */
    private static final class UserPrincipal implements Principal {
        private final String m_name;

        UserPrincipal(String name) {
            m_name = name;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserPrincipal && ((UserPrincipal) o).m_name.equals(m_name);
        }

        @Override
        public int hashCode() {
            return m_name.hashCode();
        }

        @Override
        public String toString() {
            return "UserPrincipal[" + m_name + "]";
        }
    }
}
