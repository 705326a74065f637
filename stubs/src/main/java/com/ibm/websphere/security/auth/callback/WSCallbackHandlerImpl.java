/* Stand-in for the vendor library com.ibm.websphere (WebSphere Application Server; not the real product): written from how AIF calls it. */
package com.ibm.websphere.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

/**
 * Answers a login module's callbacks with the given user name, password and,
 * if given, security realm. It only passes these on; the login module decides.
 */
public class WSCallbackHandlerImpl implements CallbackHandler {

    private final String m_userName;
    private final String m_realm;
    private final String m_password;

    public WSCallbackHandlerImpl(String userName, String password) {
        this(userName, null, password);
    }

    public WSCallbackHandlerImpl(String userName, String realm, String password) {
        m_userName = userName;
        m_realm = realm;
        m_password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(m_userName);
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(m_password == null ? null : m_password.toCharArray());
            } else if (cb instanceof RealmCallback) {
                // without a realm the callback keeps its default
                if (m_realm != null) {
                    ((RealmCallback) cb).setText(m_realm);
                }
            } else {
                throw new UnsupportedCallbackException(cb, "Unrecognized Callback");
            }
        }
    }
}
