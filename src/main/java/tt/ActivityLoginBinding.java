/*
 * The constructor looks up the four views once, by their ids under the given root. A field stays
 * null when root has no view with that id.
 */
package tt;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.drivesync.R;

/**
 * Binding of layout account_login_activity, written by hand. BaseActivity.inflateContentView makes it.
 */
public class ActivityLoginBinding {
    public final Button connectButton;
    public final TextView messageText;
    public final TextView eulaText;
    public final TextView accountText;

    public ActivityLoginBinding(View root) {
        connectButton = root.findViewById(R.id.connectButton);
        messageText = root.findViewById(R.id.messageText);
        eulaText = root.findViewById(R.id.eulaText);
        accountText = root.findViewById(R.id.accountText);
    }
}
