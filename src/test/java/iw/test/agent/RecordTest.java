/*
 * Tests the recording services: startup and shutdown of the recording processor, turning recording
 * on and off per service with optional stubs, and the files written under the storage location.
 * Before each test the storage points to a fresh temporary folder, with a two-second sample
 * interval and signature trimming on. After each test, recording is shut down so the next one
 * starts stopped. Each recorded service gets a folder named with dots in place of the colon.
 * Inside it are recording folders holding test input, output or error files, plus stub subfolders.
 */
package iw.test.agent;

import static iw.test.agent.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordTest {

    @TempDir
    Path storage;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @BeforeEach
    void useStorage() throws Exception {
        invoke("iw.test.agent.config:set", "record.storage.location", storage.toString(), "record.sample.interval.ms", "2000",
                "record.services.use.service.signature", "true");
    }

    @AfterEach
    void stop() throws Exception {
        invoke("iw.test.agent.record_:shutdown");
    }

    private static String message(String service, Object... fields) throws Exception {
        // Returns the $message field of the pipeline that the service leaves behind.
        return (String) invoke(service, fields).get("$message");
    }

    /** The files of that name below the folder. */
    private static List<Path> find(Path folder, String name) throws IOException {
        // Files.walk holds directory handles open, so the stream is closed by try-with-resources.
        // The walk includes every depth below the folder.
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> file.getFileName().toString().equals(name)).collect(Collectors.toList());
        }
    }

    @Test
    void startupChecksTheStorageAndRegistersTheProcessorOnce() throws Exception {
        // The relative location resolves against the server's working folder.
        invoke("iw.test.agent.config:set", "record.storage.location", "recordings-test");
        // Files.delete throws if the folder is missing, so set must have created it. Deleting it
        // lets startup show that it creates the folder again.
        Files.delete(Path.of("recordings-test"));
        assertEquals("Recording started", message("iw.test.agent.record_:startup"));
        assertTrue(Files.isDirectory(Path.of("recordings-test")));
        // A second startup and a second shutdown are only reported, which shows the processor is
        // registered at most once.
        assertEquals("Recording already running", message("iw.test.agent.record_:startup"));
        assertEquals("Recording stopped", message("iw.test.agent.record_:shutdown"));
        assertEquals("Recording was not running", message("iw.test.agent.record_:shutdown"));
        Files.delete(Path.of("recordings-test"));

        // The folder is valid when set and removed afterwards, so only startup's own check can
        // notice it. status then confirms nothing is running.
        Path gone = Files.createDirectory(storage.resolve("gone"));
        invoke("iw.test.agent.config:set", "record.storage.location", gone.toString());
        Files.delete(gone);
        assertEquals("Recording not started: the storage location cannot be used", message("iw.test.agent.record_:startup"));
        assertEquals("false", invoke("iw.test.agent.record_:status").get("running"));
    }

    @Test
    void onChecksServicesAndStorageThenConfiguresTheRecording() throws Exception {
        // Both the service and each stub must exist on the server. Either failure throws a
        // ServiceException and stores no configuration, as the empty list shows.
        assertEquals("Cannot record the service 'no.such:service': the server has no such service", assertThrows(ServiceException.class,
                () -> invoke("iw.test.agent.record_:on", "service", "no.such:service")).getMessage());
        assertEquals("Cannot record the stub 'no.such:stub': the server has no such service", assertThrows(ServiceException.class,
                () -> invoke("iw.test.agent.record_:on", "service", "iw.test.agent.config:get", "stubs", new String[] { "no.such:stub" }))
                .getMessage());
        assertEquals(0, ((IData[]) invoke("iw.test.agent.record_:list").get("recordingConfig")).length);

        assertEquals("Recording of the service 'iw.test.agent.config:get' is on", message("iw.test.agent.record_:on",
                "service", "iw.test.agent.config:get", "stubs", new String[] { "wm.server.remote:getServerAliases" }));
        // Turning a service on writes meta.xml into its folder, listing the stubs under
        // services-to-stub with four-space indentation.
        assertTrue(Files.readString(storage.resolve("iw.test.agent.config.get/meta.xml"))
                .contains("<list name=\"services-to-stub\">\n    <value>wm.server.remote:getServerAliases</value>"));
        IData[] list = (IData[]) invoke("iw.test.agent.record_:list").get("recordingConfig");
        assertEquals("iw.test.agent.config:get", new IDataMap(list[0]).get("service"));
        assertArrayEquals(new String[] { "wm.server.remote:getServerAliases" }, new IDataMap(list[0]).getAsStringArray("stubs"));
        // off removes one service's configuration. removeAll then clears whatever remains, here
        // the set service.
        assertEquals("Recording of the service 'iw.test.agent.config:get' is off", message("iw.test.agent.record_:off", "service", "iw.test.agent.config:get"));
        invoke("iw.test.agent.record_:on", "service", "iw.test.agent.config:set");
        invoke("iw.test.agent.record_:removeAll");
        assertEquals(0, ((IData[]) invoke("iw.test.agent.record_:list").get("recordingConfig")).length);

        // This uses the same removed-folder approach as the startup test. Here on refuses and
        // names the missing path.
        Path gone = Files.createDirectory(storage.resolve("gone"));
        invoke("iw.test.agent.config:set", "record.storage.location", gone.toString());
        Files.delete(gone);
        assertEquals("Cannot record the service 'iw.test.agent.config:get': the storage location '" + gone + "' does not exist",
                assertThrows(ServiceException.class, () -> invoke("iw.test.agent.record_:on", "service", "iw.test.agent.config:get")).getMessage());
    }

    @Test
    void enableDisableAndStatusReportTheFlagAndTheProcessor() throws Exception {
        invoke("iw.test.agent.record_:startup");
        IDataMap status = invoke("iw.test.agent.record_:status");
        // running reflects the registered processor and enabled reflects the flag. disable changes
        // only the flag, so running stays true.
        assertEquals("true", status.get("running"));
        assertEquals("true", status.get("enabled"));
        assertEquals("Recording is enabled", status.get("$message"));
        IDataMap disabled = invoke("iw.test.agent.record_:disable");
        assertEquals("true", disabled.get("running"));
        assertEquals("false", disabled.get("enabled"));
        assertEquals("Recording is disabled", disabled.get("$message"));
        assertEquals("true", invoke("iw.test.agent.record_:enable").get("enabled"));
    }

    @Test
    void recordsInvocationsSampledAndTheirStubsUnderTheParentsRecording() throws Exception {
        invoke("iw.test.agent.record_:startup");
        invoke("iw.test.agent.record_:on", "service", "iw.test.agent.config:get", "stubs", new String[] { "wm.server.remote:getServerAliases" });
        invoke("iw.test.agent.config:get");
        invoke("iw.test.agent.config:get"); // within the sample interval: only its stub is recorded
        Path service = storage.resolve("iw.test.agent.config.get");
        // Only the first get is sampled, so exactly one recording folder holds a test input, and
        // beside it a test output.
        List<Path> inputs = find(service, "test-input.xml");
        assertEquals(1, inputs.size());
        Path recording = inputs.get(0).getParent();
        assertTrue(Files.exists(recording.resolve("test-output.xml")));
        // Both calls wrote a stub input, so stubs are recorded even when the parent call is not
        // sampled.
        assertEquals(2, find(service, "stub-input.xml").size());
        List<Path> stubOutput = find(recording, "stub-output.xml");
        assertEquals(1, stubOutput.size());
        // The only stub output inside the recording sits two levels below it: a folder named after
        // the stub service, then a folder per stub call.
        assertEquals(recording.resolve("wm.server.remote.getServerAliases"), stubOutput.get(0).getParent().getParent());
        assertTrue(Files.readString(stubOutput.get(0)).contains("<list name=\"servers\">"));

        // An interval of 0 samples every call, so the third get adds a second test input.
        invoke("iw.test.agent.config:set", "record.sample.interval.ms", "0");
        invoke("iw.test.agent.config:get");
        assertEquals(2, find(service, "test-input.xml").size());
    }

    @Test
    void pipelinesAreTrimmedToTheSignatureOnlyWhenSoSet() throws Exception {
        // An interval of 0 makes every call recorded, so each invoke below produces its own
        // recording.
        invoke("iw.test.agent.config:set", "record.sample.interval.ms", "0");
        invoke("iw.test.agent.record_:startup");
        invoke("iw.test.agent.record_:on", "service", "pub.remote:invoke");
        Path service = storage.resolve("pub.remote.invoke");
        // extra is not in the signature of pub.remote:invoke, so with trimming on it is dropped
        // from the input. The output likewise loses the remote servers list.
        invoke("pub.remote:invoke", "$alias", "local", "$service", "wm.server.remote:getServerAliases", "extra", "x");
        Path trimmed = find(service, "test-input.xml").get(0).getParent();
        String input = Files.readString(trimmed.resolve("test-input.xml"));
        assertTrue(input.contains("<value name=\"$service\">wm.server.remote:getServerAliases</value>"), input);
        assertFalse(input.contains("extra"), input);
        assertFalse(Files.readString(trimmed.resolve("test-output.xml")).contains("servers"));

        // With trimming off, the second recording keeps the whole pipeline, including extra and
        // the remote result.
        invoke("iw.test.agent.config:set", "record.services.use.service.signature", "false");
        invoke("pub.remote:invoke", "$alias", "local", "$service", "wm.server.remote:getServerAliases", "extra", "x");
        List<Path> whole = find(service, "test-output.xml");
        // The first recording's output is removed from the list, so the remaining entry belongs to
        // the second call.
        whole.remove(trimmed.resolve("test-output.xml"));
        String output = Files.readString(whole.get(0));
        assertTrue(output.contains("<value name=\"extra\">x</value>") && output.contains("<list name=\"servers\">"), output);
    }

    @Test
    void errorsAreRecordedWithTheCauseOfAnInvokeException() throws Exception {
        invoke("iw.test.agent.config:set", "record.sample.interval.ms", "0");
        invoke("iw.test.agent.record_:startup");
        invoke("iw.test.agent.record_:on", "service", "pub.remote:invoke");
        // This server was started without settings, so coverage is off and sessionStart is bound
        // to fail. That is what lets its error be recorded.
        invoke("iw.test.agent.record_:on", "service", "iw.test.agent.coverage:sessionStart");
        // The remote call fails with the client-side ServiceException and sessionStart with the
        // server-side one. Each error file records its own class name.
        assertThrows(com.wm.app.b2b.client.ServiceException.class, () -> invoke("pub.remote:invoke", "$alias", "nowhere", "$service", "x:y"));
        assertThrows(ServiceException.class, () -> invoke("iw.test.agent.coverage:sessionStart"));

        // test-error.xml stores the exception's class name and message as named values. For the
        // remote call, the message is the alias lookup failure.
        String remote = Files.readString(find(storage.resolve("pub.remote.invoke"), "test-error.xml").get(0));
        assertTrue(remote.contains("<value name=\"class-name\">com.wm.app.b2b.client.ServiceException</value>"), remote);
        assertTrue(remote.contains("<value name=\"message\">Remote server alias not defined: nowhere</value>"), remote);
        String coverage = Files.readString(find(storage.resolve("iw.test.agent.coverage.sessionStart"), "test-error.xml").get(0));
        assertTrue(coverage.contains("<value name=\"class-name\">com.wm.app.b2b.server.ServiceException</value>"), coverage);
        assertTrue(coverage.contains("Code coverage is not enabled"), coverage);
    }
}
