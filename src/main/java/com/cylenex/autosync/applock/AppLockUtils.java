package com.cylenex.autosync.applock;

import tt.AppGlobals;

/**
 * The app lock: with a PIN set, the pairs stay hidden until the PIN is entered once in this process.
 */
public class AppLockUtils {
    static final String PREF_APP_LOCK_PIN = "PREF_APP_LOCK_PIN";

    private static boolean unlocked;

    /**
     * True when no PIN is set, or it was entered.
     */
    public static boolean isUnlocked() {
        return unlocked || getPin() == null;
    }

    static boolean unlock(String pin) {
        if (pin.equals(getPin()))
            unlocked = true;
        return unlocked;
    }

    private static String getPin() {
        return AppGlobals.prefs().getString(PREF_APP_LOCK_PIN, null);
    }
}
