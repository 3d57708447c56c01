package common.support.core;

import android.preference.PreferenceActivity;

/**
 * Plain base of the framework preference screens; each screen sets its theme and loads its own preferences.
 */
public class BasePreferenceActivity extends PreferenceActivity {
}
