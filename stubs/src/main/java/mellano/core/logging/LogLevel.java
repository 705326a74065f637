/* Stand-in for the maker's library mellano.core.logging (not the real product): written from how AIF calls it. */
package mellano.core.logging;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * The levels AIF logs at, each tied to a java.util.logging level (DEBUG is FINE).
 */
public final class LogLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final LogLevel SEVERE = new LogLevel("SEVERE", Level.SEVERE);
    public static final LogLevel WARNING = new LogLevel("WARNING", Level.WARNING);
    public static final LogLevel INFO = new LogLevel("INFO", Level.INFO);
    public static final LogLevel DEBUG = new LogLevel("DEBUG", Level.FINE);
    public static final LogLevel FINEST = new LogLevel("FINEST", Level.FINEST);

    private static final LogLevel[] s_all = {SEVERE, WARNING, INFO, DEBUG, FINEST};

    private final String m_name;
    private final Level m_level;

    private LogLevel(String name, Level level) {
        m_name = name;
        m_level = level;
    }

    /** The java.util.logging level this level logs at. */
    Level getJavaLevel() {
        return m_level;
    }

    /** The LogLevel name (DEBUG, INFO ...) of a java.util.logging level, or its own name. */
    static String nameOf(Level level) {
        for (LogLevel l : s_all) {
            if (l.m_level.equals(level)) {
                return l.m_name;
            }
        }
        return level.getName();
    }

    /** A level by LogLevel name (DEBUG, INFO ...) or by java.util.logging name or number (FINE, ALL, OFF, 500 ...). */
    static Level parse(String name) {
        String n = name.trim();
        for (LogLevel l : s_all) {
            if (l.m_name.equalsIgnoreCase(n)) {
                return l.m_level;
            }
        }
        return Level.parse(n.toUpperCase(java.util.Locale.ROOT));
    }

    @Override
    public String toString() {
        return m_name;
    }

    private Object readResolve() {
        for (LogLevel l : s_all) {
            if (l.m_name.equals(m_name)) {
                return l;
            }
        }
        return this;
    }
}
