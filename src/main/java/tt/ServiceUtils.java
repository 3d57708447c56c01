package tt;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class ServiceUtils {
    /**
     * Starts a service that goes to the foreground at once; returns false when the system refuses
     * the start (e.g. a background start).
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (Exception e) {
            AppLog.warn("Cannot start service {}", intent.getComponent(), e);
            return false;
        }
    }
}
