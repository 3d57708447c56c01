package com.cylenex.autosync.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenex.drivesync.R;
import com.cylenex.syncapp.MainActivityPresenter;
import com.cylenex.syncapp.SyncActivityConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import toothpick.Toothpick;
import tt.ActivityLoginBinding;
import tt.AppLog;
import tt.Injector;
import tt.SyncPairEditBinding;

/**
 * Base of the app's screens: the theme from the settings, the Toothpick scope of the activity (binds the Activity)
 * and the billing helper.
 */
public class BaseActivity extends AppCompatActivity {
    protected SyncActivityConfig billing;

    public BaseActivity() {
    }

    public BaseActivity(MainActivityPresenter presenter) {
    }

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
     * Shows the layout and returns its binding (the hand-written tt.*Binding of that layout).
     */
    protected Object inflateContentView(int layoutId) {
        View root = getLayoutInflater().inflate(layoutId, null);
        setContentView(root);
        return layoutId == R.layout.account_login_activity ? new ActivityLoginBinding(root) : new SyncPairEditBinding(root);
    }

    /**
     * Leaving the screen; a screen with unsaved changes asks first and returns true. Here there is nothing to ask.
     */
    protected boolean confirmDiscardChanges() {
        finish();
        return false;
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
