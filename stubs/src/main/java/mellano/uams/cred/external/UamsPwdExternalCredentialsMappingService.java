/* Stand-in for the maker's library mellano.uams (not the real product): written from how AIF calls it. */
package mellano.uams.cred.external;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a UAMS ticket and a credential key (the external application's id) to
 * the credentials for that application. It only returns what was stored with
 * {@link #put(String, String, UamsPwdExternalCredentials)}.
 */
public class UamsPwdExternalCredentialsMappingService {

    private final Map<String, UamsPwdExternalCredentials> m_credentials = new ConcurrentHashMap<>();

    public UamsPwdExternalCredentialsMappingService() {
    }

    /** Stores credentials for a ticket and credential key; null credentials remove them. */
    public void put(String ticket, String credentialKey, UamsPwdExternalCredentials credentials) {
        if (credentials == null) {
            m_credentials.remove(key(ticket, credentialKey));
        } else {
            m_credentials.put(key(ticket, credentialKey), credentials);
        }
    }

    /** The credentials stored for the ticket and credential key, or null if none. */
    public UamsPwdExternalCredentials getPwdExternalCredentials(String ticket, String credentialKey) {
        if (ticket == null || credentialKey == null) {
            return null;
        }
        return m_credentials.get(key(ticket, credentialKey));
    }

    private static String key(String ticket, String credentialKey) {
        return ticket + "\u0000" + credentialKey;
    }
}
