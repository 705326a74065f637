/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.mapping;

/**
 * A data map needs a map context that was not given.
 */
public class MissingMapContextException extends DataMapperException {

    private static final long serialVersionUID = 1L;

    /** @param message the name of the missing context, or a message */
    public MissingMapContextException(String message) {
        super(message);
    }

    public MissingMapContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
