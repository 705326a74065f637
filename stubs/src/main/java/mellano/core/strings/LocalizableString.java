/* Stand-in for the maker's library mellano.core.strings (not the real product): written from how AIF calls it. */
package mellano.core.strings;

import java.io.Serializable;
import java.util.Locale;

/**
 * A message that is rendered in a locale only when it is shown.
 */
public interface LocalizableString extends Serializable {

    /** Renders the message in the default locale. */
    String toString();

    /** Renders the message in the given locale. */
    String toString(Locale locale);
}
