package iw.test.agent.cv;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.lang.instrument.Instrumentation;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The coverage agent, the package jar's Agent-Class, loaded into the running server by MyAttacher.
 * It records, for each session, the services invoked while the server property
 * iw.test.agent.config.coverage.enabled and the session's
 * iw.test.agent.config.coverage.session.enabled are "true".
 */
public final class CoverageAgent implements InvokeChainProcessor {

	/** Names of the services executed, by session id. */
	public static final Map<String, Set<String>> executedServices = new ConcurrentHashMap<>();

	public static void agentmain(String args, Instrumentation instrumentation) {
		InvokeManager.getDefault().registerProcessor(new CoverageAgent());
		System.setProperty("iw.test.agent.coverage.instrumented", "true");
	}

	@Override
	public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status)
			throws ServerException {
		Session session = InvokeState.getCurrentSession();
		if ("true".equals(Config.getProperty("iw.test.agent.config.coverage.enabled"))
				&& "true".equals(session.get("iw.test.agent.config.coverage.session.enabled"))) {
			executedServices.computeIfAbsent(session.getSessionID(), id -> ConcurrentHashMap.newKeySet())
					.add(service.getNSName().toString());
		}
		if (chain.hasNext()) {
			((InvokeChainProcessor) chain.next()).process(chain, service, pipeline, status);
		}
	}
}
