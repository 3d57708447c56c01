/*
 * Robolectric tests of three info screens. They cover the change-log screen's text, its pro button
 * and its rate, close and pro-version buttons, then the translations screen and the first-time
 * intro, which returns RESULT_OK from its button. Purchases a test records through
 * SyncActivityConfig are reset in tearDown.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.cylenex.drivesync.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What's new, translations and the first-time intro. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @After
    public void tearDown() {
        // One test records a "pro" purchase; with no arguments, later tests run with no purchases
        // again.
        SyncActivityConfig.setTestPurchases();
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changeLogShowsHtmlAndProButtonUntilLicensed() {
        ActivityController<ChangeLogActivity> controller = Robolectric.buildActivity(ChangeLogActivity.class).setup();
        ChangeLogActivity activity = controller.get();
        // setup drives the screen all the way to RESUMED.
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(text(activity, R.id.textbox).contains("What's new"));
        assertTrue(text(activity, R.id.textbox).contains("support@vendor.example"));
        View proButton = activity.findViewById(R.id.proButton);
        assertEquals(View.VISIBLE, proButton.getVisibility());

        SyncActivityConfig.setTestPurchases("pro");
        // The screen picks up the new purchase when it resumes, so the controller pauses and
        // resumes it.
        controller.pause().resume();
        assertEquals(View.GONE, proButton.getVisibility());
    }

    @Test
    public void changeLogButtonsRateCloseAndOpenProVersion() {
        ChangeLogActivity rate = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        // Rating opens this package's store listing through the market: scheme and then finishes
        // the screen.
        rate.doRateApp(null);
        Intent intent = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + rate.getPackageName(), intent.getDataString());
        assertTrue(rate.isFinishing());

        ChangeLogActivity close = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        // Closing finishes the screen without starting anything.
        close.doCancel(null);
        assertTrue(close.isFinishing());
        assertEquals(null, shadowOf(close).getNextStartedActivity());

        ChangeLogActivity pro = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        pro.doProVersion(null);
        assertEquals(ProVersionActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void translationsAndFirstTimeIntroShowTheirTexts() {
        com.cylenex.autosync.settings.TranslationActivity translations =
                Robolectric.buildActivity(com.cylenex.autosync.settings.TranslationActivity.class).setup().get();
        assertTrue(text(translations, R.id.text).contains("translated by its users"));
        assertTrue(text(translations, R.id.text).contains("Translators"));

        FirstTimeActivity intro = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        assertTrue(text(intro, R.id.textbox).contains("Welcome to DriveSync"));
        // The intro's button sets RESULT_OK as its result.
        intro.doButton(null);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }
}
