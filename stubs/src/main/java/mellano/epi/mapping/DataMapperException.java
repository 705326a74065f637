/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.mapping;

/**
 * A failure of the data mapper (unchecked).
 */
public class DataMapperException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataMapperException(String message) {
        super(message);
    }

    public DataMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
