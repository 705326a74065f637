package com.mellano.aif.datamodel;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

/**
 * <p>
 * This exception indicates that an illegal model object state existed.
 * </p>
 */
public class ModelException extends CoreException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays false unless a constructor taking allowChanges is used.
     */
    private boolean allowChanges = false;

    /**
     * Creation
     * 
     * @param messageString
     * @param cause
     */
    public ModelException(LocalizableString messageString, Throwable cause) {
        super(messageString, cause);
    }

    /**
     * Creation
     * 
     * @param messageString
     */
    public ModelException(LocalizableString messageString) {
        super(messageString);
    }

    /**
     * Creation
     * 
     * @param messageString
     * @param cause
     * @param allowChanges
     */
    public ModelException(LocalizableString messageString, Throwable cause, boolean allowChanges) {
        super(messageString, cause);
        // When true, isChangesAllowed tells callers the data may change and the previous flow
        // continue.
        this.allowChanges = allowChanges;
    }

    /**
     * Creation
     * 
     * @param messageString
     * @param allowChanges
     */
    public ModelException(LocalizableString messageString, boolean allowChanges) {
        super(messageString);
        this.allowChanges = allowChanges;
    }

    /**
     * Should thhe data be allowed to change and continue as previous flow
     * 
     * @return boolean
     */
    public boolean isChangesAllowed() {
        return this.allowChanges;
    }
}
