/* Stand-in for the host integration server's API (no registry serves it): a service's failure. */
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
