/* Stand-in for the host integration server's API (no registry serves it): a service's name. */
package com.wm.lang.ns;

/** A name such as "a.b:c": the folder "a.b" and the service "c". */
public final class NSName {
    private final String name;

    private NSName(String name) {
        this.name = name;
    }

    public static NSName create(String name) {
        return new NSName(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
