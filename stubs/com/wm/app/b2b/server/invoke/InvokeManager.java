/* Stand-in for the host integration server's API (no registry serves it): runs invocations through the chain. */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InvokeManager {
    private static final InvokeManager DEFAULT = new InvokeManager();

    /** The chain's last step: runs the service, wrapping what a step cannot throw. */
    private static final InvokeChainProcessor RUN = (chain, service, pipeline, status) -> {
        try {
            service.run(pipeline);
        } catch (RuntimeException | ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new InvokeException(e);
        }
    };

    private final List<InvokeChainProcessor> processors = new CopyOnWriteArrayList<>();

    public static InvokeManager getDefault() {
        return DEFAULT;
    }

    public void registerProcessor(InvokeChainProcessor processor) {
        processors.add(processor);
    }

    public void unregisterProcessor(InvokeChainProcessor processor) {
        processors.remove(processor);
    }

    /** Runs the service through the registered processors in order, with it on the call stack. */
    public void invoke(BaseService service, IData pipeline) throws ServerException {
        List<InvokeChainProcessor> chain = new ArrayList<>(processors);
        chain.add(RUN);
        InvokeState.getCurrentState().getCallStack().push(service);
        try {
            Iterator<InvokeChainProcessor> steps = chain.iterator();
            steps.next().process(steps, service, pipeline, new ServiceStatus());
        } finally {
            InvokeState.getCurrentState().getCallStack().pop();
        }
    }
}
