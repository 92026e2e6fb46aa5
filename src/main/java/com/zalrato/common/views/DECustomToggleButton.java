/*
 * A Button that flips a checked flag on every click, switches its text color and background
 * between a checked and an unchecked pair read from styled attributes, and then forwards the
 * click. The overridden setOnClickListener wraps any listener it is given so the toggle always
 * happens first. The appearance is applied only on a click or a setChecked call, not at
 * construction.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zalrato.common.R;

public class DECustomToggleButton extends Button {
    private boolean isChecked = false;
    private int textColorChecked, textColorUnchecked;
    private Drawable drawableChecked, drawableUnchecked;

    public DECustomToggleButton(Context context) {
        super(context);
    }

    public DECustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        DEFontUtil.applyCustomFont(this, attrs);
        prepareStyles(context, attrs);
        // Passing null installs the toggling wrapper even when no outside listener is ever set.
        // The one-argument constructor skips this, so instances built in code do not toggle on
        // click until a listener is set, and they keep zero colors and null drawables.
        setOnClickListener(null);
    }

    public DECustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DEFontUtil.applyCustomFont(this, attrs);
        prepareStyles(context, attrs);
        setOnClickListener(null);
    }

    private void prepareStyles(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DECustomToggleButton);
            this.drawableChecked = a.getDrawable(R.styleable.DECustomToggleButton_checkedDrawable);
            this.drawableUnchecked = a.getDrawable(R.styleable.DECustomToggleButton_uncheckedDrawable);
            // Without the attributes, checked text defaults to R.color.black and unchecked text to
            // R.color.white. Missing drawables stay null, so refresh clears the background.
            this.textColorChecked = a.getColor(R.styleable.DECustomToggleButton_checkedTextColor, context.getResources().getColor(R.color.black));
            this.textColorUnchecked = a.getColor(R.styleable.DECustomToggleButton_uncheckedTextColor, context.getResources().getColor(R.color.white));
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refresh() {
        if (isChecked) {
            this.setTextColor(textColorChecked);
            this.setBackground(drawableChecked);
        } else {
            this.setTextColor(textColorUnchecked);
            this.setBackground(drawableUnchecked);
        }
    }

    /**
     * Every listener is wrapped, so replacing it keeps the toggle behavior. The flag flips and the
     * view refreshes before the outside listener runs, so isChecked() there already returns the
     * new state.
     */
    @Override
    public void setOnClickListener(final OnClickListener externalListener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DECustomToggleButton.this.isChecked = !isChecked;
                DECustomToggleButton.this.refresh();
                if (externalListener != null) {
                    externalListener.onClick(v);
                }
            }
        });
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Updates the appearance without invoking any click listener.
     */
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        refresh();
    }
}
