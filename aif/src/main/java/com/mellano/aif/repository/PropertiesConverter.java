package com.mellano.aif.repository;

import java.util.Enumeration;
import java.util.Properties;

public class PropertiesConverter {

    /**
     * Separates entries. toString also writes it at both ends.
     */
    public static final String DELIMITER = "-#-";

    /**
     * Converts the specified encoded properties (key=value) to a java.util.Properties object. This
     * method creates a new java.util.Properties object from the specified encoded string and
     * returns it.
     *
     * @param encodedProperties The properties (key=value) to create the java.util.Properties object
     *     from
     * @return The properties object
     */
    public static Properties valueOf(String encodedProperties) {
        Properties retval = new Properties();
        // A leading delimiter gives an empty first token, which has no '=' and is skipped.
        // Example: "-#-a=1-#-b=x=y-#-" gives a=1 and b="x=y", because only the first '=' splits.
        String[] strProps = encodedProperties.split(DELIMITER);
        for (int i = 0; i < strProps.length; i++) {
            int split = strProps[i].indexOf('=');
            if (split != -1) {
                String key = strProps[i].substring(0, split);
                String value = strProps[i].substring(split + 1);
                // Both key and value are trimmed, so " a = 1 " is stored as a=1.
                retval.setProperty(key.trim(), value.trim());
            }
        }
        return retval;
    }

    /**
     * Converts the specified java.util.Properties object to an encoded string. The returned string
     * will contain properties delimited by {@link #DELIMITER}.
     *
     * @param p The properties to encode
     * @return The encoded string from the specified java.util.Properties object
     */
    public static String toString(Properties p) {
        // Example: {a=1} encodes as "-#-a=1-#-". An empty Properties encodes as "-#-", which
        // valueOf decodes back to empty.
        StringBuffer results = new StringBuffer();
        for (Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();

            results.append(DELIMITER);
            results.append(key.trim());
            results.append('=');
            // Newlines become spaces, so the encoded string stays on one line. Values containing
            // DELIMITER, or keys containing '=', do not decode back the same.
            results.append(p.getProperty(key).replace('\n', ' ').trim());
        }
        results.append(DELIMITER);
        return results.toString();
    }
}
