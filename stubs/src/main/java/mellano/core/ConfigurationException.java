/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import mellano.core.strings.LocalizableString;

/**
 * Unchecked exception for a missing or invalid configuration setting.
 */
public class ConfigurationException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(LocalizableString message) {
        super(message);
    }

    public ConfigurationException(LocalizableString message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
