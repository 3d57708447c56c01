/*
 * Wraps one inflated row of the sync-folder list and keeps its views, each found by id. The
 * adapter stores a pair with setSyncPair and then calls executePendingBindings, which copies the
 * name, method, folders, errors and enabled state into the row. Setting the pair alone changes
 * nothing on screen. The container, menu button, switch and icon are public so that the caller can
 * attach listeners and images.
 */
package tt;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.drivesync.R;

/**
 * Binding of layout sync_pair_item, written by hand: one row of the pair list.
 */
public class SyncPairItemBinding {
    private final View root;
    public final View itemContainer;
    public final View menuButton;
    public final CompoundButton enabledSwitch;
    public final ImageView accountIcon;
    private final TextView name;
    private final TextView method;
    private final TextView localFolder;
    private final TextView localFolderError;
    private final TextView remoteFolder;
    private final TextView remoteFolderError;
    /**
     * The last pair given; null until setSyncPair is called.
     */
    private SyncPair syncPair;

    private SyncPairItemBinding(View root) {
        this.root = root;
        itemContainer = root.findViewById(R.id.itemContainer);
        menuButton = root.findViewById(R.id.menuButton);
        enabledSwitch = root.findViewById(R.id.enabledSwitch);
        accountIcon = root.findViewById(R.id.accountIcon);
        name = root.findViewById(R.id.syncPairName);
        method = root.findViewById(R.id.syncPairMethod);
        localFolder = root.findViewById(R.id.localFolder);
        localFolderError = root.findViewById(R.id.localFolderError);
        remoteFolder = root.findViewById(R.id.remoteFolder);
        remoteFolderError = root.findViewById(R.id.remoteFolderError);
    }

    public static SyncPairItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent false, inflate returns the row itself. With true, it returns the
        // parent, and the ids are then looked up under the parent.
        return new SyncPairItemBinding(inflater.inflate(R.layout.sync_pair_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }

    public void setSyncPair(SyncPair syncPair) {
        this.syncPair = syncPair;
    }

    /**
     * The row layout in use; this build has one, so nothing changes.
     */
    public void setLayoutId(int layoutId) {
    }

    /**
     * Applies the pair at once, so the switch shows its state before the fragment re-attaches its listener.
     */
    public void executePendingBindings() {
        // With no pair set, the row keeps whatever it showed before.
        if (syncPair == null)
            return;
        setText(name, syncPair.getName());
        method.setText(syncPair.getDisplaySyncMethod());
        localFolder.setText(FileUtils.getDisplayName(syncPair.getLocalFolder()));
        remoteFolder.setText(syncPair.getDisplayRemoteFolder());
        setText(localFolderError, syncPair.getLocalFolderErrorMessage());
        setText(remoteFolderError, syncPair.getRemoteFolderErrorMessage());
        // If a checked-change listener is still attached to the switch, setChecked fires it, which
        // is why the state is applied here first.
        enabledSwitch.setChecked(syncPair.isEnabled());
    }

    /**
     * Name and error rows disappear with GONE when their text is null or zero-length, so a pair
     * with no errors shows no gap.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
