/* Stand-in for the host integration server's API (no registry serves it): the state of the invoking thread. */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Stack;

/** Each thread has its own call stack and session (user Administrator). */
public final class InvokeState {
    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

    private final Stack<NSService> callStack = new Stack<>();
    private final Session session = new Session("Administrator");

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    public static Session getCurrentSession() {
        return getCurrentState().session;
    }

    /** The services executing on this thread, the innermost on top. */
    public Stack<NSService> getCallStack() {
        return callStack;
    }
}
