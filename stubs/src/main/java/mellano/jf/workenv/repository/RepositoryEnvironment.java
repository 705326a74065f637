/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

/**
 * What a repository toolkit works with: a mode, an optional root directory and the user-fields metadata files.
 * A metadata file location is looked up, in this order, as a file (relative locations against the root
 * directory, or the working directory if there is none), as a resource of the user class loader,
 * and as a URL.
 */
public class RepositoryEnvironment {

    /** Mode 0: only the user-fields metadata is read; there is no element store. */
    public static final int MODE_METADATA_ONLY = 0;

    private final int m_mode;
    private final String m_rootDirectory;
    private final String[] m_metaDataFiles;
    private ClassLoader m_userClassLoader;

    /**
     * @param mode the mode ({@link #MODE_METADATA_ONLY})
     * @param rootDirectory the directory relative file locations are resolved against, or <code>null</code>
     * @param metaDataFiles the locations of the user-fields metadata files (may be null)
     */
    public RepositoryEnvironment(int mode, String rootDirectory, String[] metaDataFiles) {
        m_mode = mode;
        m_rootDirectory = rootDirectory;
        m_metaDataFiles = metaDataFiles == null ? new String[0] : metaDataFiles.clone();
    }

    public int getMode() {
        return m_mode;
    }

    public String getRootDirectory() {
        return m_rootDirectory;
    }

    public String[] getMetaDataFiles() {
        return m_metaDataFiles.clone();
    }

    /** Sets the class loader metadata resources are loaded with. */
    public void setUserClassLoader(ClassLoader userClassLoader) {
        m_userClassLoader = userClassLoader;
    }

    /** @return the user class loader, or the loader of this class if none was set. */
    public ClassLoader getUserClassLoader() {
        return m_userClassLoader != null ? m_userClassLoader : RepositoryEnvironment.class.getClassLoader();
    }
}
