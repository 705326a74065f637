/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

/**
 * A failure of the data manager, for instance when an object cannot be found or loaded.
 */
public class DataManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataManagerException(String message) {
        super(message);
    }

    public DataManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
