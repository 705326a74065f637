/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.xml;

/**
 * An object that {@link DatXmlWriter} writes as an identified object of the run-time class it names.
 */
public interface DatXmlTransformer {

    /** The id of the object in the object list. */
    String getXmlId();

    /** The run-time class the object stands for, written as the class of the object. */
    String getClassName();
}
