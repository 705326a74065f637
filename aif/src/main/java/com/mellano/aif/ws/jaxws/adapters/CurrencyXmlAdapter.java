/*
 * Lets JAXB carry a Currency as plain text: unmarshal looks the code up and marshal writes it back
 * out, with null staying null on marshal.
 */
package com.mellano.aif.ws.jaxws.adapters;

import java.util.Currency;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CurrencyXmlAdapter extends XmlAdapter<String, Currency> {

    
    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public Currency unmarshal(final String v) throws Exception {
        // Currency.getInstance expects an ISO 4217 code such as "EUR" and throws
        // IllegalArgumentException for an unknown one.
        final Currency javaCurrency  = Currency.getInstance(v);
        return javaCurrency;
    }

    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public String marshal(final Currency v) throws Exception {
        // Currency.toString returns the currency code, so "EUR" goes out as "EUR".
        return v == null ? null : v.toString();
    }

}
