/* Stand-in for the host integration server's API (no registry serves it): the server's journal log. */
package com.wm.util;

public final class JournalLogger {
    /** Writes the message to the server's error output. */
    public static void log(int level, int facility, int code, String message) {
        System.err.println("[journal " + level + "/" + facility + "/" + code + "] " + message);
    }
}
