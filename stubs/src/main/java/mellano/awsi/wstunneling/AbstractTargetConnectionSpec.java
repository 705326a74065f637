/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling;

/**
 * Base class of connection specs; a subclass names its invoker class and carries whatever that
 * invoker needs from the caller.
 */
public abstract class AbstractTargetConnectionSpec implements TargetConnectionSpec {

    public String toString() {
        return getClass().getName() + "[invoker=" + getConnectionInvokerClassName() + "]";
    }
}
