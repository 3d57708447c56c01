package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.cylenex.autosync.app.HelpLinks;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.app.RequestPermissionsFragment;
import com.cylenex.drivesync.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What's new, translations, the first-time intro, the pro version screen and the permission request. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @After
    public void tearDown() {
        SyncActivityConfig.setTestPurchases();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changeLogShowsHtmlAndProButtonUntilLicensed() {
        ActivityController<ChangeLogActivity> controller = Robolectric.buildActivity(ChangeLogActivity.class).setup();
        ChangeLogActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(text(activity, R.id.textbox).contains("What's new"));
        assertTrue(text(activity, R.id.textbox).contains("support@vendor.example"));
        View proButton = activity.findViewById(R.id.proButton);
        assertEquals(View.VISIBLE, proButton.getVisibility());

        SyncActivityConfig.setTestPurchases("pro");
        controller.pause().resume();
        assertEquals(View.GONE, proButton.getVisibility());
    }

    @Test
    public void changeLogButtonsRateCloseAndOpenProVersion() {
        ChangeLogActivity rate = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        rate.doRateApp(null);
        Intent intent = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + rate.getPackageName(), intent.getDataString());
        assertTrue(rate.isFinishing());

        ChangeLogActivity close = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        close.doCancel(null);
        assertTrue(close.isFinishing());
        assertEquals(null, shadowOf(close).getNextStartedActivity());

        ChangeLogActivity pro = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        pro.doProVersion(null);
        assertEquals(ProVersionActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proVersionOffersPurchaseThatStaysUnpaid() {
        FirstTimeActivity host = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        HelpLinks.openProVersion(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ProVersionActivity activity = Robolectric.buildActivity(ProVersionActivity.class, intent).setup().get();
        assertTrue(text(activity, R.id.textbox).contains("Why upgrade"));

        activity.doBuyProKey(null);
        assertFalse(LicenseManager.getInstance().isLicensed());
        activity.doCancel(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void translationsAndFirstTimeIntroShowTheirTexts() {
        com.cylenex.autosync.settings.TranslationActivity translations =
                Robolectric.buildActivity(com.cylenex.autosync.settings.TranslationActivity.class).setup().get();
        assertTrue(text(translations, R.id.text).contains("translated by its users"));
        assertTrue(text(translations, R.id.text).contains("Translators"));

        FirstTimeActivity intro = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        assertTrue(text(intro, R.id.textbox).contains("Welcome to DriveSync"));
        intro.doButton(null);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void olderCopiesOfTheScreensOpenToo() {
        TestBrand.install();
        Class<?>[] screens = {com.cylenex.autosync.app.ChangeLogActivity.class, com.cylenex.autosync.app.TranslationActivity.class,
                com.cylenex.autosync.app.ExcludePatternsActivity.class, com.cylenex.autosync.app.SdCardAccessActivity.class,
                com.cylenex.autosync.settings.ChangeLogActivity.class};
        for (Class<?> screen : screens) {
            android.app.Activity activity = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup().get();
            assertEquals(Lifecycle.State.RESUMED, ((androidx.appcompat.app.AppCompatActivity) activity).getLifecycle().getCurrentState());
        }
    }

    public static class GrantedListener {
        int count;

        @Subscribe
        public void onGranted(RequestPermissionsFragment.PermissionsGrantedEvent event) {
            count++;
        }
    }

    @Test
    public void permissionRequestAsksThenOpensAppSettingsWhenRefusedForGood() {
        TestBrand.install();
        FirstTimeActivity host = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        RequestPermissionsFragment fragment = new RequestPermissionsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowActivity shadow = shadowOf(host);

        fragment.getView().findViewById(R.id.grantPermissionsButton).performClick();
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);

        // refused with "don't ask again": no rationale is offered any more
        fragment.onRequestPermissionsResult(101, asked, new int[] {-1, -1});
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());

        GrantedListener listener = new GrantedListener();
        EventBus.getDefault().register(listener);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            fragment.checkPermissions();
            assertEquals(1, listener.count);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }
}
