/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

import mellano.epi.reflect.Enum;

/**
 * The direction of a data map or value map: from the intermediate object to the business
 * object, the reverse, or both. The constants are compared with ==.
 */
public final class Direction extends Enum {

    private static final long serialVersionUID = 1L;

    public static final Direction intermediateToBizCN = new Direction("intermediateToBiz");
    public static final Direction bizToIntermediateCN = new Direction("bizToIntermediate");
    public static final Direction bothCN = new Direction("both");

    private static final Direction[] s_values = {intermediateToBizCN, bizToIntermediateCN, bothCN};

    private Direction(String name) {
        super(name);
    }

    /**
     * The constant with that name ("intermediateToBiz", "bizToIntermediate", "both"),
     * also accepted with the suffix "CN" of the field name.
     *
     * @throws IllegalArgumentException for any other name
     */
    public static Direction valueOf(String name) {
        for (Direction dir : s_values) {
            if (dir.toString().equals(name) || (dir + "CN").equals(name)) {
                return dir;
            }
        }
        throw new IllegalArgumentException("No Direction named " + name);
    }

    private Object readResolve() {
        return valueOf(toString());
    }
}
