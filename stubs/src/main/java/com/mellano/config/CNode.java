/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.UnresolvableXPathException;
import com.mellano.config.core.util.security.SecurityContext;

/**
 * One element of a configuration tree (see ConfigManager), backed by a DOM element.
 *
 * <p>A node's value is the trimmed text of its element. Its value type comes from the
 * attribute type="..." (string, int, long, boolean, double, xpath, password, reference,
 * none); without it, an element with child elements has no value (VALUE_TYPE_NONE) and any
 * other element holds a string. A reference holds a path to another node, relative to the
 * reference node itself (see ConfigUtil). An xpath value is an XPath expression whose string
 * result is the value; its $variables come from the manager's XPathVariablesResolver.
 * A value with encrypted="true" is decrypted by getDecryptedValue.
 *
 * <p>Paths: "Child", "Child/Grandchild", "Item[2]" (1-based among same-named siblings), "*",
 * ".", ".." and absolute paths "/AifProject/Aif/..." from the document element. Anything
 * else is evaluated as an XPath expression.
 */
public class CNode {
    /** The numbers 0 (no value), 7 (password) and 13 (reference) are the ones AIF compares to. */
    public static final int VALUE_TYPE_NONE = 0;
    public static final int VALUE_TYPE_STRING = 1;
    public static final int VALUE_TYPE_INT = 2;
    public static final int VALUE_TYPE_LONG = 3;
    public static final int VALUE_TYPE_BOOLEAN = 4;
    public static final int VALUE_TYPE_DOUBLE = 5;
    public static final int VALUE_TYPE_XPATH = 6;
    public static final int VALUE_TYPE_PASSWORD = 7;
    public static final int VALUE_TYPE_REFERENCE = 13;

    public static final String ATTR_TYPE = "type";
    public static final String ATTR_ENCRYPTED = "encrypted";

    private static final Pattern SIMPLE_STEP = Pattern.compile("(\\*|[^\\[\\]/@:()=\"'\\s]+)(?:\\[(\\d+)\\])?");

    private final ConfigManager m_manager;
    private final Element m_element;

    protected CNode(ConfigManager manager, Element element) {
        m_manager = manager;
        m_element = element;
    }

    protected Element getElement() {
        return m_element;
    }

    /** The node of another element of the same tree. */
    protected CNode nodeFor(Element element) {
        return m_manager.nodeFor(element);
    }

    public ConfigManager getConfigManager() {
        return m_manager;
    }

    public String getName() {
        return m_element.getTagName();
    }

    /** The parent node; null for the document element. */
    public CNode getParent() {
        Node parent = m_element.getParentNode();
        return parent instanceof Element ? nodeFor((Element) parent) : null;
    }

    /** "/AifProject/Aif/Resources/Ejb": element names from the document element. */
    public String getPath() {
        return buildPath(false);
    }

    /** Like getPath, with [n] on each element that has same-named siblings: ".../JMSQueue[2]". */
    public String getUniquePath() {
        return buildPath(true);
    }

    /** The absolute path naming exactly this node (same as getUniquePath). */
    public String getAbsolutePath() {
        return buildPath(true);
    }

    // ---- navigation

    /** The first node the path leads to, or null. */
    public CNode getNode(String path) throws ConfigException {
        List<CNode> nodes = resolve(path);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public CNode getChildNode(String name) throws ConfigException {
        return getNode(name);
    }

    /** Child elements in document order. */
    public List<CNode> getChildren() throws ConfigException {
        List<CNode> children = new ArrayList<CNode>();
        for (Node n = m_element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(nodeFor((Element) n));
            }
        }
        return children;
    }

    /** All child nodes; this tree has no hidden or defaulted nodes, so the same as getChildren. */
    public List<CNode> getAllChildren() throws ConfigException {
        return getChildren();
    }

    /** All nodes the path leads to, in document order ("Ejb": every Ejb child). */
    public List<CNode> getArrayElements(String path) throws ConfigException {
        return resolve(path);
    }

    // ---- values

