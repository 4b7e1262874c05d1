/*
 * Exposes coverage controls as static services that read and write the pipeline through IDataMap.
 * A global switch, read by isCoverageEnabled from config.getSettings, gates getReport,
 * sessionStart and sessionStop, while status reports it without requiring it. Per-session state
 * lives in the current Session: sessionStart sets the session flag to "true" after making sure the
 * coverage agent is attached, sessionStop sets it to "false", and status reads it back. getReport
 * also keeps the last target packages and executed services in the session, so a later call can
 * omit them.
 */
package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.util.Config;

import java.util.Properties;

import iw.test.agent.cv.CoverageAgentAttacher;
import iw.test.agent.cv.results.CoverageReport;
import iw.test.agent.cv.results.CoverageReset;

public final class coverage {

    static {
        // Runs once, when the class is first loaded; the returned message is discarded.
        logging.getMessage("cv13");
    }

    /**
     * Each call builds a new CoverageReset, so no reset state is kept in this class between calls.
     */
    public static final void clear(IData pipeline) {
        new CoverageReset().clear(pipeline);
    }

    public static final void clearAll(IData pipeline) {
        new CoverageReset().clearAll(pipeline);
    }

    /**
     * Throws before touching the session when the global switch is off, so nothing is saved for a
     * rejected call.
     */
    public static final void getReport(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);

        if (!coverage.isCoverageEnabled()) {
            throw new ServiceException(logging.getMessage("cv10"));
        }
        Session session = InvokeState.getCurrentSession();
        String[] targetPackage = p.getAsStringArray("target-packages");
        String[] executedService = p.getAsStringArray("executed-services");

        // Without target packages in the pipeline, both lists come from the session and are copied
        // back into the pipeline; with them, both are stored for later calls. For example, a call
        // with target-packages ["pkgA"] saves it, and a later call that omits it reuses ["pkgA"].
        if (targetPackage == null) {
            targetPackage = session.getStringArray("iw.test.agent.coverage.target-packages");
            executedService = session.getStringArray("iw.test.agent.coverage.executed-services");
            p.put("target-packages", targetPackage);
            p.put("executed-services", executedService);
        } else {
            session.put("iw.test.agent.coverage.target-packages", targetPackage);
            session.put("iw.test.agent.coverage.executed-services", executedService);
        }
        // If no list was passed or saved, the report is built for {"none"}, while the pipeline
        // keeps the null value written above.
        if (targetPackage == null) {
            targetPackage = new String[] { "none" };
        }
        new CoverageReport().generate(pipeline, targetPackage, executedService);
    }

    public static final void sessionStart(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);

        if (!coverage.isCoverageEnabled()) {
            String message = logging.getMessage("cv10");
            logging.log("iw.test.agent.coverage", Level.INFO, message);
            throw new ServiceException(message);
        }
        Session session = InvokeState.getCurrentSession();
        p.put("sessionId", session.getSessionID());
        p.put("user", session.getUser().getName());
        try {
            // Attaching is skipped only when this JVM system property is exactly "true"; any other
            // value or absence triggers getInstance and then the attach script.
            String instrumentedFlag = System.getProperty("iw.test.agent.coverage.instrumented");

            if (!"true".equals(instrumentedFlag)) {
                try {
                    CoverageAgentAttacher.getInstance();
                    CoverageAgentAttacher.runAttachScript();
                    logging.log("iw.test.agent.coverage", Level.INFO, logging.getMessage("cv12"));
                } catch (Exception e) {
                    // A ServiceException keeps its type here, but the outer handler wraps every
                    // exception it catches, this one included, in a new ServiceException.
                    if (e instanceof ServiceException) {
                        throw ((ServiceException) e);
                    }
                    throw new ServiceException(e);
                }
            }
            // Set only after attaching succeeded or was skipped; if attaching throws, the session
            // flag keeps its previous value.
            session.putClean("iw.test.agent.config.coverage.session.enabled", "true");
            p.put("$message", String.format(logging.getMessage("cv11"), session.getSessionID()));
            logging.log("iw.test.agent.coverage", Level.INFO,
                    String.format(logging.getMessage("cv11"), session.getSessionID()));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public static final void sessionStop(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);

        if (!coverage.isCoverageEnabled()) {
            throw new ServiceException(logging.getMessage("cv10"));
        }
        Session session = InvokeState.getCurrentSession();
        p.put("sessionId", session.getSessionID());
        p.put("user", session.getUser().getName());
        try {
            // Only clears the session flag; the agent stays attached and the global switch is
            // unchanged.
            session.putClean("iw.test.agent.config.coverage.session.enabled", "false");
            p.put("$message", String.format(logging.getMessage("cv14"), session.getSessionID()));
            logging.log("iw.test.agent.coverage", Level.INFO,
                    String.format(logging.getMessage("cv14"), session.getSessionID()));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public static final void shutdown(IData pipeline) {
    }

    public static final void startup(IData pipeline) {
    }

    /**
     * Needs no enabled check, so it still answers when coverage is globally off; an unset session
     * flag is reported as "false".
     */
    public static final void status(IData pipeline) {

        IDataMap p = new IDataMap(pipeline);

        Session session = InvokeState.getCurrentSession();

        Object enabledSession = session.get("iw.test.agent.config.coverage.session.enabled") == null ? "false"
                : session.get("iw.test.agent.config.coverage.session.enabled");

        p.put("enabled-session", enabledSession);
        p.put("enabled-global", String.valueOf(coverage.isCoverageEnabled()));
    }

    /**
     * Writes "false" through Config.setProperty, which sets a system property, and reports a fixed
     * message; the session flag is left as it was.
     */
    public static final void stop(IData pipeline) {

        Config.setProperty("iw.test.agent.config.coverage.enabled", "false");

        IDataMap p = new IDataMap(pipeline);
        p.put("$message", "Code Coverage Agent stopped");
    }

    /**
     * Only the exact, case-sensitive value "true" enables coverage; a missing key yields null and
     * so counts as disabled.
     */
    private static boolean isCoverageEnabled() {

        Properties settings = config.getSettings();
        return "true".equals(settings.getProperty("execute.coverage.enabled"));
    }
}
