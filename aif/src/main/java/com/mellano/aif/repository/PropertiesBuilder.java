/*
 * Converts between java.util.Properties and a "Properties" child element whose "Property" children
 * carry "key" and "value" attributes; ParameterBuilder uses it in both directions for each
 * parameter.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import java.util.Enumeration;
import java.util.Properties;

class PropertiesBuilder extends DataModelBuilder {

    private static final String s_Properties = "Properties";
    private static final String s_Property = "Property";
    private static final String s_key = "key";
    private static final String s_value = "value";

    Properties buildProperties(Element parent) {

        Element e = parent.getChild(s_Properties);
        // A parent without a "Properties" child yields a new empty Properties rather than null.
        if (e == null) {
            return new Properties();
        }

        Tuple[] props = (Tuple[]) traverse(e, s_Property, new Visitor(Tuple.EMPTY_ARRAY) {
            public Object visit(Element e) {
                Tuple t = null;
                String key = val(e, s_key);
                String value = val(e, s_value);
                // An element with neither attribute gives a null entry instead of a Tuple.
                if (key != null || value != null) {
                    t = new Tuple(key, value);
                }
                return t;
            }
        });

        Properties p = new Properties();
        for (int i = 0; i < props.length; i++) {
            p.setProperty(props[i].getKey(), props[i].getValue());
        }
        return p;
    }

    Element buildXml(Properties props) {
        Element eProps = new Element(s_Properties);
        Element p;
        String key;

        // propertyNames also enumerates keys from any defaults, and the element order follows the
        // Properties hash order, not the order the entries were read in.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
            key = (String) e.nextElement();
            p = new Element(s_Property);
            p.setAttribute(s_key, key);
            p.setAttribute(s_value, props.getProperty(key));
            eProps.addContent(p);
        }

        return eProps;
    }
}
