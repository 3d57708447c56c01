/*
 * Parses the HTML into a mutable spannable, then replaces each URL span with one shared clickable
 * span over the same range. Tapping a link then runs the callback instead of opening its address.
 */
package tt;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public class LinkUtils {
    /**
     * Shows the HTML text; its links (or the whole text, when it has none) run onClick.
     */
    public static void setLink(TextView textView, String html, final Runnable onClick) {
        SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }
        };
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // Text with no links becomes one clickable span covering all of it.
        if (links.length == 0) {
            text.setSpan(clickable, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (URLSpan link : links) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            text.removeSpan(link);
            text.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // LinkMovementMethod is what routes taps on the text to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
