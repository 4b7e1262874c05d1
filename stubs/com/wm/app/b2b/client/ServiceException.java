/* Stand-in for the host integration server's API (no registry serves it): a remote service's failure. */
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
    private final String errorType;

    public ServiceException(String errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    /** The class name of the error on the remote side. */
    public String getErrorType() {
        return errorType;
    }
}
