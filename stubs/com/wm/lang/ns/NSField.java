/* Stand-in for the host integration server's API (no registry serves it): a field of a signature. */
package com.wm.lang.ns;

public class NSField {
    private final String name;

    public NSField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
