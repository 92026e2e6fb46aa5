/*
 * An AppCompatTextView whose attribute-receiving constructors pass the XML attributes to
 * DEFontUtil.applyCustomFont after the superclass constructor has run.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that applies the fontName and fontColor attributes (see DEFontUtil).
 */
public class DETextView extends AppCompatTextView {

    /**
     * Created from code it has no attributes to read, so no custom font or color is applied.
     */
    public DETextView(Context context) {
        super(context);
    }

    public DETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DEFontUtil.applyCustomFont(this, attrs);
    }

    public DETextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DEFontUtil.applyCustomFont(this, attrs);
    }
}
