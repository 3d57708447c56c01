/*
 * Lists Wi-Fi names: first those passed in, already checked, then the current and saved networks
 * the system reports. On save it returns the checked names. Because the passed names are added
 * first, their rows are the first ones, and known networks already among them are not listed
 * again.
 */
package com.cylenex.autosync.app;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cylenex.drivesync.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tt.AppLog;

/**
 * Picks the Wi-Fi networks autosync may use. The extra "com.cylenex.selectedWifis" holds the chosen names, in and
 * out.
 */
public class WifiSelectorActivity extends BaseActivity {
    private static final String EXTRA_SELECTED_WIFIS = "com.cylenex.selectedWifis";

    private ListView wifiList;
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_selector);
        wifiList = findViewById(R.id.wifiList);

        String[] selected = getIntent().getStringArrayExtra(EXTRA_SELECTED_WIFIS);
        // A LinkedHashSet keeps insertion order and drops duplicates. For example, passed [A, B]
        // and known [B, C] give rows A, B, C.
        Set<String> all = new LinkedHashSet<>();
        if (selected != null)
            all.addAll(Arrays.asList(selected));
        all.addAll(getKnownNetworks());
        names.addAll(all);

        wifiList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        wifiList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Checks rows 0 to selected.length - 1, the rows where the passed names were placed.
        for (int i = 0; selected != null && i < selected.length; i++)
            wifiList.setItemChecked(i, true);
    }

    /**
     * The current network and the saved ones, as far as the system tells them.
     */
    private List<String> getKnownNetworks() {
        List<String> networks = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Without a Wi-Fi service only the passed names are listed.
        if (wifiManager == null)
            return networks;
        try {
            // When the current network's name is not known, the system reports UNKNOWN_SSID, and
            // addNetwork skips that value.
            addNetwork(networks, wifiManager.getConnectionInfo().getSSID());
            List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
            for (int i = 0; configured != null && i < configured.size(); i++)
                addNetwork(networks, configured.get(i).SSID);
        } catch (SecurityException e) {
            // Missing permission ends the lookup, but the names gathered before it are kept.
            AppLog.warn("No access to the Wi-Fi networks", e);
        }
        return networks;
    }

    private static void addNetwork(List<String> networks, String ssid) {
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
            return;
        // The system reports SSIDs in double quotes, so "\"Home\"" becomes Home. Only one quote at
        // each end is removed.
        networks.add(ssid.replaceAll("^\"|\"$", ""));
    }

    public void doSave(View view) {
        List<String> chosen = new ArrayList<>();
        // Positions the user never touched read as false.
        SparseBooleanArray checked = wifiList.getCheckedItemPositions();
        for (int i = 0; i < names.size(); i++) {
            if (checked.get(i))
                chosen.add(names.get(i));
        }
        // Returned under the same extra key the caller passed the names in, as a String array.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_WIFIS, chosen.toArray(new String[0])));
        finish();
    }
}
