/* Stand-in for the host integration server's API (no registry serves it): a service the server runs. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

public class BaseService extends NSService {
    /** What a service does with its pipeline. */
    public interface Body {
        void run(IData pipeline) throws Exception;
    }

    private final NSSignature signature;
    private final Body body;

    public BaseService(NSName name, NSSignature signature, Body body) {
        super(name);
        this.signature = signature;
        this.body = body;
    }

    /** The input and output fields, or null for a service that has none declared. */
    public NSSignature getSignature() {
        return signature;
    }

    /** Runs the service itself, outside the invoke chain. */
    public void run(IData pipeline) throws Exception {
        body.run(pipeline);
    }
}
