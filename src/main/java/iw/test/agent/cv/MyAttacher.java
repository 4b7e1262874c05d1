/*
 * Attaches to a running JVM by the process id in the first argument and loads the agent jar named
 * by the second, reporting each outcome on stdout.
 */
package iw.test.agent.cv;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;

public class MyAttacher {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Please provide the process Id as the first argument and the name of the agent jar as the second");
			return;
		}
		String processId = args[0];
		String agentPath = args[1];

		final File agentFile = new File(agentPath);
		if (!agentFile.exists()) {
			System.out.println("Agent jar does not exist: " + agentPath);
			return;
		}

		// Stays null if attach fails, so the finally block detaches only after a successful
		// attach.
		VirtualMachine vm = null;
		try {
			vm = VirtualMachine.attach(processId);
			vm.loadAgent(agentPath);
			System.out.println("[INFO] Code Coverage Agent loaded in process "
					+ processId);
		} catch (Exception e) {
			// Failures are printed, not rethrown, so the exit status cannot signal them.
			System.out.println("[ERROR] Cannot load agent: " + e.getClass() + ": " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (vm != null) {
				try {
					vm.detach();
					System.out.println("Detached from VM with processID " + processId);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
