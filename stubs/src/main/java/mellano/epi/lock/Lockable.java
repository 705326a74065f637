/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.lock;

/**
 * Marker of objects that take part in locking. Attachment lookup stops at this type.
 */
public interface Lockable {
}
