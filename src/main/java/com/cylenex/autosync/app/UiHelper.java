package com.cylenex.autosync.app;

import android.app.Activity;

import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.ThemeType;

public class UiHelper {
    /**
     * Sets the theme chosen in the settings. Called before the activity's views exist; a screen that is already
     * shown is built again so the change is seen at once.
     */
    public static void applyTheme(Activity activity) {
        boolean lightTheme = AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME;
        activity.setTheme(lightTheme ? R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);
        if (activity.getWindow() != null && activity.getWindow().peekDecorView() != null) {
            activity.recreate();
        }
    }
}
