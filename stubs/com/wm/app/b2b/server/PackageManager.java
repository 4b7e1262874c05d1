/* Stand-in for the host integration server's API (no registry serves it): the server's packages. */
package com.wm.app.b2b.server;

import java.io.File;

public final class PackageManager {
    /** The package in packages/NAME under the server root, or null when that folder is absent. */
    public static Package getPackage(String name) {
        File folder = new File("packages", name);
        return folder.isDirectory() ? new Package(name, folder) : null;
    }
}
