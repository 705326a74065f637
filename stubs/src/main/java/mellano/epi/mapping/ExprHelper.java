/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.mapping;

import mellano.core.util.ConvertType;

/**
 * Conversions of expression results (objects) to primitive values, used by generated data map
 * code. Null gives zero (false, the character 0); numbers, strings, booleans and characters are converted.
 *
 * @throws mellano.core.CoreRuntimeException (from every method) when the value cannot be converted
 */
public final class ExprHelper {

    private ExprHelper() {
    }

    public static boolean objToBoolean(Object value) {
        return (Boolean) ConvertType.convert(null, value, boolean.class);
    }

    public static byte objToByte(Object value) {
        return (Byte) ConvertType.convert(null, value, byte.class);
    }

    public static char objToChar(Object value) {
        return (Character) ConvertType.convert(null, value, char.class);
    }

    public static short objToShort(Object value) {
        return (Short) ConvertType.convert(null, value, short.class);
    }

    public static int objToInt(Object value) {
        return (Integer) ConvertType.convert(null, value, int.class);
    }

    public static long objToLong(Object value) {
        return (Long) ConvertType.convert(null, value, long.class);
    }

    public static float objToFloat(Object value) {
        return (Float) ConvertType.convert(null, value, float.class);
    }

    public static double objToDouble(Object value) {
        return (Double) ConvertType.convert(null, value, double.class);
    }
}
