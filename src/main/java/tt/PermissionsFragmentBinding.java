/*
 * inflate builds the permissions layout and wraps it. setFragment must be called afterwards, since
 * until then the grant button has no click listener.
 */
package tt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylenex.autosync.app.RequestPermissionsFragment;
import com.cylenex.drivesync.R;

/**
 * Binding of layout permissions_fragment, written by hand: the grant button calls the fragment's checkPermissions().
 */
public class PermissionsFragmentBinding {
    private final View root;
    private final View grantPermissionsButton;
    public final TextView userGuideText;

    private PermissionsFragmentBinding(View root) {
        this.root = root;
        grantPermissionsButton = root.findViewById(R.id.grantPermissionsButton);
        userGuideText = root.findViewById(R.id.userGuideText);
    }

    public static PermissionsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated without attaching and then added by hand when attachToParent is
        // true, so parent must be non-null in that case.
        View root = inflater.inflate(R.layout.permissions_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new PermissionsFragmentBinding(root);
    }

    public View getRoot() {
        return root;
    }

    public void setFragment(final RequestPermissionsFragment fragment) {
        // The listener keeps a reference to the fragment for as long as the button holds it.
        grantPermissionsButton.setOnClickListener(v -> fragment.checkPermissions());
    }
}
