/*
 * A single shared instance serves all callers. addAccount starts the login activity class supplied
 * by BrandBase.get() from the given activity, and silently does nothing when that returns null.
 */
package tt;

import android.app.Activity;
import android.content.Intent;

import com.cylenex.autosync.app.BrandBase;

/**
 * Adds a cloud account through the brand's sign-in screen.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    public void addAccount(Activity activity) {
        BrandBase brand = BrandBase.get();
        if (brand != null) {
            activity.startActivity(new Intent(activity, brand.getLoginActivity()));
        }
    }
}
