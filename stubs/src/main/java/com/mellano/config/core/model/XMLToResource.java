/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.mellano.config.core.exception.ConfigException;

/**
 * One XML file of a configuration tree: where it is, and the modification time it had
 * when it was last read or written, so that isUpToDate() can tell whether it changed since.
 */
public class XMLToResource {
    private final URL m_url;
    private long m_lastModified = -1;

    public XMLToResource(URL url) {
        m_url = url;
    }

    public URL getURL() {
        return m_url;
    }

    /** The file behind a file: URL, or null for other URLs. */
    public File getFile() {
        if (!"file".equalsIgnoreCase(m_url.getProtocol())) {
            return null;
        }
        try {
            return new File(m_url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(m_url.getPath());
        }
    }

    /** Parses the file into a DOM and remembers its modification time. */
    public Document load() throws ConfigException {
        long stamp = readLastModified();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setIgnoringComments(false);
            try {
                // a fully built DOM (no lazy expansion) can be read by several threads
                factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            } catch (ParserConfigurationException e) {
                // another parser: it builds the whole tree anyway
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc;
            try (InputStream in = m_url.openStream()) {
                doc = builder.parse(in, m_url.toExternalForm());
            }
            m_lastModified = stamp;
            return doc;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new ConfigException("Failed to read configuration " + m_url + ": " + e.getMessage(), e);
        }
    }

    /** Records the current modification time (after this file was written). */
    public void markCurrent() {
        m_lastModified = readLastModified();
    }

    /** True when the file still has the modification time it had when it was read or written. */
    public boolean isUpToDate() {
        return m_lastModified >= 0 && readLastModified() == m_lastModified;
    }

    private long readLastModified() {
        File file = getFile();
        if (file != null) {
            return file.lastModified();
        }
        try {
            URLConnection con = m_url.openConnection();
            long stamp = con.getLastModified();
            try {
                con.getInputStream().close();
            } catch (IOException e) {
                // only the header was wanted
            }
            return stamp;
        } catch (IOException e) {
            return 0;
        }
    }
}
