/*
 * Checks that every permission named in the permissionsNames string array is granted and, if so,
 * posts a PermissionsGrantedEvent on the default EventBus. checkPermissions asks for the missing
 * permissions, or opens the app's system settings page once a denial is judged permanent. The
 * request result and onResume both re-check and post the same event, so a subscriber can receive
 * it more than once. The layout binding is given this fragment so its views can reach these
 * methods.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import tt.AppGlobals;
import com.cylenex.drivesync.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tt.PermissionsFragmentBinding;

public class RequestPermissionsFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult, so results of other requests are ignored.
     */
    private static int permissionRequestCode = 101;

    /**
     * Set when a denied permission no longer shows a rationale; nothing here clears it, so later
     * checkPermissions calls go to app settings instead of the system prompt.
     */
    private boolean permanentlyDenied;

    public RequestPermissionsFragment() {
    }

    public static boolean allPermissionsGranted() {
        return getMissingPermissions().length == 0;
    }

    /**
     * Uses the application context, so the static allPermissionsGranted works before the fragment
     * is attached; three configured names with one denied yield a one-element array.
     */
    private static String[] getMissingPermissions() {
        Context appContext = AppGlobals.getContext();
        String[] permissionNames = appContext.getResources().getStringArray(R.array.permissionsNames);
        List<String> missingNames = new ArrayList<>();
        for (String name : permissionNames) {
            if (ContextCompat.checkSelfPermission(appContext, name) != PackageManager.PERMISSION_GRANTED) {
                missingNames.add(name);
            }
        }

        return missingNames.toArray(new String[0]);
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    public void checkPermissions() {
        String[] missing = getMissingPermissions();
        if (missing.length == 0) {
            EventBus.getDefault().post(new PermissionsGrantedEvent());
        } else {
            if (permanentlyDenied)
                openAppSettings();
            else
                requestPermissions(missing, permissionRequestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PermissionsFragmentBinding binding = PermissionsFragmentBinding.inflate(inflater, container, false);
        binding.setFragment(this);

        binding.userGuideText.setText(Html.fromHtml(
                String.format("<a href=\"%s\">%s</a>", HelpLinks.getUserGuideUrl(), getString(R.string.label_user_guide))
        ));
        binding.userGuideText.setMovementMethod(LinkMovementMethod.getInstance());
        return binding.getRoot();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (allPermissionsGranted()) {
                EventBus.getDefault().post(new PermissionsGrantedEvent());
                return;
            } else {
                // grantResults is read at the same index as permissions, relying on the framework
                // to deliver both arrays in step.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                        // A denied permission with no rationale to show is treated as "don't ask
                        // again".
                        if (!showRationale) {
                            permanentlyDenied = true;
                        }
                    }
                }
            }

            if (permanentlyDenied)
                openAppSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers the return from the settings page: if everything was granted there, the event
        // fires here.
        if (allPermissionsGranted()) {
            EventBus.getDefault().post(new PermissionsGrantedEvent());
        }
    }

    public static class PermissionsGrantedEvent { }
}
