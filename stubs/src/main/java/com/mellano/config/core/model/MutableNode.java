/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.model;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

/**
 * A node that can be changed; every node of a tree is one. Changes stay in memory until
 * MutableConfigManager.saveTree() writes the tree back to its file.
 *
 * <p>The real library knows from a schema which children a new node has. This stand-in has
 * no schema: a new array item copies the element structure (names and type attributes, no
 * values) of an existing item of the same name, and a node added in this session creates a
 * missing child when it is asked for it with getChildNode.
 */
public class MutableNode extends CNode {
    /** added in this session: missing children are created on demand */
    private volatile boolean m_open;

    public MutableNode(ConfigManager manager, Element element) {
        super(manager, element);
    }

    @Override
    public CNode getChildNode(String name) throws ConfigException {
        CNode child = super.getChildNode(name);
        if (child == null && m_open) {
            child = createChildNode(name);
        }
        return child;
    }

    /** The child (or path of children) with this name; created (empty) when missing. */
    public CNode createChildNode(String name) throws ConfigException {
        CNode node = this;
        for (String step : name.split("/")) {
            if (step.length() == 0) {
                continue;
            }
            CNode child = node.getNode(step);
            if (child == null) {
                Element parent = ((MutableNode) node).getElement();
                child = nodeFor((Element) parent.appendChild(newElement(step)));
                ((MutableNode) child).m_open = true;
            }
            node = child;
        }
        return node;
    }

    /** Sets the value of the child with this name, creating the child when missing. */
    public void setChildValue(String name, String value) throws ConfigException {
        createChildNode(name).setValue(value);
    }

    /** Adds a new child of this name after the last one of that name (an item of an array). */
    public CNode addArrayItem(String name) throws ConfigException {
        Element last = null;
        for (Node n = getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                last = (Element) n;
            }
        }
        Element item = last == null ? newElement(name) : copyStructure(last);
        getElement().insertBefore(item, last == null ? null : last.getNextSibling());
        MutableNode node = (MutableNode) nodeFor(item);
        node.m_open = true;
        return node;
    }

    /** All nodes the path leads to ("../../Connections"). */
    public List<CNode> getNodesByPath(String path) throws ConfigException {
        return resolve(path);
    }

    private Element newElement(String name) throws ConfigException {
        try {
            return getElement().getOwnerDocument().createElement(name);
        } catch (DOMException e) {
            throw new ConfigException("Not a node name: " + name, e);
        }
    }

    /** Element names and type attributes of an item, one child per name, without values. */
    private Element copyStructure(Element source) {
        Element copy = getElement().getOwnerDocument().createElement(source.getTagName());
        if (source.hasAttribute(ATTR_TYPE)) {
            copy.setAttribute(ATTR_TYPE, source.getAttribute(ATTR_TYPE));
        }
        for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !hasChild(copy, ((Element) n).getTagName())) {
                copy.appendChild(copyStructure((Element) n));
            }
        }
        return copy;
    }

    private static boolean hasChild(Element element, String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return true;
            }
        }
        return false;
    }
}
