/*
 * Displays a translations page: a heading string plus a raw HTML resource, rendered as styled text
 * with tappable links.
 */
package com.cylenex.autosync.settings

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.cylenex.autosync.R
import com.cylenex.autosync.app.BaseActivity
import androidx.core.text.HtmlCompat

class TranslationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.translations)
        setContentView(R.layout.activity_html_page)

        val textView = findViewById<TextView>(R.id.text)!!
        val title = getString(R.string.html_translation)
        var content = BaseActivity.readRawText(this, R.raw.translation)
        // Prepended before parsing, so HTML markup in the title renders with the content.
        content = title + content
        textView.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without this, parsed links show but ignore taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
