/*
 * Turns theme style ids into colours for the playback controls. resolveTheme must run first,
 * because it stores the application context in a static field. Until then, or for a style id of 0,
 * getPrimaryColor and getSecondaryColor return their fallbacks. Each colour lookup builds a fresh
 * theme from the application's theme with the style laid over it, so the application's own theme
 * is never changed.
 */
package com.norteto.ceramah.ustad;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours for the music controls, read from the toolbar's theme overlay (the theme attribute
 * toolbar_theme) and from the screen's theme. A theme is passed around as its style id; the
 * application context kept by resolveTheme lets the colour getters read that style.
 */
public final class ThemeUtils {

    /** Used where a theme gives no colour; the screens start with the same value. */
    static final int FALLBACK_COLOR = 0xdfffffff;

    private static Context appContext;

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, references are not followed, so only an attribute that points
        // straight at a resource counts; an inline value such as a colour literal, or an unset
        // attribute, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The theme of the given style: its style id, readable by the colour getters afterwards. */
    public static int resolveTheme(Context context, int styleResId) {
        appContext = context.getApplicationContext();
        return styleResId;
    }

    /** The theme's primary text colour: the colour of the active controls. */
    public static int getPrimaryColor(int theme) {
        return getStyleColor(theme, android.R.attr.textColorPrimary, FALLBACK_COLOR);
    }

    /** The theme's secondary text colour, for inactive indicators; the primary when it has none. */
    public static int getSecondaryColor(int theme, int primaryColor) {
        return getStyleColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    /** A colour attribute of the context's theme. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An attribute that the context's theme leaves unset yields FALLBACK_COLOR.
            return values.getColor(0, FALLBACK_COLOR);
        } finally {
            values.recycle();
        }
    }

    private static int getStyleColor(int theme, int attr, int fallback) {
        if (appContext == null || theme == 0) {
            return fallback;
        }
        Resources.Theme styled = appContext.getResources().newTheme();
        styled.setTo(appContext.getTheme());
        // force is true, so the style's values replace those already copied from the application
        // theme.
        styled.applyStyle(theme, true);
        TypedArray values = styled.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, even when getColor throws.
            values.recycle();
        }
    }
}
