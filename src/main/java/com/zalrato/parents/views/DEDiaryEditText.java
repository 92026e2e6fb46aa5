/*
 * Ties the field's text to a DEDiaryActivity: the watcher, which every constructor adds, copies
 * the text into the activity's status value after each change, and setDiaryActivity loads that
 * value into the field.
 */
package com.zalrato.parents.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.zalrato.common.views.DEEditText;
import com.zalrato.parents.models.DEDiaryActivity;

/**
 * Edit field of a diary activity filled in by the responsible: shows the activity's status value
 * and writes every edit back to it, so DEDiary.getChangedActivities picks it up.
 */
public class DEDiaryEditText extends DEEditText {

    private DEDiaryActivity diaryActivity;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no activity bound, edits only change the text.
            if (diaryActivity != null) {
                diaryActivity.setStatusValue(s.toString());
            }
        }
    };

    public DEDiaryEditText(Context context) {
        super(context);
        addTextChangedListener(watcher);
    }

    public DEDiaryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(watcher);
    }

    public DEDiaryEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(watcher);
    }

    public void setDiaryActivity(DEDiaryActivity diaryActivity) {
        // Unbinding before setText keeps the watcher from writing the loaded text into either the
        // previous or the new activity; a null status value shows as an empty field.
        this.diaryActivity = null;
        String value = diaryActivity.getStatusValue();
        setText(value == null ? "" : value);
        this.diaryActivity = diaryActivity;
    }
}
