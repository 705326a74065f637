/*
 * Subclass of AwsiMigrationException for failures that stop processing; InterfaceCreator throws it
 * when no interface is produced from the descriptor.
 */
package com.mellano.aif.tools.awsi2jaxws;

public class AwsiMigrationFatalException extends AwsiMigrationException {

    public AwsiMigrationFatalException() {
        super();
    }

    public AwsiMigrationFatalException(String message) {
        super(message);
    }

    public AwsiMigrationFatalException(Throwable cause) {
        super(cause);
    }

    public AwsiMigrationFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
