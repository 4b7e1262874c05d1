/* Stand-in for the host integration server's API (no registry serves it): a map view of a pipeline. */
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class IDataMap {
    private final IData data;

    public IDataMap() {
        this(IDataFactory.create());
    }

    public IDataMap(IData data) {
        this.data = data;
    }

    public IData getIData() {
        return data;
    }

    public Object get(String key) {
        return data.values().get(key);
    }

    public void put(String key, Object value) {
        data.values().put(key, value);
    }

    public boolean containsKey(String key) {
        return data.values().containsKey(key);
    }

    /** The value when it is a string, else null. */
    public String getAsString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public String getAsNonEmptyString(String key) {
        return getAsNonEmptyString(key, null);
    }

    /** The value when it is a non-empty string, else the default. */
    public String getAsNonEmptyString(String key, String defaultValue) {
        String value = getAsString(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** A string list; a single string is a list of one. */
    public String[] getAsStringArray(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return new String[] { (String) value };
        }
        return value instanceof String[] ? (String[]) value : null;
    }

    public IData getAsIData(String key) {
        Object value = get(key);
        return value instanceof IData ? (IData) value : null;
    }
}
