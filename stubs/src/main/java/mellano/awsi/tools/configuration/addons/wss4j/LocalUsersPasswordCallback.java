/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * The default password callback of a receiver: answers the password of a user (or of a key
 * alias) from the local users of a {@link ReceiverConfiguration}.
 * <p>
 * It is created by class name; the WS-Security runtime then hands it the receiver configuration
 * with {@link #setReceiverConfiguration}. It is asked with a {@link NameCallback} holding the
 * user name (set with <code>setName</code>) and a {@link PasswordCallback} that receives the
 * password; an unknown user leaves the password unset.
 */
public class LocalUsersPasswordCallback implements CallbackHandler {

    private LocalUserConfiguration[] m_localUsers;

    public void setReceiverConfiguration(ReceiverConfiguration configuration) {
        m_localUsers = configuration == null ? null : configuration.getLocalUsers();
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        String name = null;
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback) callback;
                name = nameCallback.getName() != null ? nameCallback.getName() : nameCallback.getDefaultName();
            } else if (!(callback instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callback);
            }
        }
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                String password = findPassword(name);
                if (password != null) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        }
    }

    private String findPassword(String name) {
        if (name == null || m_localUsers == null) {
            return null;
        }
        for (LocalUserConfiguration user : m_localUsers) {
            if (user != null && name.equals(user.getName())) {
                return user.getPassword();
            }
        }
        return null;
    }
}
