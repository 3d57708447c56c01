/*
 * Edits a single sync pair: a local folder, a remote folder on an account, a sync method and
 * optional per-pair options. onCreate takes the pair from saved state or from the launching intent
 * and stores it in the view model with a JSON snapshot. It then wires the widgets and fills them
 * from the pair. Three chooser activities (local folder, remote folder, wifi allowlist) send their
 * choices back through onActivityResult, which writes them straight into the pair.
 * saveFormToSyncPair copies the widget state back into the same pair object. That copy runs before
 * the pair is saved and returned, before instance state is written, and before the unsaved-changes
 * check compares it with the snapshot.
 */
package com.cylenex.autosync.syncpairs;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cylenex.autosync.R;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.HelpLinks;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.app.RemoteDirChooser;
import com.cylenex.autosync.app.WifiSelectorActivity;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.util.PathUtils;
import com.cylenex.syncapp.SettingsSupportActivity;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.concurrent.TimeUnit;

import tt.AccountManager;
import tt.AppLog;
import tt.FileUtils;
import tt.FolderUtils;
import tt.LinkUtils;
import tt.LocalFile;
import tt.RemoteAccount;
import tt.SyncPairEditBinding;
import tt.ThemeUtils;

/**
 * Extends BaseActivity, which supplies inflateContentView and the confirmDiscardChanges hook that
 * this class overrides to check for unsaved edits.
 */
public class SyncPairEditActivity extends BaseActivity {

    /**
     * Assigned in onCreate before any listener is registered; every handler below reads and writes
     * widgets through it.
     */
    private SyncPairEditBinding binding;
    /**
     * Taken from ViewModelProvider, so the same instance comes back when the activity is
     * recreated. It owns the pair being edited and the flags shared between handlers.
     */
    private SyncPairViewModel viewModel;

    /**
     * Shows the names from size_limit_names. getSizeLimitBytes later reads size_limit_values at
     * the same index, so both arrays must list their entries in the same order and with the same
     * length. The last entry is selected first; selectSizeLimitSpinner also falls back to it.
     */
    private void populateSpinner(Spinner spinner) {
        var adapter = ArrayAdapter.createFromResource(this, R.array.size_limit_names, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount() - 1);
    }

    /**
     * Runs in onCreate before loadSyncPairToForm, because that method selects positions in these
     * spinners and toggles boxes whose listeners are registered here.
     */
    private void setupListeners() {
        populateSpinner(binding.uploadSizeLimitWifi);
        populateSpinner(binding.downloadSizeLimitWifi);
        populateSpinner(binding.uploadSizeLimit3g);
        populateSpinner(binding.downloadSizeLimit3g);
        setupMinBatterySpinner();

        // Network type spinner: saveFormToSyncPair stores any position above 0 as 1.
        // loadSyncPairToForm maps a stored 1 back to position 1 and anything else to 0.
        var autoSyncNetworkSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.autosync_network_types, R.layout.spinner_item);
        autoSyncNetworkSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.autosyncNetworkType.setAdapter(autoSyncNetworkSpinnerAdapter);

        LinkUtils.setLink(binding.defaultSyncOptionsLink, getString(R.string.label_default_sync_options), this::openSettings);
        // Checked means the pair follows the app-wide defaults; unchecking it reveals and reloads
        // the per-pair options.
        binding.useDefaultSyncOptions.setOnCheckedChangeListener(this::onOverrideSyncOptionsChanged);
        binding.sizeLimits3gSameAsWifi.setOnCheckedChangeListener(this::onSizeLimitModeChanged);

        binding.autosyncNetworkType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The roaming option only applies to network position 1. Any other selection
                // clears it.
                binding.autosync3gRoaming.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                // Unchecking here keeps a hidden roaming flag from being saved by
                // saveFormToSyncPair for a network type where the box is not shown.
                if (position != 1) binding.autosync3gRoaming.setChecked(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The checked-change listener only toggles the allowlist text. The click listener below
        // opens the selector, and only when the click left the box checked.
        binding.autosyncWifiAllowlistEnabled.setOnCheckedChangeListener(this::onRemoteAllowlistToggled);
        binding.autosyncWifiAllowlistEnabled.setOnClickListener(this::onWifiAllowlistClick);
        binding.autosyncChargingOnly.setOnCheckedChangeListener(this::onChargingOnlyToggled);
        binding.autosyncEnabled.setOnCheckedChangeListener(this::onAutosyncToggled);
    }

