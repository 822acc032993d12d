/*
 * Stand-in, not Paper: a java.util.logging handler that prints log records through standin.Output
 * as "<prefix>message" ("[JustLogs] Enabling..."), with the level in front of the message when it
 * is not INFO and the exception's stack trace on stderr.
 */
package standin;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jspecify.annotations.Nullable;

final class LogOutput extends Handler {
    private static final Formatter FORMAT = new SimpleFormatter();
    /** Null: the prefix is the logger's name in brackets. */
    private final @Nullable String prefix;

    private LogOutput(@Nullable String prefix, Level level) {
        this.prefix = prefix;
        setLevel(level);
    }

    /** Replaces the logger's handlers with one printing through Output behind the prefix. */
    static Logger attach(Logger logger, String prefix) {
        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }
        logger.addHandler(new LogOutput(prefix, Level.INFO));
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        return logger;
    }

    /** Libraries' loggers (HikariCP...): their warnings and errors only, behind the logger's name. */
    static void attachRoot() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(new LogOutput(null, Level.WARNING));
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String head = prefix != null ? prefix : "[" + record.getLoggerName() + "] ";
        String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
        Throwable thrown = record.getThrown();
        Output.print(head + level + FORMAT.formatMessage(record) + (thrown == null ? "" : " (" + thrown + ")"));
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
