/*
 * Inflates the list header and keeps its auto-sync switch. Nothing here sets the switch's state or
 * listener; the caller does both through the public field.
 */
package tt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.cylenex.drivesync.R;

/**
 * Binding of layout sync_pairs_header, written by hand.
 */
public class SyncPairsHeaderBinding {
    private final View root;
    public final CompoundButton autoSyncSwitch;

    private SyncPairsHeaderBinding(View root) {
        this.root = root;
        autoSyncSwitch = root.findViewById(R.id.autoSyncSwitch);
    }

    public static SyncPairsHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SyncPairsHeaderBinding(inflater.inflate(R.layout.sync_pairs_header, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
