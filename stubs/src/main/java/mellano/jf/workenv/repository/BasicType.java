/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository;

/**
 * The basic types of the values of model elements.
 */
public enum BasicType {
    STRING, BOOLEAN, BYTE, SHORT, INT, LONG, DOUBLE, FLOAT, DATE, DATETIME
}
