package com.cylenex.sync;

/**
 * The app's colour theme (settings › user interface).
 */
public enum ThemeType {
    LIGHT_THEME,
    DARK_THEME
}
