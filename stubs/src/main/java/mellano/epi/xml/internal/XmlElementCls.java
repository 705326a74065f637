/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.xml.internal;

/**
 * Base class of intermediate classes that stand for XML elements; the data map generator
 * treats intermediate classes derived from it as XML-element maps.
 */
public class XmlElementCls {
}