    /**
     * Starts on the middle entry, for example index 2 of 5. selectMinBatterySpinner replaces this
     * with the stored level during loadSyncPairToForm.
     */
    private void setupMinBatterySpinner() {
        var adapter = ArrayAdapter.createFromResource(this, R.array.min_battery_names, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.autosyncMinBattery.setAdapter(adapter);
        binding.autosyncMinBattery.setSelection(adapter.getCount() / 2);
    }

    /**
     * saveFormToSyncPair reads the expanded state back from namePatternsHelp's visibility. All
     * views must therefore change together here, or the saved flag will disagree with what is
     * shown.
     */
    private void setAdvancedVisibility(boolean visible) {
        if (visible) {
            binding.namePatternsToggle.setText(R.string.label_hide_name_patterns);
            binding.namePatternsHelp.setVisibility(View.VISIBLE);
            binding.includeNamePatternsLayout.setVisibility(View.VISIBLE);
            binding.excludeNamePatternsLayout.setVisibility(View.VISIBLE);
        }
        else {
            binding.namePatternsToggle.setText(R.string.label_show_name_patterns);
            binding.namePatternsHelp.setVisibility(View.GONE);
            binding.includeNamePatternsLayout.setVisibility(View.GONE);
            binding.excludeNamePatternsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes into viewModel.syncPair in place and touches nothing else except advancedVisible. It
     * runs on save, in onSaveInstanceState and in confirmDiscardChanges, so it must stay free of
     * other side effects.
     */
    private void saveFormToSyncPair() {
        String name = binding.syncPairName.getText().toString().trim();
        // A blank or all-space name is stored as null rather than as an empty string.
        viewModel.syncPair.setName(name.isEmpty() ? null : name);

        // The spinner holds a different list when the local folder is invalid, so the position is
        // decoded with the same flag setupSyncMethodSpinner used to build it.
        var syncMethod = SyncMethod.positionToMethod(binding.syncMethod.getSelectedItemPosition(), viewModel.localFolderInvalid);
        viewModel.syncPair.setSyncMethod(syncMethod);
        if ((syncMethod == SyncMethod.UPLOAD_THEN_DELETE || syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE)
                && binding.waitBeforeDelete.isChecked()) {
            if (binding.waitBeforeDeleteDays.getVisibility() == View.VISIBLE) {
                // Positions start at one day. For example, position 2 gives 3 days, which is
                // 259,200,000 ms.
                int days = binding.waitBeforeDeleteDays.getSelectedItemPosition() + 1;
                viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
            }
            else if (binding.waitBeforeDeleteCustomDays.getVisibility() == View.VISIBLE) {
                try {
                    // An empty or non-numeric custom field throws NumberFormatException and falls
                    // to the catch below.
                    int days = Integer.parseInt(binding.waitBeforeDeleteCustomDays.getText().toString());
                    viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
                } catch (NumberFormatException e) {
                    AppLog.error("Invalid value for waitBeforeDelete: {}", binding.waitBeforeDeleteCustomDays.getText().toString(), e);
                    // Falls back to 8 days, the value the custom field is given when the custom
                    // entry is picked.
                    viewModel.syncPair.setWaitBeforeDelete(TimeUnit.DAYS.toMillis(8));
                }
            }
        }
        else {
            // A delay of 0 is what updateSyncMethodViews reads as the box being unchecked.
            viewModel.syncPair.setWaitBeforeDelete(0);
        }

        viewModel.syncPair.setExcludeHiddenFiles(binding.excludeHiddenFiles.isChecked());
        viewModel.syncPair.setExcludeSubdirs(binding.excludeSubdirs.isChecked());
        viewModel.syncPair.setDeleteEmptySubdirs(binding.deleteEmptySubdirs.isChecked());

        // With patterns switched off, both are stored as null. With them on but left blank, empty
        // strings are stored. onCreate treats either as "not shown".
        if (binding.namePatternsEnabled.isChecked()) {
            String includePattern = binding.includeNamePatterns.getText().toString().trim();
            viewModel.syncPair.setIncludeNamePatterns(includePattern);

            String excludePattern = binding.excludeNamePatterns.getText().toString().trim();
            viewModel.syncPair.setExcludeNamePatterns(excludePattern);
        }
        else {
            viewModel.syncPair.setIncludeNamePatterns(null);
            viewModel.syncPair.setExcludeNamePatterns(null);
        }
        // Stored so setAdvancedVisibility in onCreate can restore the expanded state after the
        // activity is recreated.
        viewModel.advancedVisible = binding.namePatternsHelp.getVisibility() == View.VISIBLE;

        // The size limits and autosync settings below are written only when overriding. Otherwise
        // the values already in the pair are left untouched.
        viewModel.syncPair.setOverrideSyncOptions(!binding.useDefaultSyncOptions.isChecked());
        if (viewModel.syncPair.getOverrideSyncOptions()) {
            viewModel.syncPair.setUploadFileSizeLimitWifi(getSizeLimitBytes(binding.uploadSizeLimitWifi));
            viewModel.syncPair.setDownloadFileSizeLimitWifi(getSizeLimitBytes(binding.downloadSizeLimitWifi));

            boolean sameAsWifi = binding.sizeLimits3gSameAsWifi.isChecked();
            viewModel.syncPair.set3gSizeLimitsSameAsWifi(sameAsWifi);
            // When the 3g limits match wifi, the pair's own 3g values are not overwritten and keep
            // whatever they held before.
            if (!sameAsWifi) {
                viewModel.syncPair.setUploadFileSizeLimit3g(getSizeLimitBytes(binding.uploadSizeLimit3g));
                viewModel.syncPair.setDownloadFileSizeLimit3g(getSizeLimitBytes(binding.downloadSizeLimit3g));
            }

            viewModel.syncPair.setAutosyncEnabled(binding.autosyncEnabled.isChecked());
            viewModel.syncPair.setAutosyncNetworkType(binding.autosyncNetworkType.getSelectedItemPosition() > 0 ? 1 : 0);
            // The allowlist itself is already in the pair, put there by onActivityResult. It is
            // only cleared here when its box is unchecked.
            if (!binding.autosyncWifiAllowlistEnabled.isChecked()) viewModel.syncPair.setAutosyncWifiAllowlist(null);
            viewModel.syncPair.setAutosync3gRoaming(binding.autosync3gRoaming.isChecked());
            viewModel.syncPair.setAutosyncChargingOnly(binding.autosyncChargingOnly.isChecked());
            viewModel.syncPair.setAutosyncMinBat(getMinBatteryLevel());
        }

        // The enabled state is saved whether or not the sync options are overridden.
        viewModel.syncPair.setEnabled(binding.syncPairEnabled.isChecked());
    }

    /**
     * Pushes the pair's option values into the widgets. It runs from onCreate, after the wifi
     * selector returns, and whenever the defaults box is unchecked. Each setChecked that changes a
     * box fires the listeners from setupListeners, which adjust visibility.
     */
    private void loadSyncPairToForm() {
        selectSizeLimitSpinner(binding.uploadSizeLimitWifi, viewModel.syncPair.getUploadFileSizeLimitWifi());
        selectSizeLimitSpinner(binding.downloadSizeLimitWifi, viewModel.syncPair.getDownloadFileSizeLimitWifi());
        selectSizeLimitSpinner(binding.uploadSizeLimit3g, viewModel.syncPair.getUploadFileSizeLimit3g());
        selectSizeLimitSpinner(binding.downloadSizeLimit3g, viewModel.syncPair.getDownloadFileSizeLimit3g());

        // When this box changes, onSizeLimitModeChanged fires and redraws the upload and download
        // limit rows for the current sync method.
        binding.sizeLimits3gSameAsWifi.setChecked(viewModel.syncPair.get3gSizeLimitsSameAsWifi());

        binding.autosyncNetworkType.setSelection(viewModel.syncPair.getAutosyncNetworkType() == 1 ? 1 : 0);
        String[] wifis = viewModel.syncPair.getAutosyncWifiAllowlist();
        if (wifis.length > 0) {
            binding.autosyncWifiAllowlistEnabled.setChecked(true);
            binding.autosyncWifiAllowlist.setVisibility(View.VISIBLE);
            String s = TextUtils.join(", ", wifis);
            // The text becomes a "(change)" link followed by the network names joined with ", ".
            // escapeHtml keeps a name containing characters such as < or & from being parsed as
            // markup.
            String txt = "<b><a href=\"#\">(" + getString(R.string.label_change) + ")</a></b> " + Html.escapeHtml(s);
            // Tapping the link reopens the wifi selector with the current list preselected.
            LinkUtils.setLink(binding.autosyncWifiAllowlist, txt, this::openWifiSelector);
        }
        else {
            binding.autosyncWifiAllowlistEnabled.setChecked(false);
            binding.autosyncWifiAllowlist.setVisibility(View.GONE);
        }
        binding.autosync3gRoaming.setChecked(viewModel.syncPair.getAutosync3gRoaming());
        binding.autosyncChargingOnly.setChecked(viewModel.syncPair.getAutosyncChargingOnly());
        selectMinBatterySpinner(viewModel.syncPair.getAutosyncMinBat());
        // Set last, so that if its listener fires, it sees the final charging-only box and network
        // selection when working out roaming and battery visibility.
        binding.autosyncEnabled.setChecked(viewModel.syncPair.getAutosyncEnabled());
    }

    /**
     * Recomputes every autosync row from the current widget states at once. The single listeners
     * fire only when a value actually changes, so a box that already held the right value would
     * leave stale visibility.
     */
    private void updateFormVisibility() {
        binding.autosyncNetworkType.setVisibility(binding.autosyncEnabled.isChecked() ? View.VISIBLE : View.GONE);
        binding.autosyncWifiAllowlist.setVisibility(binding.autosyncEnabled.isChecked() && binding.autosyncWifiAllowlistEnabled.isChecked() ? View.VISIBLE : View.GONE);
        binding.autosync3gRoaming.setVisibility(binding.autosyncEnabled.isChecked() && binding.autosyncNetworkType.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
        binding.autosyncChargingOnly.setVisibility(binding.autosyncEnabled.isChecked() ? View.VISIBLE : View.GONE);
        // The minimum battery row is only relevant when autosync is on and not limited to
        // charging.
        binding.autosyncMinBatteryLayout.setVisibility(!binding.autosyncEnabled.isChecked() || binding.autosyncChargingOnly.isChecked() ? View.GONE : View.VISIBLE);
    }

    private void onPickLocalFolder(View v) {
        openLocalDirChooser();
    }

    private void onPickRemoteFolder(View v) {
        openRemoteDirChooser();
    }

    /**
     * Decides whether the local folder is usable: it must be non-empty, must exist and must not be
     * flagged by FolderUtils.isUnsafePath. It then rebuilds the spinner from the matching array
     * and selects the given method, or a default when it is null. The flag is kept in the view
     * model so later position lookups decode with the same list.
     */
    private void setupSyncMethodSpinner(SyncMethod syncMethod) {
        String localFolder = viewModel.syncPair.getLocalFolder();
        viewModel.localFolderInvalid = TextUtils.isEmpty(localFolder) || !new LocalFile(localFolder).exists() || FolderUtils.isUnsafePath(localFolder);
        // The hint is shown only when the full list of methods is offered.
        binding.syncMethodHint.setVisibility(viewModel.localFolderInvalid ? View.GONE : View.VISIBLE);
        var adapter = ArrayAdapter.createFromResource(this, viewModel.localFolderInvalid ? R.array.sync_method_names_invalid_local_folder : R.array.sync_method_names, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.syncMethod.setAdapter(adapter);
        // A new pair with no method gets TWO_WAY when the folder is invalid and UPLOAD_ONLY
        // otherwise, before being mapped to a position in the current list.
        if (syncMethod == null) syncMethod = viewModel.localFolderInvalid ? SyncMethod.TWO_WAY : SyncMethod.UPLOAD_ONLY;
        int n = SyncMethod.methodToPos(syncMethod, viewModel.localFolderInvalid);
        binding.syncMethod.setSelection(n);
    }

    /**
     * Dereferences syncMethod unconditionally, so callers must pass a non-null method; onCreate
     * checks for null before calling. Delete-type methods show the delay controls, and each
     * direction the method can transfer shows its size limit rows.
     */
    private void updateSyncMethodViews(SyncMethod syncMethod) {
        if (syncMethod == SyncMethod.UPLOAD_THEN_DELETE || syncMethod == SyncMethod.DOWNLOAD_THEN_DELETE) {
            binding.waitBeforeDelete.setVisibility(View.VISIBLE);
            // The box is checked exactly when the stored delay is positive.
            boolean checked = viewModel.syncPair.getWaitBeforeDelete() > 0;
            binding.waitBeforeDelete.setChecked(checked);

            if (checked) {
                // toDays truncates, so a 12-hour delay gives 0 and is raised to the minimum of one
                // day.
                long days = TimeUnit.MILLISECONDS.toDays(viewModel.syncPair.getWaitBeforeDelete());
                if (days < 1) days = 1;
                // Delays of 1 to 7 days map to spinner positions 0 to 6; for example, 5 days
                // selects position 4. Longer delays, such as 10 days, go into the custom field as
                // "10".
                if (days <= 7) {
                    binding.waitBeforeDeleteDays.setSelection((int) days - 1);
                    binding.waitBeforeDeleteDays.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteCustomDays.setVisibility(View.GONE);
                    binding.waitBeforeDeleteCustomDaysLabel.setVisibility(View.GONE);
                }
                else {
                    binding.waitBeforeDeleteCustomDays.setText(Long.toString(days));
                    binding.waitBeforeDeleteDays.setVisibility(View.GONE);
                    binding.waitBeforeDeleteCustomDays.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteCustomDaysLabel.setVisibility(View.VISIBLE);
                }
            }
            else {
                binding.waitBeforeDeleteDays.setVisibility(View.GONE);
                binding.waitBeforeDeleteCustomDays.setVisibility(View.GONE);
                binding.waitBeforeDeleteCustomDaysLabel.setVisibility(View.GONE);
            }
        }
        else {
            // Switching to a method without deletion resets the widgets and also zeroes the delay
            // in the pair itself. Returning to a delete method afterwards therefore starts with
            // the box unchecked.
            binding.waitBeforeDelete.setVisibility(View.GONE);
            binding.waitBeforeDelete.setChecked(false);
            binding.waitBeforeDeleteDays.setVisibility(View.GONE);
            binding.waitBeforeDeleteCustomDays.setVisibility(View.GONE);
            binding.waitBeforeDeleteCustomDaysLabel.setVisibility(View.GONE);
            binding.waitBeforeDeleteDays.setSelection(0);
            binding.waitBeforeDeleteCustomDays.setText("1");
            viewModel.syncPair.setWaitBeforeDelete(0);
        }

        // Upload limits apply only to methods that upload. The 3g rows further down also require
        // the same-as-wifi box to be unchecked.
        if (syncMethod.canUpload()) {
            binding.uploadSizeLimitWifiLabel.setVisibility(View.VISIBLE);
            binding.uploadSizeLimitWifi.setVisibility(View.VISIBLE);
        } else {
            binding.uploadSizeLimitWifiLabel.setVisibility(View.GONE);
            binding.uploadSizeLimitWifi.setVisibility(View.GONE);
        }
        if (syncMethod.canDownload()) {
            binding.downloadSizeLimitWifiLabel.setVisibility(View.VISIBLE);
            binding.downloadSizeLimitWifi.setVisibility(View.VISIBLE);
        } else {
            binding.downloadSizeLimitWifiLabel.setVisibility(View.GONE);
            binding.downloadSizeLimitWifi.setVisibility(View.GONE);
        }
        if (syncMethod.canUpload() && !binding.sizeLimits3gSameAsWifi.isChecked()) {
            binding.uploadSizeLimit3gLabel.setVisibility(View.VISIBLE);
            binding.uploadSizeLimit3g.setVisibility(View.VISIBLE);
        } else {
            binding.uploadSizeLimit3gLabel.setVisibility(View.GONE);
            binding.uploadSizeLimit3g.setVisibility(View.GONE);
        }
        if (syncMethod.canDownload() && !binding.sizeLimits3gSameAsWifi.isChecked()) {
            binding.downloadSizeLimit3gLabel.setVisibility(View.VISIBLE);
            binding.downloadSizeLimit3g.setVisibility(View.VISIBLE);
        } else {
            binding.downloadSizeLimit3gLabel.setVisibility(View.GONE);
            binding.downloadSizeLimit3g.setVisibility(View.GONE);
        }
    }

    /**
     * Scans every entry except the last and picks the first whose value is at most minBat. A
     * minBat of 0 or below, or no match, selects the last entry.
     */
    private void selectMinBatterySpinner(int minBat) {
        String[] entries = getResources().getStringArray(R.array.min_battery_values);
        // A level of 0 or less never enters the scan and always lands on the last entry.
        if (minBat > 0) {
            for (int i = 0; i < entries.length - 1; i++) {
                if (Integer.parseInt(entries[i]) <= minBat) {
                    binding.autosyncMinBattery.setSelection(i);
                    return;
                }
            }
        }
        binding.autosyncMinBattery.setSelection(entries.length - 1);
    }

    /**
     * Reads the numeric value at the selected position of min_battery_values. min_battery_names
     * must therefore have its entries at the same indices.
     */
    private int getMinBatteryLevel() {
        String[] entries = getResources().getStringArray(R.array.min_battery_values);
        int pos = binding.autosyncMinBattery.getSelectedItemPosition();
        return Integer.parseInt(entries[pos]);
    }

    /**
     * Picks the first entry, other than the last, whose byte value is at least the stored limit. A
     * limit of 0 or below, or one larger than every scanned entry, selects the last entry.
     */
    private void selectSizeLimitSpinner(Spinner spinner, long bytes) {
        String[] entries = getResources().getStringArray(R.array.size_limit_values);
        if (bytes > 0) {
            for (int i = 0; i < entries.length - 1; i++) {
                if (Long.parseLong(entries[i]) >= bytes) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
        spinner.setSelection(entries.length - 1);
    }

    /**
     * Parses the byte count at the selected position of size_limit_values, paired by index with
     * the names shown in the spinner.
     */
    private long getSizeLimitBytes(Spinner spinner) {
        String[] entries = getResources().getStringArray(R.array.size_limit_values);
        int pos = spinner.getSelectedItemPosition();
        return Long.parseLong(entries[pos]);
    }

    /**
     * Looks for another stored pair, identified by a different id, with the same local folder,
     * remote folder and account. TextUtils.equals counts two nulls as equal. Used when saving, and
     * after either folder is chosen, to show the warning.
     */
    private boolean hasDuplicateSyncPair() {
        String localFolder = viewModel.syncPair.getLocalFolder();
        String remoteFolder = viewModel.syncPair.getRemoteFolder();
        String remoteAccountId = viewModel.syncPair.getRemoteAccountId();

        for (SyncPair syncPair : SyncPair.getSyncPairs()) {
            if (viewModel.syncPair.getId() != syncPair.getId() &&
                    TextUtils.equals(localFolder, syncPair.getLocalFolder()) &&
                    TextUtils.equals(remoteFolder, syncPair.getRemoteFolder()) &&
                    TextUtils.equals(remoteAccountId, syncPair.getRemoteAccountId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * InputFilter callback for the pair name. Returning null keeps the typed text unchanged. When
     * any character in the set below appears, the rest of the text is returned instead; for
     * example, pasting "a/b.c" inserts "abc".
     */
    private static CharSequence filterFileNameChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source != null) {
            var filtered = new StringBuilder();
            boolean ok = true;
            for(int i = start; i < end; ++i) {
                final String invalidChars = ".,:;?*<>'\"|/\\";
                CharSequence c = source.subSequence(i, i + 1);
                if (invalidChars.contains(c)) ok = false;
                else filtered.append(c);
            }
            // Only returns the rebuilt text when something was dropped, so ordinary typing keeps
            // any spans on the source.
            if (!ok) return filtered.toString();
        }
        return null;
    }

    /**
     * Uses request code 103, which onActivityResult handles before its RESULT_OK check. The
     * current list is passed only when it is non-empty.
     */
    void openWifiSelector() {
        var intent = new Intent(this, WifiSelectorActivity.class);
        String[] selectedWifis = viewModel.syncPair.getAutosyncWifiAllowlist();
        if (selectedWifis.length > 0) intent.putExtra("com.cylenex.selectedWifis", selectedWifis);
        startActivityForResult(intent, 103);
    }

    void openLocalDirChooser() {
        String currentDir = viewModel.syncPair.getLocalFolder();
        // An empty or missing folder is sent as "", and the chooser is told that it exists, so it
        // reports nothing as missing.
        if (TextUtils.isEmpty(currentDir)) currentDir = "";

        var intent = new Intent(this, LocalDirChooser.class);
        intent.putExtra("currentDir", currentDir);
        intent.putExtra("currentDirExist", TextUtils.isEmpty(currentDir) || new LocalFile(currentDir).exists());

        String remoteFolder = viewModel.syncPair.getRemoteFolder();
        if (!TextUtils.isEmpty(remoteFolder)) {
            // Suggests the last segment of the normalized remote path as the name for a new local
            // folder. An empty name, as File.getName returns for a root path, is not sent.
            String dir = PathUtils.normalize(remoteFolder);
            String newFolderName = new File(dir).getName();
            if (!newFolderName.isEmpty()) intent.putExtra("defaultNewFolderName", newFolderName);
        }
        // Request code 101 matches the local folder branch in onActivityResult.
        startActivityForResult(intent, 101);
    }

    void openRemoteDirChooser() {
        var intent = new Intent(this, RemoteDirChooser.class);
        // The account and folder are sent only when a remote folder is already set; otherwise the
        // chooser gets no starting point.
        if (viewModel.syncPair.getRemoteFolder() != null) {
            intent.putExtra("currentAccountId", viewModel.syncPair.getRemoteAccountId());
            intent.putExtra("currentDir", viewModel.syncPair.getRemoteFolder());
        }
        // This flag comes from the launching extras, or is true for a new pair.
        intent.putExtra("currentDirExist", viewModel.remoteFolderExists);

        String localFolder = viewModel.syncPair.getLocalFolder();
        if (!TextUtils.isEmpty(localFolder)) {
            // Suggests the local folder's last path segment as the name for a new remote folder.
            String newFolderName = new File(localFolder).getName();
            if (!newFolderName.isEmpty()) intent.putExtra("defaultNewFolderName", newFolderName);
        }
        // Request code 102 matches the remote folder branch in onActivityResult.
        startActivityForResult(intent, 102);
    }

    /**
     * Checking the box starts the delay at one day (position 0). The custom field stays hidden
     * until the spinner's custom entry is picked.
     */
    private void onWaitBeforeDeleteToggled(CompoundButton v, boolean checked) {
        if (checked) {
            binding.waitBeforeDeleteDays.setVisibility(View.VISIBLE);
            binding.waitBeforeDeleteDays.setSelection(0);
        }
        else {
            binding.waitBeforeDeleteDays.setVisibility(View.GONE);
            binding.waitBeforeDeleteCustomDays.setVisibility(View.GONE);
            binding.waitBeforeDeleteCustomDaysLabel.setVisibility(View.GONE);
        }
    }

    /**
     * This listener and the next one keep excludeSubdirs and deleteEmptySubdirs from both being
     * checked.
     */
    private void onExcludeSubdirsChanged(CompoundButton v, boolean checked) {
        if (checked) binding.deleteEmptySubdirs.setChecked(false);
    }

    private void onDeleteEmptySubdirsChanged(CompoundButton v, boolean checked) {
        if (checked) binding.excludeSubdirs.setChecked(false);
    }

    /**
     * Enabling patterns shows the toggle collapsed. Disabling them also collapses any pattern
     * fields that were open.
     */
    private void onNamePatternsToggled(CompoundButton v, boolean checked) {
        binding.namePatternsToggle.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked) binding.namePatternsToggle.setText(R.string.label_show_name_patterns);
        else setAdvancedVisibility(false);
    }

    private void onToggleAdvancedClick(View v) {
        // Reads the include layout's current visibility and flips it.
        setAdvancedVisibility(binding.includeNamePatternsLayout.getVisibility() != View.VISIBLE);
    }

    /**
     * While a finger is down on a pattern field, the parent is asked not to intercept touches, so
     * the field can scroll its own text. ACTION_UP releases that request. Returning false lets the
     * field still handle the event normally.
     */
    private static boolean disallowInterceptOnTouch(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP);
        return false;
    }

    private void onOverrideSyncOptionsChanged(CompoundButton v, boolean checked) {
        if (checked) {
            // Copies the checkbox's visibility, so the link stays hidden when the license check in
            // onCreate has hidden the checkbox.
            binding.defaultSyncOptionsLink.setVisibility(binding.useDefaultSyncOptions.getVisibility());
            binding.syncOptions.setVisibility(View.GONE);
        }
        else {
            binding.defaultSyncOptionsLink.setVisibility(View.GONE);
            binding.syncOptions.setVisibility(View.VISIBLE);
            // Marked as overriding before reloading, so the form shows the pair's own stored
            // options rather than leftover widget state.
            viewModel.syncPair.setOverrideSyncOptions(true);
            loadSyncPairToForm();
            updateFormVisibility();
        }
    }

    private void onSizeLimitModeChanged(CompoundButton v, boolean checked) {
        // Reruns updateSyncMethodViews with the current method so the 3g limit rows follow the
        // same-as-wifi box.
        updateSyncMethodViews(SyncMethod.positionToMethod(binding.syncMethod.getSelectedItemPosition(), viewModel.localFolderInvalid));
    }

    private void onWifiAllowlistClick(View v) {
        if (binding.autosyncWifiAllowlistEnabled.isChecked()) openWifiSelector();
    }

    private void onRemoteAllowlistToggled(CompoundButton v, boolean checked) {
        binding.autosyncWifiAllowlist.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    private void onChargingOnlyToggled(CompoundButton v, boolean checked) {
        binding.autosyncMinBatteryLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
    }

    private void onAutosyncToggled(CompoundButton v, boolean checked) {
        binding.autosyncNetworkType.setVisibility(checked ? View.VISIBLE : View.GONE);
        binding.autosyncChargingOnly.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked) {
            int pos = binding.autosyncNetworkType.getSelectedItemPosition();
            // Roaming is shown only for network position 1, the same rule the network spinner's
            // listener applies.
            binding.autosync3gRoaming.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
        }
        else binding.autosync3gRoaming.setVisibility(View.GONE);
        // Same rule as updateFormVisibility: the battery row is hidden when autosync is off or
        // limited to charging.
        binding.autosyncMinBatteryLayout.setVisibility(!checked || binding.autosyncChargingOnly.isChecked() ? View.GONE : View.VISIBLE);
    }

    private void onReauthorizeClick(DialogInterface dialog, int which) {
        // Starts adding an account from the dialog's reauthorize button in saveSyncPair.
        AccountManager.getInstance().addAccount(this);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Builds the screen. The order matters: the view model must hold the pair before any listener
     * or loader reads it. setupListeners has to run before loadSyncPairToForm, and the license
     * check must settle the override flag before the defaults box is set from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_edit_sync_pair);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setHomeAsUpIndicator(R.drawable.ic_actionbar_home);

        binding = (SyncPairEditBinding) inflateContentView(R.layout.sync_pair_edit_activity);
        // Attaches filterFileNameChars as the only filter, which replaces any filters the layout
        // defined for the name field.
        var filter = (InputFilter) SyncPairEditActivity::filterFileNameChars;
        binding.syncPairName.setFilters(new InputFilter[] { filter });

        String topic = HelpLinks.getUserGuideUrl() + "#folder-pair";
        // The help link points to the folder-pair section of the user guide and is made clickable
        // through LinkMovementMethod.
        String text = String.format("<a href=\"%s\">%s</a>", topic, getString(R.string.label_help));
        binding.helpLink.setText(Html.fromHtml(text));
        binding.helpLink.setMovementMethod(LinkMovementMethod.getInstance());

        // The delay spinner gets its adapter here, before updateSyncMethodViews selects a position
        // in it.
        var adapter = ArrayAdapter.createFromResource(this, R.array.wait_before_delete_days, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.waitBeforeDeleteDays.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(SyncPairViewModel.class);

        Intent intent = getIntent();
        // Saved state takes precedence over the intent extras. After recreation, the pair written
        // by onSaveInstanceState, with its unsaved edits, is restored instead of the original.
        Bundle extras = savedInstanceState;
        if (extras == null ) extras = intent.getExtras();

        SyncPair syncPair = null;
        if (extras != null) syncPair = (SyncPair) extras.getSerializable("syncPair");
        if (syncPair == null) {
            // A new pair (its id is its own) is on the default account and starts enabled. Its
            // remote folder is treated as existing, so the chooser reports nothing missing.
            viewModel.syncPair = new SyncPair(RemoteAccount.getDefaultAccount());
            viewModel.syncPair.setEnabled(true);
            viewModel.existing = false;
            viewModel.remoteFolderExists = true;
        }
        else {
            viewModel.syncPair = syncPair;
            viewModel.existing = true;
            // A missing extra counts as existing, so the chooser does not flag the folder.
            viewModel.remoteFolderExists = extras.getBoolean("remoteFolderExists", true);
        }
        // The baseline that confirmDiscardChanges compares against, to detect edits.
        viewModel.savedJson = viewModel.syncPair.toJson();

        binding.setSyncPair(viewModel.syncPair);

        int colorAccent = ThemeUtils.getAccentColor(this);
        binding.setAccentColor(colorAccent);
        int cloudIcon = R.drawable.ic_cloud;
        String remoteAccountName = null;

        // Only existing pairs look up their account. New pairs keep the generic label and cloud
        // icon until a remote folder is chosen.
        if (viewModel.existing) {
            RemoteAccount remoteAccount = viewModel.syncPair.findRemoteAccount();
            if (remoteAccount != null) {
                remoteAccountName = remoteAccount.getName();
                cloudIcon = remoteAccount.getIconRes();
            }
        }

        // Phrase fills the cloud_name placeholder in the label string with the account name.
        if (remoteAccountName != null) binding.remoteFolderLabel.setText(Phrase.from(this, R.string.label_remote_folder_cloud).put("cloud_name", remoteAccountName).format());
        else binding.remoteFolderLabel.setText(R.string.label_remote_folder);
        ThemeUtils.setIcon(binding.remoteFolder, cloudIcon, colorAccent);

        // Skipped when no method is stored, because updateSyncMethodViews dereferences it.
        // setupSyncMethodSpinner then substitutes a default.
        if (viewModel.syncPair.getSyncMethod() != null) updateSyncMethodViews(viewModel.syncPair.getSyncMethod());
        setupSyncMethodSpinner(viewModel.syncPair.getSyncMethod());
        binding.localFolder.setOnClickListener(this::onPickLocalFolder);
        binding.remoteFolder.setOnClickListener(this::onPickRemoteFolder);
        binding.syncMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                var syncMethod = SyncMethod.positionToMethod(position, viewModel.localFolderInvalid);
                updateSyncMethodViews(syncMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        binding.waitBeforeDelete.setOnCheckedChangeListener(this::onWaitBeforeDeleteToggled);
        binding.waitBeforeDeleteDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 6 are fixed day counts, the ones updateSyncMethodViews selects
                // for delays of 1 to 7 days.
                if (position > 6) {   // Custom position
                    binding.waitBeforeDeleteDays.setVisibility(View.GONE);
                    binding.waitBeforeDeleteCustomDays.setVisibility(View.VISIBLE);
                    binding.waitBeforeDeleteCustomDaysLabel.setVisibility(View.VISIBLE);
                    // Prefills 8 days, the first value past the fixed entries and the same value
                    // saveFormToSyncPair falls back to.
                    binding.waitBeforeDeleteCustomDays.setText("8");
                    binding.waitBeforeDeleteCustomDays.requestFocus();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        binding.excludeSubdirs.setOnCheckedChangeListener(this::onExcludeSubdirsChanged);
        binding.deleteEmptySubdirs.setOnCheckedChangeListener(this::onDeleteEmptySubdirsChanged);

        // Patterns count as enabled when either list is non-empty. Null and empty strings are
        // treated alike.
        boolean showNamePatterns = !TextUtils.isEmpty(viewModel.syncPair.getIncludeNamePatterns()) || !TextUtils.isEmpty(viewModel.syncPair.getExcludeNamePatterns());
        binding.namePatternsEnabled.setChecked(showNamePatterns);
        binding.namePatternsToggle.setVisibility(showNamePatterns ? View.VISIBLE : View.GONE);
        // Registered after the initial setChecked, so loading does not run onNamePatternsToggled.
        binding.namePatternsEnabled.setOnCheckedChangeListener(this::onNamePatternsToggled);
        binding.namePatternsToggle.setOnClickListener(this::onToggleAdvancedClick);
        View.OnTouchListener onEditTextTouchListener = SyncPairEditActivity::disallowInterceptOnTouch;
        binding.includeNamePatterns.setOnTouchListener(onEditTextTouchListener);
        binding.excludeNamePatterns.setOnTouchListener(onEditTextTouchListener);

        // advancedVisible is false for a fresh view model and keeps the last saved state after
        // recreation.
        setAdvancedVisibility(viewModel.advancedVisible);

        setupListeners();

        // Without a configured license, the override controls are hidden and the pair is forced
        // back to the defaults. The box checked on the next line then keeps saveFormToSyncPair
        // from turning overriding back on.
        if (!LicenseManager.getInstance().isConfigured() || !LicenseManager.getInstance().isLicensed()) {
            binding.syncOptionsHeader.setVisibility(View.GONE);
            binding.useDefaultSyncOptions.setVisibility(View.GONE);
            binding.defaultSyncOptionsLink.setVisibility(View.GONE);
            viewModel.syncPair.setOverrideSyncOptions(false);
        }
        binding.useDefaultSyncOptions.setChecked(!viewModel.syncPair.getOverrideSyncOptions());

        loadSyncPairToForm();
        // Visibility is recomputed only when overriding, since the whole options section is hidden
        // otherwise.
        if (viewModel.syncPair.getOverrideSyncOptions()) updateFormVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_pair_edit, menu);
        // A pair that has not been stored yet has nothing to remove.
        if (!viewModel.existing) menu.removeItem(R.id.remove_sync_pair);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.settings) startActivity(new Intent(this, SettingsSupportActivity.class));
        else if (itemId == R.id.save_sync_pair) saveSyncPair(null);
        else if (itemId == R.id.remove_sync_pair) removeSyncPair(null);
        else return super.onOptionsItemSelected(item);
        // Returns true for the three items handled here; every other item goes to the superclass.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the form into the pair before serializing, so onCreate can restore edits that
        // were never saved.
        saveFormToSyncPair();
        outState.putSerializable("syncPair", viewModel.syncPair);
        outState.putBoolean("remoteFolderExists", viewModel.remoteFolderExists);
    }

    /**
     * Checks run in order: both folders are required, no duplicate pair is allowed, and an enabled
     * pair's account type must be available. The first failure returns early with the form still
     * open. Only after all checks pass is the form copied into the pair and returned.
     */
    public void saveSyncPair(View v) {
        boolean inputError = false;
        if (TextUtils.isEmpty(viewModel.syncPair.getLocalFolder())) {
            binding.localFolder.setError(getString(R.string.message_field_required));
            inputError = true;
        }
        if (TextUtils.isEmpty(viewModel.syncPair.getRemoteFolder())) {
            binding.remoteFolder.setError(getString(R.string.message_field_required));
            inputError = true;
        }
        // Both missing fields are flagged before returning, so the user sees every error at once.
        if (inputError) return;

        if (hasDuplicateSyncPair()) {
            binding.duplicateSyncPairWarning.setVisibility(View.VISIBLE);
            return;
        }
        binding.duplicateSyncPairWarning.setVisibility(View.GONE);

        if(binding.syncPairEnabled.isChecked()) {
            // Check if the remote account's provider is available
            RemoteAccount remoteAccount = viewModel.syncPair.findRemoteAccount();
            if (remoteAccount != null) {
                LicenseManager cp = LicenseManager.getInstance();
                String provider = remoteAccount.getType();
                // SFTP accounts are checked against the FTP availability entry.
                if (TextUtils.equals(provider, "SFTP")) provider = "FTP";
                if (!cp.isAccountTypeAvailable(provider)) {
                    // Unchecking the pair means a second save attempt skips this check and stores
                    // the pair disabled.
                    binding.syncPairEnabled.setChecked(false);
                    // The provider name is widened for the message only, after the availability
                    // check has used the original value.
                    if (TextUtils.equals(provider, "Nextcloud")) provider = "ownCloud/Nextcloud";
                    else if (TextUtils.equals(provider, "FTP")) provider = "FTP/SFTP";
                    String message = cp.accountTypeDisabledMessage(provider);
                    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.label_ok, null).setNegativeButton(R.string.label_reauthorize, this::onReauthorizeClick).show();
                    return;
                }
            }
        }

        saveFormToSyncPair();
        var resultIntent = new Intent();
        resultIntent.putExtra("syncPair", viewModel.syncPair);
        // Result code 101 carries the edited pair. removeSyncPair returns 102 with no extras, and
        // doCancel returns RESULT_CANCELED.
        setResult(101, resultIntent);
        finish();
    }

    public void removeSyncPair(View v) {
        setResult(102);
        finish();
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Copies the form into the pair and compares its JSON with the snapshot taken in onCreate. Any
     * difference shows the discard dialog and returns true. Only an unchanged pair falls through
     * to the base behavior.
     */
    @Override
    protected boolean confirmDiscardChanges() {
        saveFormToSyncPair();
        if (!viewModel.savedJson.equals(viewModel.syncPair.toJson())) {
            new UnsavedChangesDialog().show(getSupportFragmentManager(), null);
            return true;
        }
        return super.confirmDiscardChanges();
    }

    @Override
    public void onBackPressed() {
        // Back presses go through the unsaved-changes check instead of the default handling.
        confirmDiscardChanges();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The wifi selector is handled before the RESULT_OK check. The form is reloaded even on
        // cancel, so the allowlist box matches what the pair holds.
        if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                String[] selectedWifis = null;
                if (data != null) selectedWifis = data.getStringArrayExtra("com.cylenex.selectedWifis");
                // With no data, selectedWifis stays null and is passed to the pair as null.
                viewModel.syncPair.setAutosyncWifiAllowlist(selectedWifis);
            }
            loadSyncPairToForm();
            return;
        }

        // The folder choosers change nothing unless they report RESULT_OK.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 101:
                String localFolder = data.getStringExtra("selectedDir");
                viewModel.syncPair.setLocalFolder(localFolder);
                // Clears any earlier folder error on the pair and in the view, since a new folder
                // was chosen.
                viewModel.syncPair.setLocalFolderErrorMessage(null);
                ThemeUtils.setIcon(binding.localFolder, FileUtils.getFolderIcon(localFolder), 0);
                binding.localFolder.setText(FileUtils.getDisplayName(localFolder));
                binding.localFolder.setError(null);
                binding.localFolderError.setVisibility(View.GONE);

                // The method is decoded with the old invalid-folder flag before
                // setupSyncMethodSpinner recomputes it. That way the same method stays selected
                // when the list switches, where the new list offers it.
                var syncMethod = SyncMethod.positionToMethod(binding.syncMethod.getSelectedItemPosition(), viewModel.localFolderInvalid);
                setupSyncMethodSpinner(syncMethod);
                break;

            case 102:
                String remoteFolder = data.getStringExtra("selectedDir");
                viewModel.syncPair.setRemoteFolder(remoteFolder);
                viewModel.syncPair.setRemoteFolderErrorMessage(null);
                String remoteAccountId = data.getStringExtra("currentAccountId");
                // The chooser may return a folder on a different account, so the account id is
                // updated together with the folder.
                viewModel.syncPair.setRemoteAccountId(remoteAccountId);
                binding.remoteFolder.setText(viewModel.syncPair.getDisplayRemoteFolder());

                var remoteAccount = viewModel.syncPair.findRemoteAccount();
                // The label and icon switch to the account the chooser returned.
                binding.remoteFolderLabel.setText(Phrase.from(this, R.string.label_remote_folder_cloud).put("cloud_name", remoteAccount.getName()).format());
                ThemeUtils.setIcon(binding.remoteFolder, remoteAccount.getIconRes(), 0);
                binding.remoteFolder.setError(null);
                binding.remoteFolderError.setVisibility(View.GONE);
                break;

            default:
                return;
        }

        // Either folder change can create or resolve a clash with another pair, so the warning is
        // recomputed.
        binding.duplicateSyncPairWarning.setVisibility(hasDuplicateSyncPair() ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog shown when leaving with unsaved edits. Confirming finishes the activity;
     * cancelling just dismisses the dialog.
     */
    public static class UnsavedChangesDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.title_edit_sync_pair)
                    .setMessage(R.string.message_discard_changes)
                    .setPositiveButton(R.string.label_discard, this::onDiscardConfirmed)
                    .setNegativeButton(R.string.label_cancel, null)
                    .create();
        }

        private void onDiscardConfirmed(DialogInterface dialog, int which) {
            requireActivity().finish();
        }
    }

    /**
     * Holds the editing state across recreation. The outer activity reads and writes the private
     * fields directly, which Java allows for nested classes. savedJson is the baseline for the
     * unsaved-changes check.
     */
    public static class SyncPairViewModel extends AndroidViewModel {
        private SyncPair syncPair;
        private boolean existing;
        private boolean localFolderInvalid; // local folder does not exist or other reason
        /**
         * Sent to the remote chooser as currentDirExist and written to the instance state.
         */
        public boolean remoteFolderExists;
        private boolean advancedVisible;
        private String savedJson;

        public SyncPairViewModel(Application application) {
            super(application);
        }
    }
}
