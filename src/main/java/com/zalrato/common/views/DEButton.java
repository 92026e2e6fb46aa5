/*
 * Attributes are read only in the constructors that receive an AttributeSet, as used when
 * inflating from layout XML; a button built with just a Context keeps the default look.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that applies the fontName and fontColor attributes (see DEFontUtil).
 */
public class DEButton extends AppCompatButton {

    public DEButton(Context context) {
        super(context);
    }

    public DEButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        DEFontUtil.applyCustomFont(this, attrs);
    }

    public DEButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DEFontUtil.applyCustomFont(this, attrs);
    }
}
