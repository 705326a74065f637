/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.reflect;

/**
 * Base class of object caches.
 */
public abstract class AbstractObjectCache implements ObjectCache {
}
