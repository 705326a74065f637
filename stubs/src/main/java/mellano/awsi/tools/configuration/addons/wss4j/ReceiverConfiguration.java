/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

/**
 * WS-Security a client expects on the messages it receives: the action, the local users (the
 * accepted UsernameToken users, or the alias and password of the trusted or decryption key),
 * the password callback that answers their passwords, and the key store.
 */
public class ReceiverConfiguration {

    private AppliedSecurity m_appliedSecurity = AppliedSecurity.NoSecurity;
    private LocalUserConfiguration[] m_localUsers;
    private String m_passwordCallbackClass;
    private KeyStoreConfiguration m_keyStoreConfig;

    public AppliedSecurity getAppliedSecurity() {
        return m_appliedSecurity;
    }

    public void setAppliedSecurity(AppliedSecurity appliedSecurity) {
        m_appliedSecurity = appliedSecurity;
    }

    public LocalUserConfiguration[] getLocalUsers() {
        return m_localUsers;
    }

    public void setLocalUsers(LocalUserConfiguration[] localUsers) {
        m_localUsers = localUsers;
    }

    public String getPasswordCallbackClass() {
        return m_passwordCallbackClass;
    }

    public void setPasswordCallbackClass(String passwordCallbackClass) {
        m_passwordCallbackClass = passwordCallbackClass;
    }

    public KeyStoreConfiguration getKeyStoreConfig() {
        return m_keyStoreConfig;
    }

    public void setKeyStoreConfig(KeyStoreConfiguration keyStoreConfig) {
        m_keyStoreConfig = keyStoreConfig;
    }
}
