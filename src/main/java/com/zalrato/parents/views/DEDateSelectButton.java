/*
 * Button whose label is the short format of a held DEDate; a tap opens a DatePickerDialog on that
 * date, and the picked day replaces the date through setDate, which also refreshes the label.
 */
package com.zalrato.parents.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;

/**
 * Button showing a date; a tap opens a date picker and the chosen day becomes the button's date.
 */
public class DEDateSelectButton extends DEButton implements View.OnClickListener {

    /**
     * Starts as a new DEDate, so the label shows that date until setDate replaces it.
     */
    private DEDate date = new DEDate();

    public DEDateSelectButton(Context context) {
        super(context);
        doInitControls();
    }

    public DEDateSelectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInitControls();
    }

    public DEDateSelectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInitControls();
    }

    private void doInitControls() {
        setOnClickListener(this);
        setText(date.getDateFormatShort());
    }

    public DEDate getDate() {
        return date;
    }

    /**
     * Keeps the given object itself, and getDate returns that same object; the label changes only
     * here.
     */
    public void setDate(DEDate date) {
        this.date = date;
        setText(date.getDateFormatShort());
    }

    @Override
    public void onClick(View view) {
        // The picker opens on the held date's year, month and day, and the new date is built from
        // the picker rather than from the callback's arguments.
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                setDate(new DEDate(picker));
            }
        }, date.getYear(), date.getMonth(), date.getDay()).show();
    }
}
