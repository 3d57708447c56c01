package tt;

import android.util.Log;

/**
 * The app's logger. Messages use {} placeholders, filled with the arguments in order. A Throwable
 * as the last argument is also logged as the cause, with its stack trace.
 */
public class AppLog {
    private static final String TAG = "DriveSync";

    public static void verbose(String fmt, Object... args) {
        log(Log.VERBOSE, fmt, args);
    }

    public static void trace(String fmt, Object... args) {
        log(Log.VERBOSE, fmt, args);
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static void debug(String fmt, Object... args) {
        log(Log.DEBUG, fmt, args);
    }

    public static void info(String fmt, Object... args) {
        log(Log.INFO, fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        log(Log.WARN, fmt, args);
    }

    public static void error(String fmt, Object... args) {
        log(Log.ERROR, fmt, args);
    }

    private static void log(int priority, String fmt, Object... args) {
        StringBuilder message = new StringBuilder();
        int start = 0;
        int argIndex = 0;
        int pos;
        // A placeholder without an argument left stays as "{}".
        while ((pos = fmt.indexOf("{}", start)) >= 0 && argIndex < args.length) {
            message.append(fmt, start, pos).append(args[argIndex++]);
            start = pos + 2;
        }
        message.append(fmt.substring(start));

        if (args.length > 0 && args[args.length - 1] instanceof Throwable)
            message.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
        Log.println(priority, TAG, message.toString());
    }
}
