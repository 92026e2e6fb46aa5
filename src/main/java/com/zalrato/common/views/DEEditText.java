/*
 * Applies attributes the same way as DEButton, and adds one optional listener that onKeyPreIme
 * notifies.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that applies the fontName and fontColor attributes (see DEFontUtil) and reports when
 * the user closes the soft keyboard with BACK.
 */
public class DEEditText extends AppCompatEditText {

    public interface KeyboardHideListener {
        void onHideKeyboard();
    }

    private KeyboardHideListener keyboardHideListener;

    public DEEditText(Context context) {
        super(context);
    }

    public DEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        DEFontUtil.applyCustomFont(this, attrs);
    }

    public DEEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DEFontUtil.applyCustomFont(this, attrs);
    }

    public void setKeyboardHideListener(KeyboardHideListener keyboardHideListener) {
        this.keyboardHideListener = keyboardHideListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees keys before the input method does, so BACK reaches here while the
        // keyboard is up. Only ACTION_UP triggers, so one press calls the listener once instead of
        // on both down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyboardHideListener != null) {
            keyboardHideListener.onHideKeyboard();
        }
        // The event is still passed to the default handling; the listener is only notified.
        return super.onKeyPreIme(keyCode, event);
    }
}
