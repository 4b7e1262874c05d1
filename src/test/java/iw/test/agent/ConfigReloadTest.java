/*
 * Starts the server from a stored settings file that uses an older key name and checks that get
 * reports it only under its current name. It also checks that the retention days reach logback.xml
 * and that the coverage flag becomes a system property.
 */
package iw.test.agent;

import static iw.test.agent.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigReloadTest {

    @Test
    void aStartReadsTheStoredSettingsWithLegacyKeysUnderTheirNewNames() throws Exception {
        // Only logger.level is an old name here and must come back as agent.logger.level. The
        // interval is expected to pass through unchanged.
        TestServer.start("logger.level=debug", "agent.logger.retention.days=7", "record.sample.interval.ms=750",
                "execute.coverage.enabled=true");
        IDataMap settings = invoke("iw.test.agent.config:get");
        assertEquals("debug", settings.get("agent.logger.level"));
        assertFalse(settings.containsKey("logger.level"));
        assertEquals("7", settings.get("agent.logger.retention.days"));
        assertTrue(Files.readString(Path.of("packages/IwTestAgent/config/logback.xml")).contains("<maxHistory>7</maxHistory>"));
        assertEquals("750", settings.get("record.sample.interval.ms"));
        assertEquals("true", System.getProperty("iw.test.agent.config.coverage.enabled"));
    }
}
