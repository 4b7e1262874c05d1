package iw.test.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This utility class sets up the actual Logback initialization and configuration
 * as well as message text retrieval.
 */
public final class logging
{
    /**
     * This method logs a message given in the pipeline.
     * 
     * @param input
     *     Pipeline with the following keys:
     *     - logger: Name of the logger to log to [0,1]
     *     - level: Level of the message [0,1]
     *     - message: The message to log [0,1]
     */
    public static final void log (IData input)
    {
        IDataMap im = new IDataMap (input);
        final String component  = im.getAsNonEmptyString ("logger");
        final String level      = im.getAsNonEmptyString ("level");
        final String message    = im.getAsNonEmptyString ("message");
        // Logback's toLevel maps a missing or unknown level to DEBUG, so log's INFO default
        // never applies here.
        logging.log(component, Level.toLevel(level), message);
    }

    /**
     * This method sets the logging level, optionally on a subcomponent.
     * 
     * @param input
     *     Pipeline with the following keys:
     *     - logger: Set logging level on logger 'logger' [0,1]
     *     - level: Set this logging level on the logger [1,1]
     * 
     */
    public static final void setLevel (IData input)
    {
        IDataMap im = new IDataMap (input);
        final String level = im.getAsNonEmptyString ("level");
        // Without a logger name, the level is set on the agent's default logger.
        final String component = im.getAsNonEmptyString ("logger", "iw.test.agent");
        if (applyLevel(component, level)) {
            logging.log(component, Level.INFO, String.format(logging.getMessage("m12"), level));
        }
    }

    /**
     * This method initializes the logging subsystem.
     */
    public static final void setup (IData input)
    {
        initialize();
    }

    /**
     * This method stops the logging subsystem.
     */
    public static final void shutdown (IData input)
    {
        if (loggerContext != null) {
            loggerContext.stop();
            // Clearing the context makes the next applyLevel or getMessage call reinitialize
            // logging.
            loggerContext = null;
        }
    }

