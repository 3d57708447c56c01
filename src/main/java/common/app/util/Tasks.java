package common.app.util;

/**
 * Work handed to a background thread.
 */
public class Tasks {
    public interface Task {
        void run() throws Exception;
    }
}
