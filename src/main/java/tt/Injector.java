package tt;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

/**
 * Injects fragments from the scope of their activity. That scope is a child of the application's root scope (opened
 * by App) and binds the Activity itself.
 */
public final class Injector {
    private Injector() {
    }

    public static void inject(Fragment fragment) {
        Toothpick.inject(fragment, activityScope(fragment.requireActivity()));
    }

    /**
     * Opens the activity's scope on first use, so fragments of hosts that are no BaseActivity get one too.
     */
    public static Scope activityScope(final Activity activity) {
        boolean isNew = !Toothpick.isScopeOpen(activity);
        Scope scope = Toothpick.openScopes(activity.getApplication(), activity);
        if (isNew) {
            scope.installModules(new Module() {{
                bind(Activity.class).toInstance(activity);
            }});
        }
        return scope;
    }
}
