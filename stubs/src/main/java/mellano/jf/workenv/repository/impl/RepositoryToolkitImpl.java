/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.repository.IRepositoryToolkit;
import mellano.jf.workenv.repository.IUserFieldsMetaData;
import mellano.jf.workenv.repository.RepositoryEnvironment;

/**
 * The repository toolkit: reads, when created, every user-fields metadata file of the environment
 * (XML Schema files, layout described in {@link XsdUserFieldsReader}) and answers by definition name.
 */
public class RepositoryToolkitImpl implements IRepositoryToolkit {

    private final RepositoryEnvironment m_environment;
    private final Map<String, IUserFieldsMetaData> m_definitions;

    /**
     * @throws ACMException if a metadata file cannot be found or read.
     */
    public RepositoryToolkitImpl(RepositoryEnvironment environment) throws ACMException {
        if (environment == null) {
            throw new ACMException("No repository environment given");
        }
        m_environment = environment;
        XsdUserFieldsReader reader = new XsdUserFieldsReader();
        for (String location : environment.getMetaDataFiles()) {
            if (location == null || location.trim().isEmpty()) {
                continue;
            }
            URL url = locate(location.trim());
            if (url == null) {
                throw new ACMException("Metadata file not found: " + location);
            }
            reader.read(url);
        }
        m_definitions = Collections.unmodifiableMap(reader.build());
    }

    public RepositoryEnvironment getEnvironment() {
        return m_environment;
    }

    @Override
    public IUserFieldsMetaData getUserFieldsMetaData(String name) throws ACMException {
        return name == null ? null : m_definitions.get(name);
    }

    /** @return the names of all user-fields definitions read. */
    public String[] getUserFieldsMetaDataNames() {
        return m_definitions.keySet().toArray(new String[0]);
    }

    /* As a file, then as a resource of the user class loader, then as a URL. */
    private URL locate(String location) throws ACMException {
        try {
            File file = new File(location);
            if (!file.isAbsolute() && m_environment.getRootDirectory() != null) {
                file = new File(m_environment.getRootDirectory(), location);
            }
            if (file.isFile()) {
                return file.toURI().toURL();
            }
            String resource = location.replace('\\', '/');
            while (resource.startsWith("/")) {
                resource = resource.substring(1);
            }
            URL url = m_environment.getUserClassLoader().getResource(resource);
            if (url != null) {
                return url;
            }
            return location.indexOf(':') > 1 ? new URL(location) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
