/* Stand-in for the maker's library mellano.core.logging (not the real product): written from how AIF calls it. */
package mellano.core.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A java.util.logging console handler (standard error) writing one line per message:
 * "LEVEL [logger] message", followed by the stack trace if there is one.
 */
public class ConsoleHandler extends java.util.logging.ConsoleHandler {

    public ConsoleHandler() {
        setFormatter(new LineFormatter());
    }

    private static final class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            sb.append(LogLevel.nameOf(record.getLevel())).append(' ');
            if (record.getLoggerName() != null) {
                sb.append('[').append(record.getLoggerName()).append("] ");
            }
            sb.append(formatMessage(record)).append(System.lineSeparator());
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.flush();
                sb.append(sw);
            }
            return sb.toString();
        }
    }
}
