/*
 * Checks the logging services against the log file. shutdown and setup stop and resume writing.
 * setLevel filters messages by level, either for the default logger or for one named logger. A log
 * call without a logger field is written under iw.test.agent, as the ERROR line shows.
 */
package iw.test.agent;

import static iw.test.agent.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoggingTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void setupAndShutdownStartAndStopLoggingWithTheMessages() throws Exception {
        assertEquals("Recording started", logging.getMessage("rc24"));
        invoke("iw.test.agent.logging:log", "logger", "iw.test.agent.test", "level", "warn", "message", "before shutdown");
        invoke("iw.test.agent.logging:shutdown");
        // This message is logged between shutdown and setup, so it must not reach the file.
        invoke("iw.test.agent.logging:log", "level", "error", "message", "while shut down");
        invoke("iw.test.agent.logging:setup");
        invoke("iw.test.agent.logging:log", "level", "error", "message", "after setup");
        String log = TestServer.log();
        assertTrue(log.contains("WARN  [iw.test.agent.test] before shutdown"), log);
        assertFalse(log.contains("while shut down"), log);
        // No logger field was given for this call, so the line is expected under iw.test.agent.
        assertTrue(log.contains("ERROR [iw.test.agent] after setup"), log);
    }

    @Test
    void setLevelDecidesWhatIsWritten() throws Exception {
        // This is logged before any level change, while the default level is info, so the debug
        // message is dropped.
        invoke("iw.test.agent.logging:log", "level", "debug", "message", "debug at info");
        invoke("iw.test.agent.logging:setLevel", "level", "debug");
        invoke("iw.test.agent.logging:log", "level", "debug", "message", "debug at debug");
        // The level is set only for iw.test.agent.quiet. warn ranks below error, so that logger
        // drops the next message while other loggers stay at debug.
        invoke("iw.test.agent.logging:setLevel", "logger", "iw.test.agent.quiet", "level", "error");
        invoke("iw.test.agent.logging:log", "logger", "iw.test.agent.quiet", "level", "warn", "message", "warn at error");
        String log = TestServer.log();
        assertFalse(log.contains("debug at info"), log);
        assertTrue(log.contains("INFO  [iw.test.agent] Log level set to debug"), log);
        assertTrue(log.contains("debug at debug"), log);
        assertFalse(log.contains("warn at error"), log);
    }
}
