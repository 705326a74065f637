/* Stand-in for the maker's library mellano.jf.common (not the real product): written from how AIF calls it. */
package mellano.jf.common.toolkit;

/**
 * The context of a toolkit: the state a toolkit works with (configuration, engines, ...).
 * Each kind of toolkit has its own implementation; AIF only looks at its class.
 */
public interface IToolkitContext {
}