    public int getValueType() {
        String type = m_element.getAttribute(ATTR_TYPE).trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "":
                return hasChildElements() ? VALUE_TYPE_NONE : VALUE_TYPE_STRING;
            case "none":
                return VALUE_TYPE_NONE;
            case "int":
            case "integer":
                return VALUE_TYPE_INT;
            case "long":
                return VALUE_TYPE_LONG;
            case "boolean":
                return VALUE_TYPE_BOOLEAN;
            case "double":
                return VALUE_TYPE_DOUBLE;
            case "xpath":
                return VALUE_TYPE_XPATH;
            case "password":
                return VALUE_TYPE_PASSWORD;
            case "reference":
                return VALUE_TYPE_REFERENCE;
            default:
                return VALUE_TYPE_STRING;
        }
    }

    /** The node's own value (an xpath value evaluated); null if it has none. */
    public String getString() throws ConfigException {
        int type = getValueType();
        if (type == VALUE_TYPE_NONE) {
            return null;
        }
        String text = getText();
        if (type == VALUE_TYPE_XPATH) {
            return text.length() == 0 ? text : String.valueOf(evaluate(text, XPathConstants.STRING));
        }
        return text;
    }

    /** The value as Integer, Long, Boolean, Double or String according to the value type. */
    public Object getTypedValue() throws ConfigException {
        String value = getString();
        if (value == null || value.length() == 0) {
            return value;
        }
        try {
            switch (getValueType()) {
                case VALUE_TYPE_INT:
                    return Integer.valueOf(value);
                case VALUE_TYPE_LONG:
                    return Long.valueOf(value);
                case VALUE_TYPE_DOUBLE:
                    return Double.valueOf(value);
                case VALUE_TYPE_BOOLEAN:
                    return Boolean.valueOf(toBoolean(value));
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            throw new ConfigException("Bad number '" + value + "' at " + getUniquePath(), e);
        }
    }

    /** The value of the node the path leads to; null if there is none. */
    public String getString(String path) throws ConfigException {
        CNode node = getNode(path);
        return node == null ? null : node.getString();
    }

    /**
     * The value of the node the path leads to; the default if it is missing, empty or
     * can't be read (the defaulting getters never fail).
     */
    public String getString(String path, String defaultValue) {
        try {
            String value = getString(path);
            return value == null || value.length() == 0 ? defaultValue : value;
        } catch (ConfigException e) {
            return defaultValue;
        }
    }

    public String getChildString(String name) throws ConfigException {
        return getString(name);
    }

    /** The default also stands for a value that is not a number. */
    public int getInt(String path, int defaultValue) {
        try {
            return Integer.parseInt(getString(path, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The default also stands for a value that is not a number. */
    public long getLong(String path, long defaultValue) {
        try {
            return Long.parseLong(getString(path, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The node's own value as a boolean; false if it has none. */
    public boolean getBoolean() throws ConfigException {
        String value = getString();
        return value != null && value.length() > 0 && toBoolean(value);
    }

    /** false if the node is missing or empty. */
    public boolean getBoolean(String path) throws ConfigException {
        String value = getString(path);
        return value != null && value.length() > 0 && toBoolean(value);
    }

    /** The default also stands for a value that is not a boolean. */
    public boolean getBoolean(String path, boolean defaultValue) {
        try {
            String value = getString(path);
            return value == null || value.length() == 0 ? defaultValue : toBoolean(value);
        } catch (ConfigException e) {
            return defaultValue;
        }
    }

    /** Sets the node's own value (null removes it); the value is now clear text. */
    public void setValue(String value) throws ConfigException {
        Node n = m_element.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                m_element.removeChild(n);
            }
            n = next;
        }
        if (value != null) {
            m_element.insertBefore(m_element.getOwnerDocument().createTextNode(value), m_element.getFirstChild());
        }
        m_element.removeAttribute(ATTR_ENCRYPTED);
    }

    // ---- encrypted values

    public boolean isEncrypted(SecurityContext context) {
        return "true".equalsIgnoreCase(m_element.getAttribute(ATTR_ENCRYPTED).trim());
    }

    /** The clear text of the value (the value itself if it is not encrypted). */
    public String getDecryptedValue(SecurityContext context) throws ConfigException {
        String value = getString();
        if (value == null || !isEncrypted(context)) {
            return value;
        }
        try {
            return context.decrypt(value);
        } catch (IllegalArgumentException e) {
            throw new ConfigException("Can't decrypt the value of " + getUniquePath(), e);
        }
    }

    // ---- XPath

    /**
     * Evaluates an XPath expression with this node as context node.
     * A node-set gives a List of CNode (its elements); any other result gives its string value.
     */
    public Object evaluateXPathExpression(String expression) throws ConfigException {
        try {
            return toNodes((NodeList) evaluate(expression, XPathConstants.NODESET));
        } catch (ConfigException notNodes) {
            return evaluate(expression, XPathConstants.STRING);
        }
    }

    // ---- helpers

    /** All nodes a path leads to (see the class comment), in order and without duplicates. */
    protected List<CNode> resolve(String path) throws ConfigException {
        if (path == null) {
            return new ArrayList<CNode>();
        }
        String p = path.trim();
        List<Node> current = new ArrayList<Node>();
        if (p.startsWith("/")) {
            current.add(m_element.getOwnerDocument());
            p = p.substring(1);
            if (p.length() == 0) {
                current.set(0, m_element.getOwnerDocument().getDocumentElement());
            }
        } else {
            current.add(m_element);
        }
        if (p.endsWith("/") && !p.endsWith("//")) {
            p = p.substring(0, p.length() - 1);
        }
        for (String step : p.length() == 0 ? new String[0] : p.split("/", -1)) {
            Set<Node> next = new LinkedHashSet<Node>();
            if (".".equals(step)) {
                next.addAll(current);
            } else if ("..".equals(step)) {
                for (Node n : current) {
                    if (n.getParentNode() != null) {
                        next.add(n.getParentNode());
                    }
                }
            } else {
                Matcher m = SIMPLE_STEP.matcher(step);
                if (!m.matches()) {
                    return toNodes((NodeList) evaluate(path.trim(), XPathConstants.NODESET));
                }
                String name = m.group(1);
                int index = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
                for (Node n : current) {
                    int count = 0;
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element && ("*".equals(name) || name.equals(((Element) c).getTagName()))) {
                            count++;
                            if (index == 0 || index == count) {
                                next.add(c);
                            }
                        }
                    }
                }
            }
            current = new ArrayList<Node>(next);
        }
        List<CNode> nodes = new ArrayList<CNode>();
        for (Node n : current) {
            if (n instanceof Element) {
                nodes.add(nodeFor((Element) n));
            }
        }
        return nodes;
    }

    private Object evaluate(String expression, QName returnType) throws ConfigException {
        final XPathVariablesResolver resolver = m_manager.getxPathVariablesResolver();
        final CNode context = this;
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setXPathVariableResolver(qname -> {
            if (resolver == null) {
                throw new VariableFailure(new UnresolvableXPathException("No resolver for $" + qname));
            }
            String name = qname.getPrefix() == null || qname.getPrefix().length() == 0
                    ? qname.getLocalPart() : qname.getPrefix() + ":" + qname.getLocalPart();
            try {
                return resolver.getVariableValue(name, context);
            } catch (UnresolvableXPathException e) {
                throw new VariableFailure(e);
            }
        });
        try {
            return xpath.evaluate(expression, m_element, returnType);
        } catch (XPathExpressionException | VariableFailure e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof VariableFailure)) {
                cause = cause.getCause();
            }
            if (cause != null) {
                throw (UnresolvableXPathException) cause.getCause();
            }
            throw new ConfigException("Can't evaluate '" + expression + "' at " + getUniquePath() + ": " + e.getMessage(), e);
        }
    }

    private List<CNode> toNodes(NodeList list) {
        List<CNode> nodes = new ArrayList<CNode>();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.DOCUMENT_NODE) {
                n = ((org.w3c.dom.Document) n).getDocumentElement();
            }
            if (n instanceof Element) {
                CNode node = nodeFor((Element) n);
                if (!nodes.contains(node)) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    private String getText() {
        StringBuilder sb = new StringBuilder();
        for (Node n = m_element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString().trim();
    }

    private boolean hasChildElements() {
        for (Node n = m_element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private boolean toBoolean(String value) throws ConfigException {
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("yes") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("0")) {
            return false;
        }
        throw new ConfigException("Bad boolean '" + value + "' at " + getUniquePath());
    }

    private String buildPath(boolean indexed) {
        StringBuilder sb = new StringBuilder();
        for (Node n = m_element; n instanceof Element; n = n.getParentNode()) {
            String name = ((Element) n).getTagName();
            String step = name;
            if (indexed && n.getParentNode() != null) {
                int index = 0;
                int count = 0;
                for (Node c = n.getParentNode().getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && name.equals(((Element) c).getTagName())) {
                        count++;
                        if (c == n) {
                            index = count;
                        }
                    }
                }
                if (count > 1) {
                    step = name + "[" + index + "]";
                }
            }
            sb.insert(0, "/" + step);
        }
        return sb.toString();
    }

    /** Carries a resolver failure out of the JDK's XPath engine. */
    private static final class VariableFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        VariableFailure(UnresolvableXPathException cause) {
            super(cause);
        }
    }
}
