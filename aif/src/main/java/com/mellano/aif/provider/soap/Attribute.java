/*
 * Serializable name and value pair for a SOAP attribute, with static helpers that turn an array of
 * pairs into a map and back.
 */
package com.mellano.aif.provider.soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Attribute implements Serializable {
 
    /**
     * A null array gives an empty map, and null entries or null names are skipped; with duplicate
     * names the later one wins, so ("a","1"),("a","2") gives {a=2}.
     */
    public static Map<String, String> asMap(Attribute[] attributes) {
        Map<String, String> attrsMap = new HashMap<String, String>();
        int len = attributes == null ? 0 : attributes.length;
        for (int i = 0; i < len; ++i) {
            Attribute attr = attributes[i];
            if (attr != null && attr.getAttributeName() != null) 
                attrsMap.put(attr.getAttributeName(), attr.getAttributeValue());
        }
        return attrsMap;
    }

    /**
     * A null map gives an empty array; the order of the result follows the map's iteration order.
     */
    public static Attribute[] asArray(Map<String, String> attributes) {
        ArrayList<Attribute> attrsList = new ArrayList<Attribute>();
 
        Iterator<Map.Entry<String, String>> itr = attributes == null ? 
                                                  null : attributes.entrySet().iterator();
        while(itr != null && itr.hasNext()) { 
            Map.Entry<String, String> nxtEntry = itr.next();
            String attrName = nxtEntry.getKey();
            String val = nxtEntry.getValue();
            Attribute attr = new Attribute(attrName, val);
            attrsList.add(attr);
        }

        Attribute[] res = attrsList.toArray(new Attribute[0]);
        return res;
    }
	
	/**
	 * The no-argument constructor and setters allow bean-style construction.
	 */
	public Attribute() {
	}
	
	public Attribute(String attributeName, String attributeValue) {
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	protected String attributeName = null;
    protected String attributeValue = null;
	
}
