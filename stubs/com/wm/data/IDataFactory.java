/* Stand-in for the host integration server's API (no registry serves it): makes pipelines. */
package com.wm.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IDataFactory {
    /** An empty pipeline. */
    public static IData create() {
        Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());
        return () -> values;
    }
}
