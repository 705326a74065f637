package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import java.util.List;
import java.util.Map;

/**
 * DataModelRefBuilder extends DataModelBuilder and provides a generic solution
 * for building Lists and Maps from xml element trees, using a Visitor pattern.
 * 
 * 
 */
public abstract class DataModelRefBuilder<K, V> extends DataModelBuilder {
	/**
	 * Collects one item per child passed to build, seen as both a keyed index and an ordered list.
	 */
	protected interface BuilderVisitor<K, V> {
		/**
		 * @param el - part of XML descriptor for this item
		 */
		void build(Element el);

		Map<K, V> getValuesIndex();

		List<V> getValuesList();
	}

	protected abstract BuilderVisitor<K, V> getBuilderVisitor();

	/**
	 * A null element, content or visitor returns the visitor untouched. Only direct element
	 * children are visited, in document order, and a null tag name matches all of them.
	 */
	protected BuilderVisitor<K, V> scan(BuilderVisitor<K, V> visitor, Element e, String scanedTagName) {
		if (e == null || (e.getContent() == null) || visitor == null) {
			return visitor;
		}
		for (Object obj : e.getContent()) {
			if (obj instanceof Element) {
				Element parent = (Element) obj;
				if (scanedTagName == null || scanedTagName.equals(parent.getName())) {
					visitor.build(parent);
				}
			}
		}
		return visitor;
	}

	public Map<K, V> buildMap(Element e, String tagName) {
		return scan(getBuilderVisitor(), e, tagName).getValuesIndex();
	}

	public List<V> buildList(Element e, String tagName) {
		return scan(getBuilderVisitor(), e, tagName).getValuesList();
	}
}
