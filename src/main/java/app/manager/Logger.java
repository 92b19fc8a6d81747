/*
 * Sends each message to android.util.Log under one fixed tag and, through keep, also adds it to
 * the public lines list, which add and clear guard with the list's own lock. log is an alias for
 * debug. trace walks the current thread's stack past Logger's own frames and logs the first caller
 * frame as class.method:line.
 */
package app.manager;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs through android.util.Log and keeps the logged lines until they are cleared.
 */
public class Logger {
    private static final String TAG = "BleTurn";
    public static final List<String> lines = new ArrayList<>();

    public static void debug(String msg) {
        Log.d(TAG, keep(msg));
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, keep(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, keep(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, keep(msg));
    }

    /**
     * Logs the class and method that called trace().
     */
    public static void trace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The first loop skips frames above Logger, such as getStackTrace itself. The second skips
        // Logger's own frames, trace included, so i ends on the caller.
        int i = 0;
        while (!stack[i].getClassName().equals(Logger.class.getName())) {
            i++;
        }
        while (stack[i].getClassName().equals(Logger.class.getName())) {
            i++;
        }
        StackTraceElement caller = stack[i];
        debug(caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    private static String keep(String msg) {
        synchronized (lines) {
            lines.add(msg);
        }
        return msg;
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    public static void printTest() {
        debug("Logger test line");
    }
}
