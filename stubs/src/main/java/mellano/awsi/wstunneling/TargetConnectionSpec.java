/* Stand-in for the maker's library mellano.awsi (AWSI web-service tunneling; not the real product): written from how AIF calls it. */
package mellano.awsi.wstunneling;

/**
 * Says how a client proxy reaches a tunneled web service: the class of the
 * {@link TargetConnectionInvoker} that carries its SOAP requests. A proxy whose endpoint uses
 * the tunneling protocol ({@link InstallProtocol#getProtocolName()}) creates that invoker with
 * its no-argument constructor, calls {@link InitiableTargetConnectionInvoker#init} with this
 * spec when the invoker is initiable, and hands it the request.
 */
public interface TargetConnectionSpec {

    /** Fully qualified name of the invoker class. */
    String getConnectionInvokerClassName();
}
