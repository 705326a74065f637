/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config;

import java.util.List;

import com.mellano.config.core.exception.UnresolvableXPathException;

/**
 * Supplies the values of $variables in the XPath expressions of a configuration tree
 * (CNode.evaluateXPathExpression and values marked type="xpath").
 * The context argument is the CNode the expression is evaluated on.
 */
public interface XPathVariablesResolver {
    List<String> getAvailableVariables(Object context);

    Object getVariableValue(String name, Object context) throws UnresolvableXPathException;
}