    /**
     * This method initializes the logging subsystem.
     */
    private static void initialize()
    {
        try {
            Reader messagesFileAsReader = new InputStreamReader(new FileInputStream("packages/IwTestAgent/resources/messages.properties"), "UTF-8");
            messages = new Properties();
            // Messages load before Logback is configured. If they fail to load, Logback is not
            // configured either.
            messages.load(messagesFileAsReader); // if error, exception breaks
            messagesFileAsReader.close();

            // connecting the logging framework
            if (loggerContext != null) {
                // The existing context is reset rather than replaced, so loggers already obtained
                // from it stay attached.
                loggerContext.reset();
            } else {
                loggerContext = new LoggerContext(); // fresh LoggerContext
                // Logback 1.3 and later needs an MDC adapter in a context it did not create itself
                loggerContext.setMDCAdapter(new LogbackMDCAdapter());
            }
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);
            configurator.doConfigure("packages/IwTestAgent/config/logback.xml");

            // checking for file config/iw-test-agent.cnf and settings if present
            final Properties settings = config.getSettings();
            loggerContext.getLogger("iw.test.agent.logger");
            String loglevel = settings.getProperty("agent.logger.level");
            if (applyLevel(null, loglevel)) {
                logging.log("iw.test.agent", Level.DEBUG, String.format(logging.getMessage("m12"), loglevel));
            }
        } catch (Exception ex) {
            // Logback may be unusable at this point, so the server journal is used.
            JournalLogger.log (3,
                               90,
                               1,
                               "[iw.test.agent.logger] Could not set up logging: " + ex.getClass().getName() + ": " + ex.getMessage ());
        }
    }

    /**
     * Sets log level for the default component (iw.test.agent).
     * 
     * @param level Level to set.
     * @return Returns true if level change is initiated, false otherwise.
     */
    public static boolean applyLevelToDefault (final String level)
    {
        return logging.applyLevel(null, level);
    }

    /**
     * Sets log level in a given component.
     * 
     * @param component Optional component to apply level to.
     * @param level Level to set.
     * @return Returns true if level change is initiated, false otherwise.
     */
    private static boolean applyLevel (final String component, final String level)
    {
        // No level means no change, and the caller logs nothing.
        if (level == null) { return false; }
        String loggerName = (component != null) ? component : "iw.test.agent";
        if (loggerContext == null) {
            initialize();
        }
        if (loggerContext == null) {
            // Logging could not be set up, so there is no logger to change.
            return false;
        }
        // A logger that inherits its level has a null level, so the first explicit call always
        // sets it. An unknown level string sets DEBUG.
        if (!Level.toLevel(level).equals(loggerContext.getLogger(loggerName).getLevel())) {
            loggerContext.getLogger(loggerName).setLevel(Level.toLevel(level));
            return true;
        }
        return false;
    }

    /**
     * This method returns a translatable message contained in this package's
     * resources directory.
     * 
     * @param key
     *     Key of the message to be retrieved.
     * 
     * @return Message content.
     */
    public static String getMessage (final String key)
    {
        // bootstrapping if load hasn't happened yet
        if (messages == null || messages.isEmpty()) {
            // If loading fails, messages stays empty, so every call retries initialization.
            initialize();
        }
        return messages.getProperty(key);
    }

    /**
     * This method writes a log message to the given Logback logger.
     * 
     * @param logger
     *     Logger name, defaults to iw.test.agent.
     * 
     * @param level
     *     Level of the message, defaults to INFO.
     * 
     * @param message
     *     Message value.
     */
    public static void log (String logger, Level level, String message)
    {
        if (logger == null) logger = "iw.test.agent";
        if (level == null) level = Level.INFO;
        if (message == null) return;

        // Before setup, or after shutdown, messages are dropped without notice.
        if (loggerContext == null) {
            // something is broken and we can't log, so we don't
            return;
        }

        // Levels other than these five, such as OFF or ALL, are not written.
        if (level.equals(Level.TRACE)) {
            loggerContext.getLogger(logger).trace(message);
        } else if (level.equals(Level.DEBUG)) {
            loggerContext.getLogger(logger).debug(message);
        } else if (level.equals(Level.INFO)) {
            loggerContext.getLogger(logger).info(message);
        } else if (level.equals(Level.WARN)) {
            loggerContext.getLogger(logger).warn(message);
        } else if (level.equals(Level.ERROR)) {
            loggerContext.getLogger(logger).error(message);
        }
    }

    /**
     * Writes the given number as maxHistory to config/logback.xml.
     * 
     * @param maxhistory Maximum days to retain log files.
     */
    public static void updateMaxHistory (final int maxhistory)
    {
        try {
            Path logbackPath = Paths.get("packages/IwTestAgent/config/logback.xml");
            byte[] logbackBytes = Files.readAllBytes(logbackPath);
            String content = new String(logbackBytes, "UTF-8");
            // Every maxHistory element is replaced. For example, 14 turns
            // "<maxHistory>30</maxHistory>" into "<maxHistory>14</maxHistory>". The running
            // Logback context is not reconfigured here.
            content = content.replaceAll("<maxHistory>\\d+</maxHistory>", "<maxHistory>" + maxhistory + "</maxHistory>");
            logbackBytes = content.getBytes("UTF-8");
            Files.write(logbackPath, logbackBytes);
        } catch (Exception e) {
            log("iw.test.agent.logger", Level.ERROR, e.getMessage());
        }
    }

    /**
     * Returns the currently defined maxHistory value from config/logback.xml.
     * 
     * @return Maximum log history in days, as String for flexibility.
     */
    public static String readMaxHistory()
    {
        String maxhistory = "unknown"; // return value
        try {
            Path logbackPath = Paths.get("packages/IwTestAgent/config/logback.xml");
            byte[] logbackBytes = Files.readAllBytes(logbackPath);
            String content = new String(logbackBytes, "UTF-8");
            Matcher found = Pattern.compile("(?s).*<maxHistory>(\\d+)</maxHistory>.*").matcher(content);
            if (found.matches()) {
                maxhistory = found.group(1);
            }
        } catch (Exception e) {
            log("iw.test.agent.logger", Level.ERROR, e.getMessage());
        }
        return maxhistory;
    }

    /** Message catalog for the package. */
    private static Properties messages = null;
    /** Logback LoggerContext. */
    private static LoggerContext loggerContext = null;

    /** Restricts read and write access to the iw.test.agent namespace to WmPrivate. */
    static {
        // Applied once, when the class is first initialized.
        ACLManager.setReadAclGroup ("iw.test.agent", "WmPrivate");
        ACLManager.setWriteAclGroup ("iw.test.agent", "WmPrivate");
    }
}
