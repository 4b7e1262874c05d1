/* Stand-in for the host integration server's API (no registry serves it): pipeline helpers. */
package com.wm.data;

public final class IDataUtil {
    /** Copies every value of from into to, replacing values of the same name. */
    public static void merge(IData from, IData to) {
        to.values().putAll(from.values());
    }
}
