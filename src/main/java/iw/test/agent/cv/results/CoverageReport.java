/*
 * Builds a coverage summary per package from two sources: the services the coverage agent recorded
 * for the current session, and any service names the caller passes in. For each requested package
 * it lists the package's services and those found in that merged set. It also gives the share
 * found as a percentage string with one decimal. The array of records goes into the pipeline under
 * coverage-report, one record per requested name, in the same order.
 */
package iw.test.agent.cv.results;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;

import iw.test.agent.cv.CoverageAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Puts into the pipeline, as "coverage-report", a record for each target package: its services,
 * those executed in the current session and the share executed, in percent.
 */
public final class CoverageReport {

	public void generate(IData pipeline, String[] targetPackages, String[] executedServices) {
		// The agent's set is copied into a new HashSet, so adding the caller's names never changes
		// the agent's shared per-session set. A session with nothing recorded starts from an empty
		// set.
		Set<String> executed = new HashSet<>(CoverageAgent.executedServices
				.getOrDefault(InvokeState.getCurrentSession().getSessionID(), Set.of()));
		if (executedServices != null) {
			executed.addAll(Arrays.asList(executedServices));
		}
		IData[] report = new IData[targetPackages.length];
		for (int idx = 0; idx < targetPackages.length; idx++) {
			Package targetPackage = PackageManager.getPackage(targetPackages[idx]);
			// An unknown package name yields an empty service list rather than an error, so it
			// still gets a record, with coverage 0.0.
			String[] services = targetPackage == null ? new String[0] : targetPackage.getServices();
			List<String> hits = new ArrayList<>();
			for (String service : services) {
				if (executed.contains(service)) {
					hits.add(service);
				}
			}
			IDataMap packageReport = new IDataMap();
			packageReport.put("package", targetPackages[idx]);
			packageReport.put("services", services);
			packageReport.put("executed-services", hits.toArray(new String[0]));
			// Locale.ROOT keeps a dot as the decimal sign. For example, 3 hits out of 24 services
			// gives 12.5, and a package without services gives 0.0 instead of dividing by zero.
			packageReport.put("coverage", String.format(Locale.ROOT, "%.1f",
					services.length == 0 ? 0.0 : 100.0 * hits.size() / services.length));
			report[idx] = packageReport.getIData();
		}
		new IDataMap(pipeline).put("coverage-report", report);
	}
}
