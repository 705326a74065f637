/* Stand-in for the maker's library mellano.awsi.util (not the real product): written from how AIF calls it. */
package mellano.awsi.util;

import org.w3c.dom.Element;

/**
 * Small DOM helpers.
 */
public class XMLHelper {

    /** The text inside the element (all nested text and CDATA, in order), trimmed; null for a null element. */
    public static String getTextValue(Element element) {
        if (element == null) {
            return null;
        }
        return element.getTextContent().trim();
    }
}
