/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

/**
 * WS-Security of the messages a client sends: the action, the local user (UsernameToken user,
 * or alias and password of the signing key), the key store, the alias of the addressee's
 * certificate for encryption, the key identifier types and the parts to encrypt.
 */
public class SenderConfiguration {

    private AppliedSecurity m_appliedSecurity = AppliedSecurity.NoSecurity;
    private LocalUserConfiguration m_localUser;
    private String m_passwordCallbackClass;
    private KeyStoreConfiguration m_keyStoreConfig;
    private String m_addresseeCertificateAlias;
    private KeyIdentifier m_signatureKeyIdentifier;
    private KeyIdentifier m_encryptionKeyIdentifier;
    private EncryptionPart[] m_partialEncryption;

    public AppliedSecurity getAppliedSecurity() {
        return m_appliedSecurity;
    }

    public void setAppliedSecurity(AppliedSecurity appliedSecurity) {
        m_appliedSecurity = appliedSecurity;
    }

    public LocalUserConfiguration getLocalUser() {
        return m_localUser;
    }

    public void setLocalUser(LocalUserConfiguration localUser) {
        m_localUser = localUser;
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

    public String getAddresseeCertificateAlias() {
        return m_addresseeCertificateAlias;
    }

    public void setAddresseeCertificateAlias(String addresseeCertificateAlias) {
        m_addresseeCertificateAlias = addresseeCertificateAlias;
    }

    public KeyIdentifier getSignatureKeyIdentifier() {
        return m_signatureKeyIdentifier;
    }

    public void setSignatureKeyIdentifier(KeyIdentifier signatureKeyIdentifier) {
        m_signatureKeyIdentifier = signatureKeyIdentifier;
    }

    public KeyIdentifier getEncryptionKeyIdentifier() {
        return m_encryptionKeyIdentifier;
    }

    public void setEncryptionKeyIdentifier(KeyIdentifier encryptionKeyIdentifier) {
        m_encryptionKeyIdentifier = encryptionKeyIdentifier;
    }

    /** The parts to encrypt; null or empty means the content of the SOAP body. */
    public EncryptionPart[] getPartialEncryption() {
        return m_partialEncryption;
    }

    public void setPartialEncryption(EncryptionPart[] partialEncryption) {
        m_partialEncryption = partialEncryption;
    }
}
