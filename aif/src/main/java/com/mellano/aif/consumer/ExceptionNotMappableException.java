package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/** Exception thrown by the AIF if it fails to map the thrown by exception
 * to the target exception specified in the binding configuration file.
 *
 */
public class ExceptionNotMappableException extends CoreRuntimeException {

    /** serialVersionUID for serialization.  */
    static final long serialVersionUID = 1L;

    /** Constructor. Package protected for the inner use only.
     *  @param msg detail message.
     * @param cause the cause of the exception.
     */
    ExceptionNotMappableException(final LocalizableString msg, final Throwable cause) {
        // This constructor is package-private, so only this package creates instances;
        // ExceptionMapper returns them instead of throwing.
        super(msg, cause);
    }

}
