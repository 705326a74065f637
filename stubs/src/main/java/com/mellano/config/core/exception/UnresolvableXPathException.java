/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.exception;

/**
 * Thrown by an XPathVariablesResolver when it can't give a value for a $variable.
 */
public class UnresolvableXPathException extends ConfigException {
    private static final long serialVersionUID = 1L;

    public UnresolvableXPathException(String message) {
        super(message);
    }
}
