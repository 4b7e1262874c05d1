/* Stand-in for the host integration server's API (no registry serves it): wraps what a service threw. */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/** Carries through the invoke chain an exception that a chain step cannot throw. */
public class InvokeException extends ServerException {
    public InvokeException(Throwable cause) {
        super(cause);
    }
}
