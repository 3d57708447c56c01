package com.cylenex.autosync.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.cylenex.drivesync.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's language: "" follows the system, otherwise a code such as "de" or "pt-BR" (pref PREF_LANGUAGE).
 */
public class LanguageHelper {
    private static final String PREF_LANGUAGE = "PREF_LANGUAGE";

    /** The languages the app is translated into. */
    public static List<String> getLanguages(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.app_languages));
    }

    /**
     * "System default" is offered when the app has the system's language, and always while it is the chosen value.
     */
    public static boolean shouldAddSystemDefault(Context context, Locale systemLocale) {
        return getLanguages(context).contains(systemLocale.getLanguage()) || getLanguage(context).isEmpty();
    }

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, "");
    }

    /**
     * Stores the language and applies it to the given context and to the application.
     */
    public static void setLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LANGUAGE, language).apply();
        Locale locale;
        if (language == null || language.isEmpty()) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            String[] parts = language.split("[-_]", -1);
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        }
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
