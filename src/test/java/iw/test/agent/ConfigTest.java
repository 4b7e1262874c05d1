/*
 * Exercises the configuration services on one server started without a settings file. get reports
 * defaults, version, aliases and host details. The central-alias check depends on the aliases and
 * instance key written to the remote settings file. set validates fields, persists them and
 * applies side effects. Only the defaults test carries an @Order. With OrderAnnotation, the
 * unannotated tests get a larger default order and so run after it in an unspecified order,
 * sharing whatever state the earlier ones leave on the server.
 */
package iw.test.agent;

import static iw.test.agent.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The defaults are read first, before set changes them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {

    @BeforeAll
    static void start() throws Exception {
        // No settings lines are passed, so no iw-test-agent.cnf exists and every value get returns
        // in the first test is a default.
        TestServer.start();
    }

    @Test
    @Order(1)
    void getGivesSettingsWithDefaultsVersionAliasesAndHost() throws Exception {
        // Two aliases are listed, but system.aliases is expected to contain only central.
        Files.writeString(Path.of("config/stand-in-remote.cnf"), "aliases=central,localTwin\n");
        IDataMap out = invoke("iw.test.agent.config:get");
        assertEquals("2000", out.get("record.sample.interval.ms"));
        assertEquals("pipeline", out.get("record.storage.location"));
        assertEquals("true", out.get("record.services.use.service.signature"));
        assertEquals("true", out.get("record.stubs.use.service.signature"));
        assertEquals("info", out.get("agent.logger.level"));
        assertEquals("30", out.get("agent.logger.retention.days"));
        // Coverage is off by default; CoverageTest starts its server with it switched on.
        assertEquals("false", out.get("execute.coverage.enabled"));
        assertEquals("1.0.0", out.get("agent.version"));
        assertArrayEquals(new String[] { "central" }, out.getAsStringArray("system.aliases"));
        IDataMap host = new IDataMap(out.getAsIData("host"));
        // The expected server name is the first output line of the operating system's hostname
        // command, so the test needs that command on the PATH.
        String hostname = new BufferedReader(new InputStreamReader(new ProcessBuilder("hostname").start().getInputStream())).readLine();
        assertEquals(hostname, host.get("server"));
        assertEquals("5555", host.get("port"));
        assertEquals("http", host.get("protocol"));
    }

    @Test
    void centralAliasIsValidatedRemotelyOrOnTheLocalIwTestPackage() throws Exception {
        // Only central is defined. Asking for other therefore fails at the remote lookup, and the
        // message carries the client exception's message followed by its class name.
        Files.writeString(Path.of("config/stand-in-remote.cnf"), "aliases=central\n");
        assertEquals("The central alias 'other' cannot be reached: Remote server alias not defined: other: com.wm.app.b2b.client.ServiceException",
                invoke("iw.test.agent.config:get", "central-alias", "other").get("central.alias.message"));
        // Without an instance-key line, central is expected to be invalid because it lacks
        // iw.test.admin:info.
        IDataMap noInfo = invoke("iw.test.agent.config:get", "central-alias", "central");
        assertEquals("false", noInfo.get("central.alias.valid"));
        assertEquals("The central alias 'central' has no service iw.test.admin:info", noInfo.get("central.alias.message"));

        // Once instance-key=4711 is present, the check reaches the key comparison. 42 is refused
        // with a message. 4711 is accepted, and then no message field is set at all.
        Files.writeString(Path.of("config/stand-in-remote.cnf"), "aliases=central\ninstance-key=4711\n");
        IDataMap otherKey = invoke("iw.test.agent.config:get", "central-alias", "central", "central-instance-key", "42");
        assertEquals("The central alias 'central' belongs to another instance key", otherKey.get("central.alias.message"));
        IDataMap sameKey = invoke("iw.test.agent.config:get", "central-alias", "central", "central-instance-key", "4711");
        assertEquals("true", sameKey.get("central.alias.valid"));
        assertFalse(sameKey.containsKey("central.alias.message"));

        assertEquals("The IwTest package is not installed on this server", config.validateCentralAlias("", null));
        // The IwTest package folder and its manifest exist only inside this try and are deleted in
        // finally, manifest first because Files.delete refuses a non-empty folder.
        Path iwTest = Files.createDirectories(Path.of("packages/IwTest"));
        try {
            Files.writeString(iwTest.resolve("manifest.v3"), "enabled=no\n");
            assertEquals("The IwTest package is disabled on this server", config.validateCentralAlias(null, null));
        } finally {
            Files.delete(iwTest.resolve("manifest.v3"));
            Files.delete(iwTest);
        }
    }

    @Test
    void setStoresValidFieldsAndWritesTheFile(@TempDir Path storage) throws Exception {
        // The JUnit temporary folder exists, so the storage location passes validation. All four
        // fields are saved in one call.
        IDataMap out = invoke("iw.test.agent.config:set", "record.storage.location", storage.toString(),
                "record.sample.interval.ms", "500", "agent.logger.retention.days", "14", "execute.coverage.enabled", "true");
        assertEquals("true", out.get("$success"));
        assertEquals("Configuration saved", out.get("$message"));
        // The file is searched for exact key=value lines, so the stored line format is part of
        // what is tested.
        String file = Files.readString(Path.of("config/iw-test-agent.cnf"));
        assertTrue(file.contains("record.sample.interval.ms=500"), file);
        assertTrue(file.contains("agent.logger.retention.days=14"), file);
        assertTrue(Files.readString(Path.of("packages/IwTestAgent/config/logback.xml")).contains("<maxHistory>14</maxHistory>"));
        // Saving execute.coverage.enabled updates the system property at once, without restarting
        // the server.
        assertEquals("true", System.getProperty("iw.test.agent.config.coverage.enabled"));
        IDataMap settings = invoke("iw.test.agent.config:get");
        assertEquals(storage.toString(), settings.get("record.storage.location"));
        assertEquals("14", settings.get("agent.logger.retention.days"));

        // A $alias other than local adds the alias name to the success message. With local, the
        // message stays the plain one.
        assertEquals("Configuration saved, as set by the remote alias 'central'",
                invoke("iw.test.agent.config:set", "$alias", "central").get("$message"));
        assertEquals("Configuration saved", invoke("iw.test.agent.config:set", "$alias", "local").get("$message"));
    }

    @Test
    void setRefusesABadStorageLocationIntervalOrRetention() throws Exception {
        // A folder that does not exist is refused rather than created, and $success is the string
        // false.
        IDataMap storage = invoke("iw.test.agent.config:set", "record.storage.location", "/no/such/folder");
        assertEquals("false", storage.get("$success"));
        assertEquals("The storage location '/no/such/folder' cannot be used", storage.get("$message"));
        assertEquals("The sample interval 'soon' is not a whole number of milliseconds",
                invoke("iw.test.agent.config:set", "record.sample.interval.ms", "soon").get("$message"));
        assertEquals("The retention days 'many' are not a whole number",
                invoke("iw.test.agent.config:set", "agent.logger.retention.days", "many").get("$message"));
        // The final get confirms that none of the refused values replaced the stored ones.
        IDataMap settings = invoke("iw.test.agent.config:get");
        assertFalse(settings.get("record.storage.location").equals("/no/such/folder"));
        assertFalse(settings.get("record.sample.interval.ms").equals("soon"));
    }
}
