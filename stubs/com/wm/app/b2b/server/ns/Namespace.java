/* Stand-in for the host integration server's API (no registry serves it): the services the server has. */
package com.wm.app.b2b.server.ns;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A name "a.b:c" is the method public static void c(IData) of class a.b, or a built-in service.
 * The built-ins stand in for remote aliases: config/stand-in-remote.cnf under the server root names
 * them ("aliases", comma-separated) and, as "instance-key", the key that the central test server's
 * info service answers (that service exists only while the key is set). A remote invocation runs
 * on this same server.
 */
public final class Namespace {
    private static final String INFO = "iw.test.admin:info";

    private static final Map<String, BaseService> BUILT_IN = Map.of(
            "wm.server.remote:getServerAliases", builtIn("wm.server.remote:getServerAliases",
                    new NSSignature(new NSRecord(), new NSRecord("servers")),
                    pipeline -> new IDataMap(pipeline).put("servers", aliases())),
            "pub.remote:invoke", builtIn("pub.remote:invoke",
                    new NSSignature(new NSRecord("$alias", "$service", "$scope"), new NSRecord()),
                    Namespace::remoteInvoke),
            INFO, builtIn(INFO, new NSSignature(new NSRecord(), new NSRecord("product")), pipeline -> {
                IDataMap product = new IDataMap();
                product.put("instance-key", remoteSettings().getProperty("instance-key"));
                new IDataMap(pipeline).put("product", product.getIData());
            }));

    /** The service of that name, or null when the server has none. */
    public static BaseService getService(NSName name) {
        String fullName = name == null ? null : name.toString();
        if (fullName == null || (INFO.equals(fullName) && remoteSettings().getProperty("instance-key") == null)) {
            return null;
        }
        if (BUILT_IN.containsKey(fullName)) {
            return BUILT_IN.get(fullName);
        }
        int colon = fullName.indexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            Method method = Class.forName(fullName.substring(0, colon), false, Namespace.class.getClassLoader())
                    .getMethod(fullName.substring(colon + 1), IData.class);
            if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class) {
                return null;
            }
            return new BaseService(name, null, pipeline -> {
                try {
                    method.invoke(null, pipeline);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            });
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            return null;
        }
    }

    private static BaseService builtIn(String name, NSSignature signature, BaseService.Body body) {
        return new BaseService(NSName.create(name), signature, body);
    }

    private static Properties remoteSettings() {
        Properties settings = new Properties();
        File file = new File("config/stand-in-remote.cnf");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return settings;
    }

    /** "local" and the aliases that the settings name. */
    private static String[] aliases() {
        List<String> aliases = new ArrayList<>(List.of("local"));
        for (String alias : remoteSettings().getProperty("aliases", "").split(",")) {
            if (!alias.isBlank()) {
                aliases.add(alias.trim());
            }
        }
        return aliases.toArray(new String[0]);
    }

    /** Runs $service with the rest of the pipeline, as the server behind $alias would. */
    private static void remoteInvoke(IData pipeline) throws Exception {
        IDataMap map = new IDataMap(pipeline);
        String alias = map.getAsString("$alias");
        if (!List.of(aliases()).contains(alias)) {
            throw new ServiceException("com.wm.app.b2b.server.ServiceException", "Remote server alias not defined: " + alias);
        }
        NSName service = NSName.create(map.getAsString("$service"));
        if (getService(service) == null) {
            throw new ServiceException("com.wm.app.b2b.server.UnknownServiceException", "Unknown service: " + service);
        }
        IData call = IDataFactory.create();
        IDataUtil.merge(pipeline, call);
        call.values().keySet().removeAll(List.of("$alias", "$service", "$scope"));
        IDataUtil.merge(Service.doInvoke(service, call), pipeline);
    }
}
