/* Stand-in for the host integration server's API (no registry serves it): a service's failure. */
package com.wm.app.b2b.server;

/** Unchecked here, as the package's code throws it from methods that declare nothing. */
public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
