/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling;

/**
 * An invoker that is set up with the connection spec of the proxy before each request.
 */
public interface InitiableTargetConnectionInvoker extends TargetConnectionInvoker {

    void init(TargetConnectionSpec spec) throws Exception;
}
