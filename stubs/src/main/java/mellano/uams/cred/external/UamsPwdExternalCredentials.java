/* Stand-in for the maker's library mellano.uams (not the real product): written from how AIF calls it. */
package mellano.uams.cred.external;

/**
 * A user name and password for an external system.
 */
public class UamsPwdExternalCredentials {

    private final String m_username;
    private final char[] m_password;

    public UamsPwdExternalCredentials(String username, char[] password) {
        m_username = username;
        m_password = password == null ? new char[0] : password.clone();
    }

    public String getUsername() {
        return m_username;
    }

    public char[] getPassword() {
        return m_password.clone();
    }
}
