package tt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.cylenex.drivesync.R;

public class UiUtils {
    /**
     * Shows the image, tinted unless tint is 0.
     */
    public static void loadImage(ImageView view, Drawable image, int tint) {
        if (image != null && tint != 0) {
            image = DrawableCompat.wrap(image.mutate());
            DrawableCompat.setTint(image, tint);
        }
        view.setImageDrawable(image);
    }

    /**
     * The row layout of the pair list.
     */
    public static int getLayoutId(Context context) {
        return R.layout.sync_pair_item;
    }
}
