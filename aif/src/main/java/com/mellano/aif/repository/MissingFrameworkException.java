package com.mellano.aif.repository;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * Thrown when the infrastructure necessary for running
 * the code in an AIF interface is missing, or an incorrect
 * version is installed on the server.
 */
public class MissingFrameworkException extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;
    private final String m_missingKey;

    /**
     * missingKey is stored as given, with no check, and getMissingKey returns it unchanged; the
     * message and the optional cause go to the superclass.
     */
    public MissingFrameworkException( String missingKey, LocalizableString messageString,
            Throwable cause ) {
        super( messageString, cause );
        this.m_missingKey = missingKey;
    }

    public MissingFrameworkException( String missingKey, LocalizableString messageString ) {
        super( messageString );
        this.m_missingKey = missingKey;
    }

    public String getMissingKey() {
        return this.m_missingKey;
    }

}
