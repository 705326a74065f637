/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.reflect;

/**
 * Marker of object caches. Attachment lookup stops at this type.
 */
public interface ObjectCache {
}
