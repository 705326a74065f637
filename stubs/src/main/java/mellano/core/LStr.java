/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import mellano.core.strings.CoreLocalizableString;
import mellano.core.strings.LocalizableString;

/**
 * Makes messages from the core's own string bundle.
 */
public final class LStr {

    /** Base name of the core's string bundle. */
    public static final String RESOURCE_BUNDLE = "mellano.core.Strings";

    private LStr() {
    }

    public static LocalizableString make(String key, Object[] args) {
        return new CoreLocalizableString(RESOURCE_BUNDLE, key, args);
    }
}
