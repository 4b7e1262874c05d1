/* Stand-in for the host integration server's API (no registry serves it): the server's checked exception. */
package com.wm.util;

public class ServerException extends Exception {
    public ServerException(Throwable cause) {
        super(cause);
    }
}
