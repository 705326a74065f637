/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.reflect;

/**
 * Marker of business (domain) objects. Attachment lookup stops at this type; the data map
 * generator maps an abstract business class through its augmentation interface.
 */
public interface BusinessObject {
}
