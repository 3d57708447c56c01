/*
 * Shows a PIN field. The right PIN unlocks the app for this process through AppLockUtils and
 * closes the screen; a wrong one marks the field with an error.
 */
package com.cylenex.autosync.applock;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.drivesync.R;

/**
 * Asks for the app lock's PIN. Back leaves the screen only when it was started with "cancelable".
 */
public class AppLockActivity extends BaseActivity {
    private EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);
        pinEdit = findViewById(R.id.pinEdit);
    }

    public void doUnlock(View view) {
        // unlock also returns true when the lock is already open, whatever was typed.
        if (AppLockUtils.unlock(pinEdit.getText().toString())) {
            finish();
        } else {
            pinEdit.setError(getString(R.string.message_wrong_pin));
        }
    }

    @Override
    public void onBackPressed() {
        // Without the extra, Back is swallowed, so the only way to leave is to unlock.
        if (getIntent().getBooleanExtra("cancelable", false))
            super.onBackPressed();
    }
}
