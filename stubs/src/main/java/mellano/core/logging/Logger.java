/* Stand-in for the maker's library mellano.core.logging (not the real product): written from how AIF calls it. */
package mellano.core.logging;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.mellano.config.CNode;

import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConfigReader;

/**
 * A named logger handing on to java.util.logging.
 * <p>
 * The logging configuration node (read by {@link #initialize(CNodeAccessor)} and {@link #read(CNode)})
 * may hold:
 * <pre>
 * &lt;Logging&gt;
 *   &lt;Level&gt;INFO&lt;/Level&gt;                 level of the root logger
 *   &lt;Console&gt;true&lt;/Console&gt;             log to the console (default true)
 *   &lt;ConsoleLevel&gt;ALL&lt;/ConsoleLevel&gt;     lowest level the console shows (default ALL)
 *   &lt;Logger&gt;                         any number of these
 *     &lt;Name&gt;com.mellano.aif&lt;/Name&gt;
 *     &lt;Level&gt;DEBUG&lt;/Level&gt;
 *   &lt;/Logger&gt;
 * &lt;/Logging&gt;
 * </pre>
 * Levels are LogLevel names (DEBUG, INFO ...) or java.util.logging names (FINE, ALL, OFF ...).
 */
public class Logger implements ConfigReader {

    private static final Map<String, Logger> s_loggers = new ConcurrentHashMap<String, Logger>();

    /** Names given to addRootLogger, and the handlers given to addRootHandler. */
    private static final List<String> s_rootLoggers = new ArrayList<String>();
    private static final List<Handler> s_rootHandlers = new ArrayList<Handler>();

    /** State of the configuration last read. */
    private static final Set<String> s_configuredNames = new HashSet<String>();
    private static final List<Handler> s_replacedHandlers = new ArrayList<Handler>();
    private static ConsoleHandler s_configConsole;
    private static volatile boolean s_initialized;

    private final String m_name;
    private final java.util.logging.Logger m_logger;

    private Logger(String name) {
        m_name = name;
        m_logger = java.util.logging.Logger.getLogger(name);
    }

    /** The logger of that name (null: the root logger); the same object for the same name. */
    public static Logger getLogger(String name) {
        String n = (name == null) ? "" : name;
        return s_loggers.computeIfAbsent(n, Logger::new);
    }

    public boolean isLoggable(LogLevel level) {
        return m_logger.isLoggable(level.getJavaLevel());
    }

    /** Logs a message; a LocalizableString is rendered with toString(). */
    public void log(LogLevel level, Object message) {
        log(level, message, (Throwable) null);
    }

