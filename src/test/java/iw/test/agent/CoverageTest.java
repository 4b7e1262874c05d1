/*
 * Tests code coverage end to end on one server started with coverage enabled. A session start
 * attaches the agent and marks the calling session. From then on, each service invoked in a marked
 * session is added to that session's set. A single-thread executor acts as a second client, so
 * separation, clearing and reporting across sessions can be checked. Tests that switch
 * execute.coverage.enabled off restore it in finally, because every test shares the server and the
 * agent's recorded sets.
 */
package iw.test.agent;

import static iw.test.agent.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import iw.test.agent.cv.MyAttacher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoverageTest {

    /** Another client's session: the stand-in gives each thread its own. */
    private static final ExecutorService otherSession = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void startAndAttach() throws Exception {
        TestServer.start("execute.coverage.enabled=true");
        // The attach happens here, once for the class. A later sessionStart call is expected to
        // reuse the agent that is already attached.
        assertTrue(((String) invoke("iw.test.agent.coverage:sessionStart").get("$message")).startsWith("Code coverage session started: "));
        // The agent's agentmain sets this property after registering its processor, so it shows
        // that the attach reached the agent.
        assertEquals("true", System.getProperty("iw.test.agent.coverage.instrumented"));
    }

    @AfterAll
    static void stopOtherSession() {
        otherSession.shutdown();
    }

    private static <T> T inOtherSession(Callable<T> call) throws Exception {
        // Blocks until the call ends on the executor thread. A failure there comes back wrapped in
        // an ExecutionException.
        return otherSession.submit(call).get();
    }

    /** The services reported as executed in the first package of the report. */
    private static List<String> executed(IDataMap report) {
        IData[] packages = (IData[]) report.get("coverage-report");
        // Only the first record is read, so callers must list IwTestAgent first among the target
        // packages.
        return List.of(new IDataMap(packages[0]).getAsStringArray("executed-services"));
    }

    @Test
    void sessionStartAttachesTheAgentOnceAndMarksTheSession() throws Exception {
        invoke("iw.test.agent.coverage:sessionStart");
        String log = TestServer.log();
        // Each attach writes Calling script to the log. Equal first and last positions therefore
        // mean it appears at most once across both sessionStart calls.
        assertEquals(log.indexOf("Calling script"), log.lastIndexOf("Calling script"), log);
        IDataMap status = invoke("iw.test.agent.coverage:status");
        assertEquals("true", status.get("enabled-session"));
        assertEquals("true", status.get("enabled-global"));
        // The executor thread's session was never marked, so its session flag is false while the
        // global flag stays on.
        assertEquals("false", inOtherSession(() -> invoke("iw.test.agent.coverage:status").get("enabled-session")));
    }

    @Test
    void getReportShowsTheServicesExecutedInMarkedSessions() throws Exception {
        invoke("iw.test.agent.record_:status");
        // record_:list runs in the unmarked session, so it must not show up in this session's
        // report.
        inOtherSession(() -> invoke("iw.test.agent.record_:list"));
        // The extra executed-services name is merged into the report without being invoked. The
        // package name none does not exist and still gets an empty record.
        IDataMap report = invoke("iw.test.agent.coverage:getReport", "target-packages", new String[] { "IwTestAgent", "none" },
                "executed-services", new String[] { "iw.test.agent.logging:setLevel" });
        IData[] packages = (IData[]) report.get("coverage-report");
        IDataMap agent = new IDataMap(packages[0]);
        assertEquals("IwTestAgent", agent.get("package"));
        String[] services = agent.getAsStringArray("services");
        // This is the total number of services in the IwTestAgent package, so it has to follow any
        // service added to or removed from the package.
        assertEquals(24, services.length);
        List<String> executed = executed(report);
        assertTrue(executed.containsAll(List.of("iw.test.agent.record_:status", "iw.test.agent.logging:setLevel")), executed.toString());
        assertTrue(!executed.contains("iw.test.agent.record_:list"), executed.toString());
        // The percentage is recomputed the same way the report computes it: hits times 100 divided
        // by the service count, formatted with the root locale.
        assertEquals(String.format(java.util.Locale.ROOT, "%.1f", 100.0 * executed.size() / services.length), agent.get("coverage"));
        IDataMap unknown = new IDataMap(packages[1]);
        assertEquals("none", unknown.get("package"));
        assertEquals(0, unknown.getAsStringArray("services").length);

        // With no inputs, the returned pipeline still holds the previous target packages, and the
        // report still lists the extra name passed before.
        IDataMap again = invoke("iw.test.agent.coverage:getReport");
        assertArrayEquals(new String[] { "IwTestAgent", "none" }, again.getAsStringArray("target-packages"));
        assertTrue(executed(again).contains("iw.test.agent.logging:setLevel"));
    }

    @Test
    void clearForgetsThisSessionAndClearAllEverySession() throws Exception {
        // This time the other session is marked, so its record_:list call is recorded.
        inOtherSession(() -> invoke("iw.test.agent.coverage:sessionStart"));
        inOtherSession(() -> invoke("iw.test.agent.record_:list"));
        invoke("iw.test.agent.record_:status");
        // The agent adds a service before passing the call down the chain. After clear, the
        // getReport call that follows is therefore the only service in this session's set.
        invoke("iw.test.agent.coverage:clear");
        String[] agent = { "IwTestAgent" };
        assertEquals(List.of("iw.test.agent.coverage:getReport"), executed(invoke("iw.test.agent.coverage:getReport", "target-packages", agent)));
        assertTrue(executed(inOtherSession(() -> invoke("iw.test.agent.coverage:getReport", "target-packages", agent)))
                .contains("iw.test.agent.record_:list"));
        // clearAll empties the sets of every session, so the other session is also left with only
        // its own getReport call.
        invoke("iw.test.agent.coverage:clearAll");
        assertEquals(List.of("iw.test.agent.coverage:getReport"),
                executed(inOtherSession(() -> invoke("iw.test.agent.coverage:getReport", "target-packages", agent))));
    }

    @Test
    void stopOrAStoppedSessionRecordsNothing() throws Exception {
        String[] agent = { "IwTestAgent" };
        try {
            // stop is expected to switch coverage off server-wide, so the next call is not
            // recorded. finally switches it back on for the other tests.
            invoke("iw.test.agent.coverage:stop");
            invoke("iw.test.agent.record_:enable");
            assertTrue(!executed(invoke("iw.test.agent.coverage:getReport", "target-packages", agent)).contains("iw.test.agent.record_:enable"));
        } finally {
            invoke("iw.test.agent.config:set", "execute.coverage.enabled", "true");
        }
        // sessionStop only unmarks this session. A call made while unmarked stays absent after the
        // session is marked again.
        invoke("iw.test.agent.coverage:sessionStop");
        assertEquals("false", invoke("iw.test.agent.coverage:status").get("enabled-session"));
        invoke("iw.test.agent.record_:disable");
        invoke("iw.test.agent.coverage:sessionStart");
        assertTrue(!executed(invoke("iw.test.agent.coverage:getReport", "target-packages", agent)).contains("iw.test.agent.record_:disable"));
    }

    @Test
    void sessionStartStopAndGetReportAreRefusedWhileCoverageIsDisabled() throws Exception {
        try {
            // With coverage off, all three services fail with the same ServiceException message.
            // finally restores the setting even when an assertion fails.
            invoke("iw.test.agent.config:set", "execute.coverage.enabled", "false");
            for (String service : new String[] { "sessionStart", "sessionStop", "getReport" }) {
                assertEquals("Code coverage is not enabled (execute.coverage.enabled)",
                        assertThrows(ServiceException.class, () -> invoke("iw.test.agent.coverage:" + service)).getMessage());
            }
        } finally {
            invoke("iw.test.agent.config:set", "execute.coverage.enabled", "true");
        }
    }

    @Test
    void myAttacherNamesMissingArgumentsAndAMissingJar() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured with autoflush so that both messages reach the buffer. The
        // console stream is put back in finally.
        System.setOut(new PrintStream(out, true));
        try {
            MyAttacher.main(new String[0]);
            MyAttacher.main(new String[] { "1", "no-such-agent.jar" });
        } finally {
            System.setOut(console);
        }
        // No arguments gives the usage line. A pid plus a jar path that does not exist gives the
        // missing-jar line. Both lines end with a newline and appear in this order.
        assertEquals("Please provide the process Id as the first argument and the name of the agent jar as the second\n"
                + "Agent jar does not exist: no-such-agent.jar\n", out.toString());
    }
}
