package com.cylenex.sync.app;

import android.app.Activity;

/**
 * Prompts the main screen may show when it starts. This build has none to show.
 */
public class PromptManager {
    public static void maybeShowPrompt(Activity activity) {
    }

    public static boolean isPromptShowing(Activity activity) {
        return false;
    }
}
