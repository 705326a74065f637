/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * Maps a Java package (or, for a class-specific map, the package of one class) to an XML namespace
 * (element namespaceMap).
 */
public class PackageMapDescriptor {

    private final String m_pkg;
    private final String m_namespace;

    PackageMapDescriptor(String pkg, String namespace) {
        m_pkg = pkg;
        m_namespace = namespace;
    }

    public String getPkg() {
        return m_pkg;
    }

    public String getNamespace() {
        return m_namespace;
    }
}
