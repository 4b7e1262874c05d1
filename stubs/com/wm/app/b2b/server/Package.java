/* Stand-in for the host integration server's API (no registry serves it): a package of services. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A folder packages/NAME: its manifest.v3 (properties: version, enabled, startup.services and
 * shutdown.services, comma-separated) and its code in code/jars.
 */
public class Package {
    private final String name;
    private final File folder;
    private final Properties manifest = new Properties();

    Package(String name, File folder) {
        this.name = name;
        this.folder = folder;
        File file = new File(folder, "manifest.v3");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                manifest.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getProperty(String key) {
        return manifest.getProperty(key);
    }

    public boolean isEnabled() {
        String enabled = manifest.getProperty("enabled", "yes");
        return enabled.equals("yes") || enabled.equals("true");
    }

    /** The package's services: the public static void (IData) methods of the classes in code/jars. */
    public String[] getServices() {
        List<String> services = new ArrayList<>();
        File[] jars = new File(folder, "code/jars").listFiles((dir, file) -> file.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile jarFile = new JarFile(jar);
                    URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Package.class.getClassLoader())) {
                for (JarEntry entry : Collections.list(jarFile.entries())) {
                    String entryName = entry.getName();
                    if (entryName.endsWith(".class") && !entryName.contains("$")) {
                        String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
                        for (Method method : Class.forName(className, false, loader).getDeclaredMethods()) {
                            if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())
                                    && method.getReturnType() == void.class
                                    && List.of(method.getParameterTypes()).equals(List.of(IData.class))) {
                                services.add(className + ":" + method.getName());
                            }
                        }
                    }
                }
            } catch (IOException | ClassNotFoundException | LinkageError e) {
                System.err.println("Cannot read the services of " + jar + ": " + e);
            }
        }
        Collections.sort(services);
        return services.toArray(new String[0]);
    }

    /** Invokes in order the services that the manifest names under "startup" or "shutdown". */
    public void runServices(String kind) {
        for (String service : manifest.getProperty(kind + ".services", "").split(",")) {
            if (!service.isBlank()) {
                try {
                    Service.doInvoke(NSName.create(service.trim()), IDataFactory.create());
                } catch (Exception e) {
                    System.err.println(name + ": " + kind + " service " + service + " failed: " + e);
                }
            }
        }
    }
}
