/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * A key store file and its password. The type is taken from the file name: .p12/.pfx files are
 * PKCS12, everything else the JDK default type (JKS, which also reads PKCS12).
 */
public class KeyStoreConfiguration {

    private String m_keyStoreFile;
    private String m_keyStorePassword;

    public String getKeyStoreFile() {
        return m_keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        m_keyStoreFile = keyStoreFile;
    }

    public String getKeyStorePassword() {
        return m_keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        m_keyStorePassword = keyStorePassword;
    }

    /**
     * Reads the key store.
     *
     * @throws IllegalStateException if no key store file is configured
     */
    public KeyStore load() throws Exception {
        if (m_keyStoreFile == null || m_keyStoreFile.length() == 0) {
            throw new IllegalStateException("No key store file is configured");
        }
        String lower = m_keyStoreFile.toLowerCase();
        String type = (lower.endsWith(".p12") || lower.endsWith(".pfx")) ? "PKCS12" : KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(type);
        char[] password = m_keyStorePassword == null ? null : m_keyStorePassword.toCharArray();
        try (InputStream in = new FileInputStream(m_keyStoreFile)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }
}
