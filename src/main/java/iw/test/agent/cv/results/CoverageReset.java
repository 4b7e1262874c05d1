package iw.test.agent.cv.results;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import iw.test.agent.cv.CoverageAgent;

/** Forgets the services that the coverage agent recorded. */
public final class CoverageReset {

	/** For the current session. */
	public void clear(IData pipeline) {
		CoverageAgent.executedServices.remove(InvokeState.getCurrentSession().getSessionID());
	}

	/** For every session. */
	public void clearAll(IData pipeline) {
		CoverageAgent.executedServices.clear();
	}
}
