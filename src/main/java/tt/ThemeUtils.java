/*
 * Reads the theme's accent colour, and sets a start icon on a text view, tinted when a colour is
 * given.
 */
package tt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ThemeUtils {
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. If the theme lacks
        // colorAccent, data stays 0, which setIcon and UiUtils.loadImage treat as no tint.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * Puts the drawable at the start of the text, tinted unless tint is 0.
     */
    public static void setIcon(TextView textView, int drawableRes, int tint) {
        // A resource id of 0 clears any start icon.
        Drawable icon = drawableRes == 0 ? null : ContextCompat.getDrawable(textView.getContext(), drawableRes);
        if (icon != null && tint != 0) {
            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same resource.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, tint);
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
