/*
 * Login screen that connects the user's cloud drive account. onCreate fills the message texts,
 * subscribes to EventBus, picks the first stored account or a new one, and wires a
 * DriveAccountHandler with a callback. The connect button runs doConnectAccount. On login success
 * the account is either saved at once or has its info fetched on a background thread. The result
 * arrives as an AccountFetchedEvent on the main thread: success opens the main screen in a cleared
 * task, failure shows the connect button again. A two-minute timeout restores the button while
 * waiting, and activity results go to the handler first.
 */
package com.cylenex.drive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.sync.remote.RemoteAccountHandler;
import com.cylenex.drivesync.R;
import com.cylenex.syncapp.AppInfo;
import com.cylenex.syncapp.MainActivity;
import com.cylenex.util.BackgroundRunner;
import com.squareup.phrase.Phrase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.ActivityLoginBinding;
import tt.AppLog;
import tt.RemoteAccount;

public class DriveLoginActivity extends BaseActivity {
    /**
     * Created in onCreate with no looper argument, so it posts to the thread that ran onCreate.
     */
    private Handler handler;
    private RemoteAccountHandler accountHandler;
    private ActivityLoginBinding binding;

    private void scheduleTimeout() {
        // 120 * 1000 ms is two minutes; the timeout only restores the button and does not stop a
        // running fetch.
        handler.postDelayed(() -> onTimeout(), 120 * 1000);
    }

    private void onTimeout() {
        if (binding != null && binding.connectButton != null) {
            accountHandler.showConnectButton(binding.connectButton);
        }
    }

    public void doConnectAccount(View view) {
        // The button shows the connecting state before the connect flow starts.
        accountHandler.showConnecting(binding.connectButton);
        accountHandler.connect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFetched(DriveLoginActivity.AccountFetchedEvent event) {
        if (event.success) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            // finish() plus NEW_TASK | CLEAR_TASK leaves only the main screen in the task, so Back
            // does not return to this login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            accountHandler.showConnectButton(binding.connectButton);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The account handler gets the first chance at the result; only when it is absent or
        // declines does the superclass see it.
        if ((accountHandler == null) || !accountHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        setTitle(AppInfo.getInstance().getAppName());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
        binding = (ActivityLoginBinding) inflateContentView(R.layout.account_login_activity);

        Phrase builder = Phrase.from(this, R.string.message_connect_to_cloud);
        builder.put("app_name", getString(R.string.app_long_name));
        builder.put("cloud_name", getString(R.string.cloud_name));
        binding.messageText.setText(builder.format());

        builder = Phrase.from(this, R.string.html_message_eula);
        builder.put("eula_url", getString(R.string.eula_url));
        builder.put("privacy_policy_url", getString(R.string.privacy_policy_url));
        String eulaMsg = builder.format().toString();
        binding.eulaText.setText(Html.fromHtml(eulaMsg));
        binding.eulaText.setMovementMethod(LinkMovementMethod.getInstance());

        EventBus.getDefault().register(this);

        DriveAccount account = null;
        // With no stored accounts a new DriveAccount is used; otherwise the first stored account,
        // cast to DriveAccount.
        if (RemoteAccount.getAccountCount() == 0) {
            account = new DriveAccount();
        }

        if (account == null) {
            account = (DriveAccount) RemoteAccount.getAccounts().get(0);
        }

        final DriveAccount finalAccount = account;
        // Taken before login, so save receives both the name held before and the name after
        // authorization or fetch.
        final String accountName = account.getAccountName();
        binding.accountText.setText(account.getDisplayName());

        accountHandler = new DriveAccountHandler(this, account);
        accountHandler.showConnectButton(binding.connectButton);
        accountHandler.setCallback(new RemoteAccountHandler.RemoteAccountCallback() {
            @Override
            public void onLoginFailed() {
                accountHandler.showConnectButton(binding.connectButton);
            }

            @Override
            public void onLoginSuccess() {
                // An authorized account is saved and success is posted right away, with no
                // background fetch or timeout.
                if (finalAccount.isAuthorized()) {
                    RemoteAccount.save(accountName, finalAccount.getAccountName());
                    EventBus.getDefault().post(new AccountFetchedEvent(true));
                } else {
                    accountHandler.showConnecting(binding.connectButton);
                    scheduleTimeout();
                    // The fetch runs off the main thread, and its result reaches onAccountFetched
                    // on the main thread through the MAIN thread mode.
                    BackgroundRunner.execute(() -> {
                        boolean fetched = false;
                        try {
                            finalAccount.fetchInfo();
                            RemoteAccount.save(accountName, finalAccount.getAccountName());
                            fetched = true;
                        } catch (Exception e) {
                            AppLog.error("Error fetching account info", e);
                        }
                        // A failed fetch shows the connect button again instead of the main screen.
                        EventBus.getDefault().post(new AccountFetchedEvent(fetched));
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Carries only whether the account was saved, which onAccountFetched reads directly.
     */
    public static class AccountFetchedEvent {
        boolean success;

        AccountFetchedEvent(boolean success) {
            this.success = success;
        }
    }
}
