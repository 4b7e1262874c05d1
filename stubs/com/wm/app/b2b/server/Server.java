/*
 * Stand-in for the host integration server (no registry serves its API), and the start: it loads
 * the IwTestAgent package from packages/ under the working folder, the server root, then invokes
 * the service calls typed on standard input, one a line, and prints each pipeline that comes back.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {
    /** key=value, key="a value with spaces" or key=[a,list,of,strings]. */
    private static final Pattern FIELD = Pattern.compile("([^\\s=]+)=(?:\"([^\"]*)\"|\\[([^\\]]*)\\]|(\\S*))");

    public static String getProcessId() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /** Does what the server does at start: sets its primary listener unless given, loads the package. */
    public static Package start() {
        if (System.getProperty("watt.net.primaryListener") == null) {
            System.setProperty("watt.net.primaryListener", "HTTPListener@5555");
        }
        Package agent = PackageManager.getPackage("IwTestAgent");
        agent.runServices("startup");
        return agent;
    }

    public static void main(String[] args) throws IOException {
        Package agent = start();
        System.out.println("IwTestAgent " + agent.getProperty("version") + " loaded. Type a service call a line:"
                + " <service> key=value key=\"a b\" key=[a,b]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            IData pipeline = IDataFactory.create();
            Matcher field = FIELD.matcher(call.length > 1 ? call[1] : "");
            while (field.find()) {
                pipeline.values().put(field.group(1), field.group(3) == null
                        ? (field.group(2) != null ? field.group(2) : field.group(4))
                        : field.group(3).isBlank() ? new String[0] : field.group(3).trim().split("\\s*,\\s*"));
            }
            System.out.println("> " + call[0]);
            try {
                print(Service.doInvoke(NSName.create(call[0]), pipeline), "  ");
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
        }
        agent.runServices("shutdown");
    }

    private static void print(IData pipeline, String indent) {
        for (Map.Entry<String, Object> entry : new ArrayList<>(pipeline.values().entrySet())) {
            Object value = entry.getValue();
            if (value instanceof IData) {
                System.out.println(indent + entry.getKey() + ":");
                print((IData) value, indent + "  ");
            } else if (value instanceof IData[] && ((IData[]) value).length > 0) {
                IData[] records = (IData[]) value;
                for (int idx = 0; idx < records.length; idx++) {
                    System.out.println(indent + entry.getKey() + "[" + idx + "]:");
                    print(records[idx], indent + "  ");
                }
            } else {
                System.out.println(indent + entry.getKey() + " = "
                        + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            }
        }
    }
}
