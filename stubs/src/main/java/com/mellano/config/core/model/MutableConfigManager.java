/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

/**
 * A configuration tree that can be changed (through MutableNode) and written back to its file.
 */
public class MutableConfigManager extends ConfigManager {

    protected MutableConfigManager() {
    }

    public static MutableConfigManager getIndependentInstance() {
        return new MutableConfigManager();
    }

    public static MutableConfigManager getIndependentInstance(String rootXmlLocation) {
        MutableConfigManager mgr = new MutableConfigManager();
        mgr.setRootXmlLocation(rootXmlLocation);
        return mgr;
    }

    /** Writes the tree (indented, UTF-8) over the file it was read from. */
    public synchronized void saveTree() throws ConfigException {
        XMLToResource resource = getXmlToResource();
        Document doc = getDocument();
        if (resource == null || doc == null) {
            throw new ConfigException("No configuration loaded: nothing to save");
        }
        File file = resource.getFile();
        if (file == null) {
            throw new ConfigException("Can only save to a file, not to " + resource.getURL());
        }
        removeIndentation(doc.getDocumentElement());
        try (OutputStream out = new FileOutputStream(file)) {
            // the declaration is written here: the JDK's writer puts none or no line break after it
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (IOException | TransformerException e) {
            throw new ConfigException("Failed to write configuration " + file + ": " + e.getMessage(), e);
        }
        resource.markCurrent();
    }

    /** Drops the old indentation so the writer's own indentation doesn't add blank lines. */
    private static void removeIndentation(Element element) {
        boolean hasElements = false;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                hasElements = true;
                removeIndentation((Element) n);
            }
        }
        Node n = element.getFirstChild();
        while (hasElements && n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
                element.removeChild(n);
            }
            n = next;
        }
    }
}
