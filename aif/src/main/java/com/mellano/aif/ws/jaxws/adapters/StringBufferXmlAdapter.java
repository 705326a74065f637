/*
 * Lets JAXB bind StringBuffer fields as plain XML strings. The text is copied into a new buffer on
 * unmarshal and read out with toString on marshal, and null maps to null.
 */
package com.mellano.aif.ws.jaxws.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringBufferXmlAdapter extends XmlAdapter<String, StringBuffer> {

    
    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public StringBuffer unmarshal(final String v) throws Exception {
        if (v!=null)
            return new StringBuffer(v);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public String marshal(final StringBuffer v) throws Exception {
        // toString copies the current contents, so later appends to the buffer do not change the
        // returned string.
        if (v!=null)
            return v.toString();
        else
            return null;
    }

}
