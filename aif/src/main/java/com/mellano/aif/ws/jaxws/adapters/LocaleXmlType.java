/*
 * Holds a locale's language, country and variant as three separate strings with plain getters and
 * setters; each field starts empty rather than null, and the setters store whatever they are
 * given, null included.
 */
package com.mellano.aif.ws.jaxws.adapters;

public class LocaleXmlType  {
    String language = "";
    String country = "";
    String variant = "";

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(final String variant) {
        this.variant = variant;
    }
}
