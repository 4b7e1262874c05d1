/* Stand-in for the host integration server's API (no registry serves it): a step of the invoke chain. */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

public interface InvokeChainProcessor {
    /** Handles one invocation; a step passes it on with chain.next().process(chain, ...). */
    void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException;
}
