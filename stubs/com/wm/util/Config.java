/* Stand-in for the host integration server's API (no registry serves it): the server's properties. */
package com.wm.util;

/** Server properties, kept as the server process's system properties. */
public final class Config {
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
