/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

/**
 * A local user: a user name and password for a UsernameToken, or the alias and password of a
 * key in the key store.
 */
public class LocalUserConfiguration {

    private String m_name;
    private String m_password;

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }
}