    public void log(LogLevel level, Object message, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level.getJavaLevel(), String.valueOf(message));
        record.setThrown(thrown);
        record.setLoggerName(m_name);
        Optional<StackWalker.StackFrame> caller = StackWalker.getInstance()
                .walk(s -> s.filter(f -> !f.getClassName().equals(Logger.class.getName())).findFirst());
        if (caller.isPresent()) {
            record.setSourceClassName(caller.get().getClassName());
            record.setSourceMethodName(caller.get().getMethodName());
        }
        m_logger.log(record);
    }

    /** Logs a MessageFormat pattern filled with the arguments; without {0}-style fields the arguments are appended. */
    public void log(LogLevel level, String message, Object[] args) {
        if (!isLoggable(level)) {
            return;
        }
        log(level, (Object) format(message, args), (Throwable) null);
    }

    private static String format(String message, Object[] args) {
        if (args == null || args.length == 0) {
            return message;
        }
        if (message != null && message.matches("(?s).*\\{\\d.*")) {
            try {
                return MessageFormat.format(message, args);
            } catch (IllegalArgumentException e) {
                // not a valid pattern: append the arguments
            }
        }
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            } else if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                sb.append(' ');
            }
            sb.append(args[i] instanceof Object[] ? Arrays.deepToString((Object[]) args[i]) : String.valueOf(args[i]));
        }
        return sb.toString();
    }

    /**
     * Makes the named logger a root of the application's log output: the handlers given to
     * addRootHandler (before or after) write its messages, instead of the JVM's default handlers.
     */
    public static synchronized void addRootLogger(String name) {
        String n = (name == null) ? "" : name;
        if (s_rootLoggers.contains(n)) {
            return;
        }
        s_rootLoggers.add(n);
        for (Handler h : s_rootHandlers) {
            attach(getLogger(n).m_logger, h);
        }
    }

    /** Adds a handler to every root logger (see addRootLogger). */
    public static synchronized void addRootHandler(Handler handler) {
        if (handler == null || s_rootHandlers.contains(handler)) {
            return;
        }
        s_rootHandlers.add(handler);
        for (String n : s_rootLoggers) {
            attach(getLogger(n).m_logger, handler);
        }
    }

    private static void attach(java.util.logging.Logger logger, Handler handler) {
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        // let the messages the handler accepts reach it
        Level wanted = handler.getLevel();
        if (wanted.intValue() < effectiveLevel(logger).intValue()) {
            logger.setLevel(wanted);
        }
    }

    private static Level effectiveLevel(java.util.logging.Logger logger) {
        for (java.util.logging.Logger l = logger; l != null; l = l.getParent()) {
            if (l.getLevel() != null) {
                return l.getLevel();
            }
        }
        return Level.INFO;
    }

    /** Configures logging from the node the accessor gives (see the class comment). */
    public static synchronized void initialize(CNodeAccessor accessor) {
        configure(accessor == null ? null : accessor.getNode());
        s_initialized = true;
    }

    /** True once initialize() was called. */
    public static boolean isInitialized() {
        return s_initialized;
    }

    /** Applies a (changed) logging configuration node. */
    @Override
    public void read(CNode node) {
        synchronized (Logger.class) {
            configure(node);
        }
    }

    private static void configure(CNode node) {
        if (node == null) {
            return;
        }
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");

        String rootLevel = value(node, "Level", null);
        if (rootLevel != null && rootLevel.trim().length() > 0) {
            root.setLevel(toLevel(rootLevel, root.getLevel()));
        }

        String consoleValue = value(node, "Console", "true").toLowerCase(java.util.Locale.ROOT);
        boolean console = !(consoleValue.equals("false") || consoleValue.equals("no") || consoleValue.equals("0"));
        String consoleLevel = value(node, "ConsoleLevel", "ALL");
        if (console) {
            if (s_configConsole == null) {
                s_configConsole = new ConsoleHandler();
                // the JVM's own console handler would show the messages a second time
                for (Handler h : root.getHandlers()) {
                    if (h instanceof java.util.logging.ConsoleHandler) {
                        root.removeHandler(h);
                        s_replacedHandlers.add(h);
                    }
                }
                root.addHandler(s_configConsole);
            }
            s_configConsole.setLevel(toLevel(consoleLevel, Level.ALL));
        } else if (s_configConsole != null) {
            root.removeHandler(s_configConsole);
            s_configConsole = null;
            for (Handler h : s_replacedHandlers) {
                root.addHandler(h);
            }
            s_replacedHandlers.clear();
        }

        Set<String> names = new HashSet<String>();
        for (CNode child : children(node)) {
            if (!"Logger".equals(child.getName())) {
                continue;
            }
            String name = value(child, "Name", null);
            String level = value(child, "Level", null);
            if (name == null || level == null) {
                continue;
            }
            java.util.logging.Logger logger = getLogger(name.trim()).m_logger;
            logger.setLevel(toLevel(level, logger.getLevel()));
            names.add(name.trim());
        }
        // loggers no longer configured inherit their level again
        for (String old : s_configuredNames) {
            if (!names.contains(old)) {
                getLogger(old).m_logger.setLevel(null);
            }
        }
        s_configuredNames.clear();
        s_configuredNames.addAll(names);
    }

    private static String value(CNode node, String path, String otherwise) {
        try {
            String v = node.getString(path, otherwise);
            return (v == null) ? otherwise : v.trim();
        } catch (Exception e) {
            System.err.println("Logging configuration: can't read " + path + ": " + e.getMessage());
            return otherwise;
        }
    }

    private static List<CNode> children(CNode node) {
        List<CNode> result = new ArrayList<CNode>();
        try {
            List<?> list = node.getChildren();
            if (list != null) {
                for (Object o : list) {
                    result.add((CNode) o);
                }
            }
        } catch (Exception e) {
            // no children
        }
        return result;
    }

    private static Level toLevel(String name, Level otherwise) {
        try {
            return LogLevel.parse(name);
        } catch (IllegalArgumentException e) {
            System.err.println("Logging configuration: unknown level " + name);
            return otherwise;
        }
    }
}
