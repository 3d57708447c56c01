/*
 * Holds the pair screen's list and locked view. setFragment makes a tap on the locked view call
 * the fragment's launchAppLock. Until setFragment is called the tap does nothing, and a second
 * call replaces the listener, so taps then reach the newer fragment.
 */
package tt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.syncpairs.SyncPairsFragment;
import com.cylenex.drivesync.R;

/**
 * Binding of layout sync_pairs_fragment, written by hand: a tap on the locked view opens the app lock.
 */
public class SyncPairsFragmentBinding {
    private final View root;
    public final RecyclerView recyclerView;
    public final View lockedView;

    private SyncPairsFragmentBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recyclerView);
        lockedView = root.findViewById(R.id.lockedView);
    }

    public static SyncPairsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SyncPairsFragmentBinding(inflater.inflate(R.layout.sync_pairs_fragment, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }

    public void setFragment(final SyncPairsFragment fragment) {
        lockedView.setOnClickListener(v -> fragment.launchAppLock());
    }
}
