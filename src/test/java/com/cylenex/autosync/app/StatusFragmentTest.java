package com.cylenex.autosync.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenex.autosync.util.Utils;
import com.cylenex.drivesync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tt.RemoteAccount;

/** The status tab and its cards. */
@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {
    private static final long GB = 1024L * 1024 * 1024;

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void accountCardShowsUsedAndFreeTheRightWayRound() {
        RemoteAccount.getDefaultAccount().setAccountInfo("me@vendor.example", 10 * GB, 3 * GB);
        AccountInfoView view = new AccountInfoView(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        view.refreshAccountInfo();
        assertEquals(Utils.formatSize(3 * GB) + " (30%)", text(view, R.id.accountUsed));
        assertEquals(Utils.formatSize(7 * GB) + " (70%)", text(view, R.id.accountFree));
        assertEquals("me@vendor.example", text(view, R.id.accountEmail));
    }
}
