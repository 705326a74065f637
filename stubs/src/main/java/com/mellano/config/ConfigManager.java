/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.security.SecurityContext;

/**
 * A configuration tree read from an XML file (DOM from the JDK).
 * getInstance() is the process-wide tree; getIndependentInstance() makes separate ones.
 * The file comes from setRootXmlLocation / setRootXmlURI, or else from the system
 * property mellano.config.path; initialize() reads it.
 */
public class ConfigManager {
    public static final String CONFIG_PATH_PROPERTY = "mellano.config.path";

    private static ConfigManager s_instance;

    private String m_rootLocation;
    private XMLToResource m_resource;
    private SegmentList m_segmentList;
    private Document m_document;
    private XPathVariablesResolver m_xPathVariablesResolver;
    private final SecurityContext m_securityContext = new SecurityContext();
    /** one CNode per element, so the same element always gives the same node */
    private final Map<Element, CNode> m_nodes = Collections.synchronizedMap(new IdentityHashMap<Element, CNode>());

    protected ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (s_instance == null) {
            s_instance = new ConfigManager();
        }
        return s_instance;
    }

    public static ConfigManager getIndependentInstance() {
        return new ConfigManager();
    }

    /** A separate tree that will read the given file (null: set it later or use mellano.config.path). */
    public static ConfigManager getIndependentInstance(String rootXmlLocation) {
        ConfigManager mgr = new ConfigManager();
        mgr.setRootXmlLocation(rootXmlLocation);
        return mgr;
    }

    /** A file path or a URL (file:, jar:, http: ...). */
    public synchronized void setRootXmlLocation(String location) {
        m_rootLocation = location;
    }

    public synchronized void setRootXmlURI(URL url) {
        m_rootLocation = url == null ? null : url.toExternalForm();
    }

    public void setxPathVariablesResolver(XPathVariablesResolver resolver) {
        m_xPathVariablesResolver = resolver;
    }

    XPathVariablesResolver getxPathVariablesResolver() {
        return m_xPathVariablesResolver;
    }

    /** Reads the file; does nothing if that file is already loaded (reloadTree() re-reads it). */
    public synchronized void initialize() throws ConfigException {
        String location = m_rootLocation;
        if (location == null) {
            location = System.getProperty(CONFIG_PATH_PROPERTY);
        }
        if (location == null || location.trim().length() == 0) {
            throw new ConfigException("No configuration file given: call setRootXmlLocation or set the system property "
                    + CONFIG_PATH_PROPERTY);
        }
        URL url = toURL(location.trim());
        if (m_resource != null && m_resource.getURL().toExternalForm().equals(url.toExternalForm())) {
            return;
        }
        load(new XMLToResource(url));
    }

    /** Reads the file again (after it changed on disk). */
    public synchronized void reloadTree() throws ConfigException {
        if (m_resource == null) {
            initialize();
        } else {
            load(new XMLToResource(m_resource.getURL()));
        }
    }

    /** False when the file changed since it was read (or nothing is loaded). */
    public boolean isUpToDate() {
        XMLToResource res = m_resource;
        return res != null && res.isUpToDate();
    }

    /** The document element of the file (e.g. AifProject), or null before initialize(). */
    public CNode getRoot() {
        Document doc = m_document;
        return doc == null ? null : nodeFor(doc.getDocumentElement());
    }

    /** The file the tree was read from; null before initialize(). */
    public XMLToResource getXmlToResource() {
        return m_resource;
    }

    public SegmentList getSegmentList() {
        return m_segmentList;
    }

    public SecurityContext getSecurityContext() {
        return m_securityContext;
    }

    /** The node of an element of this tree. */
    CNode nodeFor(Element element) {
        synchronized (m_nodes) {
            CNode node = m_nodes.get(element);
            if (node == null) {
                node = new MutableNode(this, element);
                m_nodes.put(element, node);
            }
            return node;
        }
    }

    protected Document getDocument() {
        return m_document;
    }

    private void load(XMLToResource resource) throws ConfigException {
        Document doc = resource.load();
        m_nodes.clear();
        m_document = doc;
        m_resource = resource;
        m_segmentList = new SegmentList(resource);
    }

    private static URL toURL(String location) throws ConfigException {
        int colon = location.indexOf(':');
        try {
            // more than one letter before ':' is a URL scheme; "C:\..." is a Windows path
            if (colon > 1 && location.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
                return new URL(location);
            }
            return new File(location).getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new ConfigException("Bad configuration location " + location, e);
        }
    }
}
