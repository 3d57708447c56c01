package tt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylenex.syncapp.App;

/**
 * The application context, for code that is given none. App sets it first thing in onCreate.
 */
public class AppGlobals {
    private static Context context;

    public static void setContext(Context context) {
        AppGlobals.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static App getApp() {
        return (App) context;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
