/*
 * A list editor for times built on DEObjectListComponent: each row shows one DETime as formatted
 * text. Tapping a row, or adding an entry, opens a picker that edits that DETime in place and then
 * calls refreshViews to redraw. With enableTimeLimits set, the picker is a list dialog of
 * availableTimes; otherwise it is a 24-hour TimePickerDialog. Font and colour read from the XML
 * attributes are applied to each row's text.
 */
package com.zalrato.parents.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEFontUtil;
import com.zalrato.common.views.DEObjectListComponent;
import com.zalrato.parents.R;

import java.util.ArrayList;

public class DETimeListComponent extends DEObjectListComponent<DETime> {

  /**
   * When enableTimeLimits is true, availableTimes must be set before any picker opens.
   */
  public boolean enableTimeLimits = false;
  public ArrayList<DETime> availableTimes;

  private String fontName;
  private String fontColor;

  public DETimeListComponent(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    fontName = DEFontUtil.getFontAttribute(context, attrs);
    fontColor = DEFontUtil.getColorAttribute(context, attrs);
  }

  public DETimeListComponent(Context context, AttributeSet attrs) {
    super(context, attrs);
    fontName = DEFontUtil.getFontAttribute(context, attrs);
    fontColor = DEFontUtil.getColorAttribute(context, attrs);
  }

  /**
   * This constructor leaves fontName and fontColor null, and those nulls are passed as they are to
   * DEFontUtil.
   */
  public DETimeListComponent(Context context) {
    super(context);
  }

  //region DEObjectListComponent

  @Override
  protected DETime getNewInstance() {
    // The new entry is returned at once with 08:00, and the picker changes it later when the user
    // confirms; dismissing the picker leaves 08:00 in the list.
    DETime result = new DETime("08:00");
    showTimePicker(result);
    return result;
  }

  @Override
  protected View getView(DETime fObject, ViewGroup parent) {
    LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = mInflater.inflate(R.layout.row_medicine_time, parent);
    TextView textView = view.findViewById(R.id.medicineTime);
    DEFontUtil.applyFont(textView, fontName);
    DEFontUtil.applyColor(textView, fontColor);
    refreshView(fObject, view);
    return view;
  }

  @Override
  protected void refreshView(DETime fObject, View view) {
    final DETime fTime = fObject;
    TextView textView = view.findViewById(R.id.medicineTime);
    textView.setText(fTime.getStringFormat());
    DEFontUtil.applyFont(textView, fontName);
    DEFontUtil.applyColor(textView, fontColor);
    // The listener is bound again on every refresh, so a tap always edits the object this row
    // currently shows.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTimePicker(fTime);
      }
    });
  }

  //endregion DEObjectListComponent

  private void showTimePicker(final DETime tmpTime) {
    // isEnabled is inherited; when it is false, taps and new entries open no picker.
    if (isEnabled) {
      if (enableTimeLimits) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        CharSequence[] availableTimesNames = new CharSequence[availableTimes.size()];
        for (DETime time : availableTimes) {
          // Labels are placed in list order, so the tapped index which maps straight back to
          // availableTimes.get(which).
          availableTimesNames[availableTimes.indexOf(time)] = time.toString();
        }
        builder.setItems(availableTimesNames, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Hour and minute are copied into the existing object rather than replacing it, so the
            // list keeps the same reference.
            tmpTime.setHour(availableTimes.get(which).getHour());
            tmpTime.setMinute(availableTimes.get(which).getMinute());
            refreshViews();
          }
        });
        builder.setTitle(getResources().getString(R.string.choose_time));
        builder.show();
      } else {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            tmpTime.setHour(hourOfDay);
            tmpTime.setMinute(minute);
            refreshViews();
          }
        }, tmpTime.getHour(), tmpTime.getMinute(), true).show();
      }
    }
  }
}
