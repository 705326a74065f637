/*
 * Checked exception carrying only a message, declared by process signature import.
 */
package com.mellano.aif.datamodel.process;

public class ProcessImportException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public ProcessImportException(String message) {
        super(message);
    }
}
