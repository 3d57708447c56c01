/*
 * Binds the footer of the pair list. setSyncPairCount and setPro each store their value and redraw
 * at once, so the two may be called in either order and the footer is right after both.
 */
package tt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylenex.drivesync.R;

/**
 * Binding of layout sync_pairs_footer, written by hand: the pair count, and the add button, which shows when the
 * app is pro or has no pair yet.
 */
public class SyncPairsFooterBinding {
    private final View root;
    private final TextView syncPairCountText;
    public final View addButton;
    public final View appSettingsButton;
    /**
     * The count starts at 0 and pro at false, so until either setter runs, the add button is
     * visible.
     */
    private int syncPairCount;
    private boolean pro;

    private SyncPairsFooterBinding(View root) {
        this.root = root;
        syncPairCountText = root.findViewById(R.id.syncPairCount);
        addButton = root.findViewById(R.id.addButton);
        appSettingsButton = root.findViewById(R.id.appSettingsButton);
    }

    public static SyncPairsFooterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SyncPairsFooterBinding(inflater.inflate(R.layout.sync_pairs_footer, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }

    public void setSyncPairCount(int syncPairCount) {
        this.syncPairCount = syncPairCount;
        executePendingBindings();
    }

    public void setPro(boolean pro) {
        this.pro = pro;
        executePendingBindings();
    }

    public void executePendingBindings() {
        syncPairCountText.setText(root.getResources().getString(R.string.label_sync_pair_count, syncPairCount));
        // Free with one pair gives GONE, free with none gives VISIBLE, and pro shows the button at
        // any count.
        addButton.setVisibility(pro || syncPairCount < 1 ? View.VISIBLE : View.GONE);
    }
}
