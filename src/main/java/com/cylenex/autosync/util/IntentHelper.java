/*
 * Writes the default shared preferences to a file as one Java-serialized HashMap, and reads that
 * map back to replace every preference. Both public methods find the file through
 * getSettingsBackupFile, log the outcome and tell the user with a long toast. Any exception is
 * caught and reported instead of being thrown to the caller.
 */
package com.cylenex.autosync.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.cylenex.autosync.app.BrandBase;
import com.cylenex.drivesync.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tt.AppLog;

/**
 * Backs up all settings to, and restores them from, the brand's settings backup file in its backup folder on the
 * device storage.
 */
public class IntentHelper {
    /**
     * Builds the path on each call from the brand's backup folder, taken relative to external
     * storage, and its file name, so backup and restore use the same file.
     */
    static File getSettingsBackupFile() {
        BrandBase brand = BrandBase.get();
        File folder = new File(Environment.getExternalStorageDirectory(), brand.getBackupFolder());
        return new File(folder, brand.getSettingsBackupFileName());
    }

    public static void backupSettings(Activity activity) {
        File file = getSettingsBackupFile();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // Creates the backup folder on first use. The result is ignored, so a folder that
            // can't be made shows up as the stream's exception instead.
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                // Copies getAll into a HashMap, which is Serializable, so the object written is
                // the map that restoreSettings casts back to Map<String, Object>.
                out.writeObject(new HashMap<String, Object>(prefs.getAll()));
            }
            AppLog.info("Settings saved to {}", file);
            Toast.makeText(activity, activity.getString(R.string.message_settings_backed_up, file.getPath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AppLog.error("Failed to save settings to {}", file, e);
            Toast.makeText(activity, activity.getString(R.string.message_settings_backup_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("unchecked")
    public static void restoreSettings(Activity activity) {
        File file = getSettingsBackupFile();
        try {
            Map<String, Object> values;
            // Reads the single object that backupSettings wrote. A missing file, an unknown class
            // or an object that is not a Map throws and goes to the catch below.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                values = (Map<String, Object>) in.readObject();
            }
            // clear() removes every current preference in the same edit, so after commit the keys
            // missing from the backup are gone and only the restored ones remain.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit().clear();
            // Each value goes through the put method for its runtime type, and any other type is
            // skipped. For example, an Integer 5 becomes putInt(key, 5).
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                } else if (value instanceof Set) {
                    // Preferences hold only string sets, so a Set from the backup is passed on as
                    // Set<String> without checking its elements.
                    editor.putStringSet(entry.getKey(), (Set<String>) value);
                }
            }
            // commit writes synchronously, so the edit is on disk before the success toast.
            editor.commit();
            AppLog.info("Settings restored from {}", file);
            Toast.makeText(activity, activity.getString(R.string.message_settings_restored, file.getPath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AppLog.error("Failed to restore settings from {}", file, e);
            // Uses the same backup-failed message as backupSettings, filled with the exception's
            // message.
            Toast.makeText(activity, activity.getString(R.string.message_settings_backup_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
