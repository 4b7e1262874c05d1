package iw.test.agent.cv;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import iw.test.agent.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public final class CoverageAgentAttacher {
	private static final String LOGGER_COVERAGE = "iw.test.agent.coverage";
	private static final Object lock = new Object();

	private static CoverageAgentAttacher instance;


	public static CoverageAgentAttacher getInstance() {
		if (instance == null) {
			instance = new CoverageAgentAttacher();
		}
		return instance;
	}

	/**
	 * Helper function that runs the attach script from the package.
	 *
	 * Class.forName is used to check whether the VirtualMachine attach API is available;
	 * the result is passed to the script as its last argument.
	 */
	public static void runAttachScript() throws ServiceException {
		// Serializes script runs, so only one attach attempt runs at a time.
		synchronized (lock) {
			boolean noAttachApi = false;
			try {
				// Only the lookup matters: the script's last argument is "true" when this class
				// cannot be loaded.
				Class.forName("com.sun.tools.attach.VirtualMachine");
			} catch (ClassNotFoundException e) {
				noAttachApi = true;
			}
			String processID = Server.getProcessId();
			String userDir = System.getProperty("user.dir");
			String javaHome = System.getProperty("java.home");
			String scriptPath = userDir + "/packages/IwTestAgent/bin/attach-agent.sh";
			boolean isWindows = System.getProperty("os.name").contains("Windows");
			// Strip the trailing jre directory so the script gets the JDK home
			int index = 0;
			// Cuts a last "jre" directory only; "/opt/jdk/jre" becomes "/opt/jdk". A path that is
			// just "/jre" is kept as is.
			if (javaHome.endsWith(File.separator + "jre") && (index = javaHome.length() - 4) > 0) {
				javaHome = javaHome.substring(0, index);
			}

			if (isWindows) {
				scriptPath = userDir + "/packages/IwTestAgent/bin/attach-agent.bat";
			}

			logging.log(LOGGER_COVERAGE, Level.INFO, "Calling script " + scriptPath + " " + javaHome + " " + processID);
			try {
				ProcessBuilder processBuilder = new ProcessBuilder(scriptPath, javaHome, processID, String.valueOf(noAttachApi));
				processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
				Process p = processBuilder.start();
				p.getOutputStream().close();
				InputStream is = p.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				// Stdout is read to the end before waiting and stderr is discarded, so the child
				// cannot stall on a full pipe; the 5-second limit starts only after stdout closes.
				while ((line = br.readLine()) != null) {
					System.out.println(line);
				}
				br.close();
				if (p.waitFor(5, TimeUnit.SECONDS)) {
					logging.log(LOGGER_COVERAGE, Level.INFO, "Exit value: " + p.exitValue());
				} else {
					logging.log(LOGGER_COVERAGE, Level.WARN, "Attacher did not return in a timely fashion.");
				}
			} catch (IOException e) {
				throw new ServiceException(e);
			} catch (InterruptedException e) {
				throw new ServiceException(e);
			}
		}
	}
}
