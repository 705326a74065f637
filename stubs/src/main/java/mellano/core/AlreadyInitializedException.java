/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

/**
 * Thrown when a component is initialized a second time.
 */
public class AlreadyInitializedException extends CoreException {

    private static final long serialVersionUID = 1L;

    public AlreadyInitializedException() {
        super("Already initialized");
    }
}
