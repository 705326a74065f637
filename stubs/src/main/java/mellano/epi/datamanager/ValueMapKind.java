/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

import mellano.epi.reflect.Enum;

/**
 * The kind of a value map. The constants are compared with ==.
 * <ul>
 * <li>normal: copies (and converts) attribute values;</li>
 * <li>pkMap: the primary key of the business object;</li>
 * <li>fkMap: a foreign key on one side, the referenced object on the other;</li>
 * <li>iterator: the attribute iterated by an iterative data map;</li>
 * <li>relational: a relationship filled from a relation data map;</li>
 * <li>classMap: decides the class of the object created by the map;</li>
 * <li>thisMap: maps the object itself.</li>
 * </ul>
 */
public final class ValueMapKind extends Enum {

    private static final long serialVersionUID = 1L;

    public static final ValueMapKind normalCN = new ValueMapKind("normal");
    public static final ValueMapKind pkMapCN = new ValueMapKind("pkMap");
    public static final ValueMapKind fkMapCN = new ValueMapKind("fkMap");
    public static final ValueMapKind iteratorCN = new ValueMapKind("iterator");
    public static final ValueMapKind relationalCN = new ValueMapKind("relational");
    public static final ValueMapKind classMapCN = new ValueMapKind("classMap");
    public static final ValueMapKind thisMapCN = new ValueMapKind("thisMap");

    private static final ValueMapKind[] s_values = {
        normalCN, pkMapCN, fkMapCN, iteratorCN, relationalCN, classMapCN, thisMapCN};

    private ValueMapKind(String name) {
        super(name);
    }

    /**
     * The constant with that name ("normal", "pkMap", ...), also accepted with the suffix "CN".
     *
     * @throws IllegalArgumentException for any other name
     */
    public static ValueMapKind valueOf(String name) {
        for (ValueMapKind kind : s_values) {
            if (kind.toString().equals(name) || (kind + "CN").equals(name)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("No ValueMapKind named " + name);
    }

    private Object readResolve() {
        return valueOf(toString());
    }
}
