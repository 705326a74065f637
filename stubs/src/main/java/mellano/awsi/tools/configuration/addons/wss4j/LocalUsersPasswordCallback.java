/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * The default password callback of a receiver: answers the password of a user (or of a key
 * alias) from the local users of a {@link ReceiverConfiguration}.
 * <p>
 * It is created by class name; the WS-Security runtime then hands it the receiver configuration
 * with {@link #setReceiverConfiguration}. It is asked, as WSS4J asks, with a
 * {@link WSPasswordCallback} whose identifier is the user name (or key alias) and which receives
 * the password; an unknown user leaves the password unset.
 */
public class LocalUsersPasswordCallback implements CallbackHandler {

    private LocalUserConfiguration[] m_localUsers;

    public void setReceiverConfiguration(ReceiverConfiguration configuration) {
        m_localUsers = configuration == null ? null : configuration.getLocalUsers();
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof WSPasswordCallback)) {
                throw new UnsupportedCallbackException(callback);
            }
            String password = findPassword(((WSPasswordCallback) callback).getIdentifier());
            if (password != null) {
                ((WSPasswordCallback) callback).setPassword(password);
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
