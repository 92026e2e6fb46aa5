/*
 * applyCustomFont reads both attributes through getAttribute, which obtains the DEFont styled
 * attributes and recycles them on each call, then hands the strings to applyFont and applyColor.
 * Those two are public and accept values from other sources too. Typefaces are cached per asset
 * path in one shared map, guarded by locking on the map itself.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalrato.common.R;
import com.zalrato.common.bug.DEBug;

import java.util.HashMap;

/**
 * Reads the fontName (asset path, e.g. "fonts/book.ttf") and fontColor ("#RRGGBB" or a color)
 * attributes of the DEFont styleable and applies them. Null or empty values, unknown colors and
 * missing assets leave the view unchanged.
 */
public final class DEFontUtil {

    /**
     * Maps an asset path to its Typeface. A null value records a path that failed to load, so
     * containsKey stops later attempts to load it.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private DEFontUtil() {
    }

    public static void applyCustomFont(TextView view, AttributeSet attrs) {
        if (view == null || attrs == null) {
            return;
        }
        applyFont(view, getFontAttribute(view.getContext(), attrs));
        applyColor(view, getColorAttribute(view.getContext(), attrs));
    }

    public static String getFontAttribute(Context context, AttributeSet attrs) {
        return getAttribute(context, attrs, R.styleable.DEFont_fontName);
    }

    public static String getColorAttribute(Context context, AttributeSet attrs) {
        return getAttribute(context, attrs, R.styleable.DEFont_fontColor);
    }

    public static void applyFont(TextView view, String fontPath) {
        if (view == null || fontPath == null || fontPath.isEmpty()) {
            return;
        }
        Typeface typeface;
        // The check and the insert happen under the lock, so two threads asking for the same font
        // create it only once.
        synchronized (typefaces) {
            if (!typefaces.containsKey(fontPath)) {
                try {
                    typefaces.put(fontPath, Typeface.createFromAsset(view.getContext().getAssets(), fontPath));
                } catch (RuntimeException e) {
                    // A font that cannot be created is cached as null and silently skipped, here
                    // and on every later call.
                    typefaces.put(fontPath, null);
                }
            }
            typeface = typefaces.get(fontPath);
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static void applyColor(TextView view, String color) {
        if (view == null || color == null || color.isEmpty()) {
            return;
        }
        try {
            // parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names; anything else
            // throws, is reported, and leaves the current color.
            view.setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            new DEBug("DEFontUtil", "applyColor", e).doReportBug();
        }
    }

    private static String getAttribute(Context context, AttributeSet attrs, int index) {
        if (context == null || attrs == null) {
            return null;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.DEFont);
            // getString returns null when the attribute is not set.
            return a.getString(index);
        } catch (Exception e) {
            new DEBug("DEFontUtil", "getAttribute", e).doReportBug();
            return null;
        } finally {
            if (a != null) {
                // Recycling in finally returns the TypedArray even when reading it failed.
                a.recycle();
            }
        }
    }
}
