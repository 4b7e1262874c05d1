/* Stand-in for the host integration server's API (no registry serves it): invokes services by name. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public final class Service {
    /** Invokes the service through the invoke chain and returns the pipeline; throws what it threw. */
    public static IData doInvoke(NSName name, IData pipeline) throws Exception {
        BaseService service = Namespace.getService(name);
        if (service == null) {
            throw new ServiceException("Unknown service: " + name);
        }
        try {
            InvokeManager.getDefault().invoke(service, pipeline);
        } catch (InvokeException e) {
            throw (Exception) e.getCause();
        }
        return pipeline;
    }
}
