/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

/**
 * One parameter of a message definition: its name and its type code
 * (0 short, 1 int, 2 byte, 3 float, 4 double, 5 string).
 */
public class JoltParam {

    static final int SHORT = 0;
    static final int INT = 1;
    static final int BYTE = 2;
    static final int FLOAT = 3;
    static final int DOUBLE = 4;
    static final int STRING = 5;

    private final String m_name;
    private final int m_type;

    JoltParam(String name, int type) {
        m_name = name;
        m_type = type;
    }

    public int getType() {
        return m_type;
    }

    /** Type code for a value, or -1 if the value's type has no code. */
    static int typeOf(Object value) {
        if (value instanceof Short) {
            return SHORT;
        }
        if (value instanceof Integer) {
            return INT;
        }
        if (value instanceof Byte) {
            return BYTE;
        }
        if (value instanceof Float) {
            return FLOAT;
        }
        if (value instanceof Double) {
            return DOUBLE;
        }
        if (value instanceof String) {
            return STRING;
        }
        return -1;
    }

    @Override
    public String toString() {
        return m_name + ":" + m_type;
    }
}
