/*
 * A SwitchCompat whose constructors that receive XML attributes hand them to
 * DEFontUtil.applyCustomFont once the superclass has been built.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Switch that applies the fontName and fontColor attributes (see DEFontUtil).
 */
public class DESwitch extends SwitchCompat {

    /**
     * Built from code there are no attributes to read, so the default font and color stay.
     */
    public DESwitch(Context context) {
        super(context);
    }

    public DESwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        DEFontUtil.applyCustomFont(this, attrs);
    }

    public DESwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DEFontUtil.applyCustomFont(this, attrs);
    }
}
