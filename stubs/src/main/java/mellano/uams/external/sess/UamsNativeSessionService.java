/* Stand-in for the maker's library mellano.uams (not the real product): written from how AIF calls it. */
package mellano.uams.external.sess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mellano.uams.UamsNotFoundException;

/**
 * Maps a UAMS ticket and a credential key (the external application's id) to
 * that application's native session token. It only returns what was stored
 * with {@link #put(String, String, String)}.
 */
public class UamsNativeSessionService {

    private final Map<String, String> m_tokens = new ConcurrentHashMap<>();

    public UamsNativeSessionService() {
    }

    /** Stores a native token for a ticket and credential key; a null token removes it. */
    public void put(String ticket, String credentialKey, String nativeToken) {
        if (nativeToken == null) {
            m_tokens.remove(key(ticket, credentialKey));
        } else {
            m_tokens.put(key(ticket, credentialKey), nativeToken);
        }
    }

    public String getNativeToken(String ticket, String credentialKey) throws UamsNotFoundException {
        String token = ticket == null || credentialKey == null ? null : m_tokens.get(key(ticket, credentialKey));
        if (token == null) {
            throw new UamsNotFoundException("no native session for credential key " + credentialKey);
        }
        return token;
    }

    private static String key(String ticket, String credentialKey) {
        return ticket + "\u0000" + credentialKey;
    }
}
