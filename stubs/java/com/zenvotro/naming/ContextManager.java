package com.zenvotro.naming;

/**
 * Stand-in for the client's context manager: one initial context per process.
 */
public class ContextManager {
    private static Context initialContext = new Context();

    public static Context getInitialContext() {
        return initialContext;
    }
}
