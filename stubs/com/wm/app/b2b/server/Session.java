/* Stand-in for the host integration server's API (no registry serves it): a client's session. */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Session {
    /** The user a session belongs to. */
    public static class User {
        private final String name;

        User(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final User user;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Session(String userName) {
        user = new User(userName);
    }

    public String getSessionID() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** Stores the value; null removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void putClean(String key, Object value) {
        put(key, value);
    }

    public String[] getStringArray(String key) {
        Object value = get(key);
        return value instanceof String[] ? (String[]) value : null;
    }
}
