package com.cylenex.syncapp;

import android.widget.EditText;

/**
 * Receives the pattern dialog's text field when OK is pressed.
 */
abstract class PatternEditListener {
    abstract void onPatternEntered(EditText patternEdit);
}
