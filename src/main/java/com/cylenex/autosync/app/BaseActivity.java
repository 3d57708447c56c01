package com.cylenex.autosync.app;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenex.syncapp.SyncActivityConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import toothpick.Toothpick;
import tt.AppLog;
import tt.Injector;

/**
 * Base of the app's screens: the theme from the settings, the Toothpick scope of the activity (binds the Activity)
 * and the billing helper.
 */
public class BaseActivity extends AppCompatActivity {
    protected SyncActivityConfig billing;

    /**
     * Reads a raw resource as UTF-8 text ("" when it cannot be read).
     */
    public static String readRawText(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.error("Failed to read raw resource {}", resId, e);
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        Toothpick.inject(this, Injector.activityScope(this));
        billing = new SyncActivityConfig();
    }

    /**
     * Called from a screen's onStart and onStop; a screen that listens for changes while it is shown
     * overrides them.
     */
    protected void registerListeners() {
    }

    protected void unregisterListeners() {
    }

    /**
     * The billing helper of this screen, for its fragments (the upgrade tab).
     */
    public Object getBillingHelper() {
        return billing;
    }

    @Override
    protected void onDestroy() {
        Toothpick.closeScope(this);
        super.onDestroy();
    }
}
