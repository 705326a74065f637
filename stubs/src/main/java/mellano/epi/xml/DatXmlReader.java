/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an object list written by {@link DatXmlWriter}.
 */
public final class DatXmlReader {

    private DatXmlReader() {
    }

    /** The objects of the list, in file order. */
    public static List<Item> read(InputStream in) throws IllegalValueException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            root = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalValueException("Not an object list: " + e.getMessage(), e);
        }
        List<Item> items = new ArrayList<Item>();
        for (Element obj : children(root, "object")) {
            Item item = new Item(obj.getAttribute("class"), obj.getAttribute("id"));
            for (Element prop : children(obj, null)) {
                item.m_props.put(prop.getTagName(), value(prop));
            }
            items.add(item);
        }
        return items;
    }

    /** A list (List), a reference ({@link Ref}) or text (String). */
    private static Object value(Element prop) {
        List<Element> items = children(prop, "item");
        if (!items.isEmpty()) {
            List<Object> list = new ArrayList<Object>();
            for (Element item : items) {
                list.add(value(item));
            }
            return list;
        }
        List<Element> refs = children(prop, "ref");
        if (!refs.isEmpty()) {
            return new Ref(refs.get(0).getAttribute("type"), refs.get(0).getAttribute("id"));
        }
        return prop.getTextContent();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * One object of the list: its class, id and property values.
     */
    public static final class Item {
        private final String m_className;
        private final String m_id;
        private final Map<String, Object> m_props = new LinkedHashMap<String, Object>();

        Item(String className, String id) {
            m_className = className;
            m_id = id;
        }

        public String getClassName() {
            return m_className;
        }

        public String getId() {
            return m_id;
        }

        /** The text of the property, or null when it is absent or not text. */
        public String getString(String prop) {
            Object value = m_props.get(prop);
            return (value instanceof String) ? (String) value : null;
        }

        /** The integer value of the property, or the default when it is absent. */
        public int getInt(String prop, int dflt) {
            String text = getString(prop);
            return (text == null || text.trim().isEmpty()) ? dflt : Integer.parseInt(text.trim());
        }

        /** The values of a list property (Strings and Refs); a single value as a list of one. */
        public List<Object> getList(String prop) {
            Object value = m_props.get(prop);
            if (value == null) {
                return Collections.emptyList();
            }
            if (value instanceof List) {
                return new ArrayList<Object>((List<?>) value);
            }
            return Collections.singletonList(value);
        }

        @Override
        public String toString() {
            return m_className + " " + m_id;
        }
    }

    /**
     * A reference to another object of the list.
     */
    public static final class Ref {
        private final String m_className;
        private final String m_id;

        Ref(String className, String id) {
            m_className = className;
            m_id = id;
        }

        public String getClassName() {
            return m_className;
        }

        public String getId() {
            return m_id;
        }
    }
}
