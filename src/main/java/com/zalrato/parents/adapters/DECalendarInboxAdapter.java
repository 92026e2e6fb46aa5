/*
 * Shows one row per event confirmation, with the event's date, start and finish times, name, the
 * confirming person's name and a pair of accept and decline toggles. The adapter starts with an
 * empty list that callers fill through ArrayAdapter's methods. Toggle clicks are resolved to the
 * row's item through a position tag and handed to the listener, and events dated before today get
 * disabled toggles.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEventConfirmation;

import java.util.ArrayList;

public class DECalendarInboxAdapter extends ArrayAdapter<DECalendarEventConfirmation> implements View.OnClickListener {

	public interface DECalendarInboxAdapterListener {
		public void onAcceptEvent(DECalendarEventConfirmation calendarEventConfirmation);
		public void onDeclineEvent(DECalendarEventConfirmation calendarEventConfirmation);
	}

	/**
	 * May be null, in which case toggle clicks reach no listener.
	 */
	private DECalendarInboxAdapterListener callback;

	public DECalendarInboxAdapter(DECalendarInboxAdapterListener callback, Context context) {
		// Starts with an empty list that items are added to later.
		super(context,  R.layout.row_calendar_event, new ArrayList<DECalendarEventConfirmation>());
		this.callback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// check for reusable View
		View rowView = convertView;

		// inflate view if necessary
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_calendar_event, parent, false);
		}             

		DECalendarEventConfirmation calendarEventConfirmation = getItem(position);
		DECalendarEvent calendarEvent = calendarEventConfirmation.getEvent();
		
		//View begin
		TextView textViewEventDay = (TextView) rowView.findViewById(R.id.textViewEventDay); 
		textViewEventDay.setText(calendarEvent.getDate().getDateFormatShort());

		TextView textViewEventTimeStart = (TextView) rowView.findViewById(R.id.textViewEventTimeStart); 
		textViewEventTimeStart.setText(calendarEvent.getStartTime().getStringFormat());

		TextView textViewEventTimeFinish = (TextView) rowView.findViewById(R.id.textViewEventTimeFinish); 
		textViewEventTimeFinish.setText(calendarEvent.getFinishTime().getStringFormat());

		TextView textViewEventName = (TextView) rowView.findViewById(R.id.textViewEventName); 
		textViewEventName.setText(calendarEvent.getName());

		TextView textViewStudentName = (TextView) rowView.findViewById(R.id.textViewStudentName); 
		textViewStudentName.setText(calendarEventConfirmation.getConfirmation().getName());
		
		ToggleButton toggleButtonAccept = (ToggleButton) rowView.findViewById(R.id.toggleButtonAccept);
		// A NEW confirmation leaves both toggles unchecked; otherwise exactly one is checked,
		// accept when confirmed and decline when not.
		toggleButtonAccept.setChecked(!getItem(position).getConfirmation().isNew() ? 
				                      getItem(position).getConfirmation().isConfirmed() : false);
		toggleButtonAccept.setOnClickListener(this);
		// The position tag lets the shared onClick find this row's item; it is reset on every
		// bind, so a recycled row points at its new item.
		toggleButtonAccept.setTag(position);

		ToggleButton toggleButtonDecline = (ToggleButton) rowView.findViewById(R.id.toggleButtonDecline);
		toggleButtonDecline.setChecked(!getItem(position).getConfirmation().isNew() ?
                                       !getItem(position).getConfirmation().isConfirmed() : false);
		toggleButtonDecline.setOnClickListener(this);
		toggleButtonDecline.setTag(position);
		
		DEDate today = new DEDate();
		// Dates are compared as integers parsed from DEDate.toString, which works only if that
		// text is all digits whose numeric order matches date order; any other text makes
		// Integer.valueOf throw NumberFormatException.
		Integer todayInt = Integer.valueOf(today.toString());
		Integer eventDate = Integer.valueOf(getItem(position).getEvent().getDate().toString());
		
		// Events strictly before today get disabled toggles, while today's and later events stay
		// answerable; both branches set the state, so a recycled row does not keep the previous
		// item's setting.
		if (eventDate < todayInt) {
			toggleButtonAccept.setEnabled(false);
			toggleButtonDecline.setEnabled(false);
		}
		else {
			toggleButtonAccept.setEnabled(true);
			toggleButtonDecline.setEnabled(true);
		}
		//View end

		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ToggleButton) {
			ToggleButton toggleButton = (ToggleButton) v;
			// ToggleButton flips its checked state before calling the listener, so unchecked here
			// means the user tapped the option already chosen; it is checked again and the click
			// is ignored, so a choice cannot be cleared by tapping it twice.
			if (!toggleButton.isChecked()) {
				toggleButton.setChecked(true);
				return;
			}
			// Any toggle other than the accept button is treated as decline.
			if (v.getId() == R.id.toggleButtonAccept) {
				if (callback != null) {
					callback.onAcceptEvent(getItem((Integer)v.getTag()));
					return;
				}
			} else {
				if (callback != null) {
					callback.onDeclineEvent(getItem((Integer)v.getTag()));
				}
			}
		}
	}

}
