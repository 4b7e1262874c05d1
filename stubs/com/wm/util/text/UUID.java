/* Stand-in for the host integration server's API (no registry serves it): unique ids. */
package com.wm.util.text;

public final class UUID {
    public static String generate() {
        return java.util.UUID.randomUUID().toString();
    }
}
