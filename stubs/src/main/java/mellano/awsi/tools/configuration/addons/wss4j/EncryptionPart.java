/* Stand-in for the maker's library mellano.awsi (AWSI WSS4J configuration add-on; not the real product): written from how AIF calls it. */
package mellano.awsi.tools.configuration.addons.wss4j;

/**
 * One part of a message to encrypt: an element, by namespace and local name, and whether the
 * element itself or only its content is replaced by the encrypted data.
 */
public class EncryptionPart {

    /** What of the named element gets encrypted. */
    public enum EncryptionMode {
        /** The whole element. */
        Element,
        /** The children of the element; the element itself stays in clear. */
        Content
    }

    private String m_name;
    private String m_nameSpace;
    private EncryptionMode m_encryptionMode = EncryptionMode.Content;

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getNameSpace() {
        return m_nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        m_nameSpace = nameSpace;
    }

    public EncryptionMode getEncryptionMode() {
        return m_encryptionMode;
    }

    public void setEncryptionMode(EncryptionMode encryptionMode) {
        m_encryptionMode = encryptionMode;
    }
}
