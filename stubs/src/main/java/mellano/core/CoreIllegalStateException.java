/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import mellano.core.strings.LocalizableString;

/**
 * Unchecked exception for an operation called in a state that does not allow it.
 */
public class CoreIllegalStateException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public CoreIllegalStateException(LocalizableString message) {
        super(message);
    }
}
