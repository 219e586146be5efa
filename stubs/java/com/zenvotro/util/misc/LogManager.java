package com.zenvotro.util.misc;

/**
 * Stand-in for the maker's logging utility: prints the tag, the message and the error, if any.
 */
public class LogManager {

    public static void log(String tag, String msg) {
        System.out.println("[" + tag + "] " + msg);
    }

    public static void err(String tag, String msg, Exception e) {
        System.out.println("[" + tag + "] ERROR " + msg + " : " + e);
    }
}
