/* Stand-in for the host integration server's API (no registry serves it): an invocation's status. */
package com.wm.app.b2b.server.invoke;

public class ServiceStatus {
}
