package com.mellano.aif.datamodel;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

/**
 * This exception indicates that an attempt was made to use an unknown provider profile.
 */
public class InvalidProviderProfileException extends CoreException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a localizable message; no cause can be attached.
     */
    public InvalidProviderProfileException(LocalizableString messageString) {
        super(messageString);
    }

}
