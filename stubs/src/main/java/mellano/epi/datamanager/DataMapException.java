/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

/**
 * A failure while loading or applying a data map.
 */
public class DataMapException extends DataManagerException {

    private static final long serialVersionUID = 1L;

    public DataMapException(String message) {
        super(message);
    }

    public DataMapException(String message, Throwable cause) {
        super(message, cause);
    }
}
