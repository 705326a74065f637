/*
 * Splits a Locale into a LocaleXmlType with separate language, country and variant fields so JAXB
 * can bind it. On the way back it rebuilds the Locale from those three fields. Null maps to null
 * in both directions.
 */
package com.mellano.aif.ws.jaxws.adapters;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocaleXmlAdapter extends XmlAdapter<LocaleXmlType,Locale> {
    

    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public LocaleXmlType marshal(final Locale v) throws Exception {
        if (v==null)
            return null;
        final LocaleXmlType res = new LocaleXmlType();
        res.setLanguage(v.getLanguage());
        res.setCountry(v.getCountry());
        res.setVariant(v.getVariant());
        return res;
    }

    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public Locale unmarshal(final LocaleXmlType v) throws Exception {
        Locale res;
        if (v==null)
            return null;
        final String language = v.getLanguage();
        final String country = v.getCountry();
        final String variant = v.getVariant();
        // The constructor takes the parts in this order, so "en", "US" and "" give the locale
        // en_US.
        res = new Locale(language, country, variant);
        return res;
    }


}
