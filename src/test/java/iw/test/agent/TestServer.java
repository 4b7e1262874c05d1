package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The test server root is the working folder (target/test-server); each test class runs in its own JVM. */
final class TestServer {

    /** Clears what an earlier test class left in the root, writes the settings lines given, then loads the package as the server does. */
    static void start(String... settings) throws IOException {
        Files.deleteIfExists(Path.of("config/stand-in-remote.cnf"));
        Files.deleteIfExists(Path.of("config/iw-test-agent.cnf"));
        if (settings.length > 0) {
            Files.write(Path.of("config/iw-test-agent.cnf"), String.join("\n", settings).getBytes());
        }
        Files.copy(Path.of("../../packages/IwTestAgent/config/logback.xml"), Path.of("packages/IwTestAgent/config/logback.xml"),
                StandardCopyOption.REPLACE_EXISTING);
        Server.start();
    }

    /** Invokes the service by name with the fields given as name, value pairs; returns the pipeline. */
    static IDataMap invoke(String service, Object... fields) throws Exception {
        IDataMap pipeline = new IDataMap();
        for (int idx = 0; idx < fields.length; idx += 2) {
            pipeline.put((String) fields[idx], fields[idx + 1]);
        }
        Service.doInvoke(NSName.create(service), pipeline.getIData());
        return pipeline;
    }

    static String log() throws IOException {
        return Files.readString(Path.of("logs/iw-test-agent.log"));
    }
}
