/* Stand-in for the host integration server's API (no registry serves it): a service in the namespace. */
package com.wm.lang.ns;

public abstract class NSService {
    private final NSName name;

    protected NSService(NSName name) {
        this.name = name;
    }

    public NSName getNSName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
