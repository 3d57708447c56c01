package tt;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Messages use {} placeholders, filled with the arguments in order. A Throwable
 * as the last argument is also logged as the cause, with its stack trace.
 */
public class AppLog {
    private static final String TAG = "DriveSync";

    private static String logFile;
    private static int logLevel = Log.INFO;

    /**
     * Messages are also appended to this file (null: none).
     */
    public static synchronized void setLogFile(String path) {
        logFile = path;
        if (path != null)
            writeToFile("Log file opened");
    }

    /**
     * The lowest priority (android.util.Log's levels) written to the log file.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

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
        if (logFile != null && priority >= logLevel)
            writeToFile(message.toString());
    }

    private static synchronized void writeToFile(String message) {
        if (logFile == null)
            return;
        try (Writer out = new FileWriter(logFile, true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            out.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Cannot write the log file " + logFile, e);
        }
    }
}
