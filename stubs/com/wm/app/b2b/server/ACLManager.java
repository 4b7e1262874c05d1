/* Stand-in for the host integration server's API (no registry serves it): access groups of namespaces. */
package com.wm.app.b2b.server;

/** The stand-in serves one local user and checks no access, so the groups set have no effect. */
public final class ACLManager {
    public static void setReadAclGroup(String namespace, String group) {
    }

    public static void setWriteAclGroup(String namespace, String group) {
    }
}
