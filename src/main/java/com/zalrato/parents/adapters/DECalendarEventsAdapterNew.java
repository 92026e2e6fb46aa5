/*
 * Binds a mixed calendar list from a DECalendarHolder to list rows, where each entry is a week
 * header, a day, a month header, a loading block or a no-results marker. getItemViewType and
 * getView both branch on the entry's class, so each row kind can be recycled by type. Day rows are
 * rebuilt on every bind: one view is inflated per event and, inside it, one confirmation row per
 * destination. Accept and decline clicks mark the destination as pending, start a confirmation
 * service call and redraw the whole list when it finishes. The holder must be set before the list
 * first asks for its count.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DECustomToggleButton;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DECalendarConfirmRead;
import com.zalrato.parents.controlers.DECalendarConfirmer;
import com.zalrato.parents.models.DECalendarDay;
import com.zalrato.parents.models.DECalendarDestination;
import com.zalrato.parents.models.DECalendarEvent2;
import com.zalrato.parents.models.DECalendarHolder;
import com.zalrato.parents.models.DECalendarMonth;
import com.zalrato.parents.models.DECalendarWeek;
import com.zalrato.parents.models.DELoadingBlock;
import com.zalrato.parents.models.DENoSearchResult;
import com.zalrato.parents.views.DEAttachmentDownloadAndView;
import com.zalrato.parents.views.DECalendarViewNew;

import java.util.Locale;

public class DECalendarEventsAdapterNew extends BaseAdapter {

	/**
	 * Source of the row entries; getCount, getItem and getView all read its calendar list, and
	 * setCalendarHolder does not notify the list, so callers must call notifyDataSetChanged after
	 * replacing it.
	 */
	private DECalendarHolder calendarHolder;

	/**
	 * Chooses which empty-state layout a DENoSearchResult entry gets in getView: SEARCH_RESULTS
	 * and FILTER each have their own row.
	 */
	private DECalendarViewNew.ViewType calendarViewType;

	/**
	 * @return the calendarHolder
	 */
	public DECalendarHolder getCalendarHolder() {
		return calendarHolder;
	}

	/**
	 * @param calendarHolder the calendarHolder to set
	 */
	public void setCalendarHolder(DECalendarHolder calendarHolder) {
		this.calendarHolder = calendarHolder;
	}

	@Override
	public int getCount() {
		// Every entry in the holder's list, headers and loading blocks included, is one row.
		return this.calendarHolder.getCalendarList().size();
	}

	@Override
	public Object getItem(int position) {
		return this.calendarHolder.getCalendarList().get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Upper bound for the type numbers from getItemViewType; the list keeps one recycle pool
		// per type.
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		// The numbers 0 to 4 follow the same class order as getView's layout choice, so a recycled
		// convertView handed to getView was inflated for the same class.
		if (obj instanceof DECalendarWeek)
			return 0;
		else if (obj instanceof DECalendarDay)
			return 1;
		else if (obj instanceof DECalendarMonth)
			return 2;
		else if (obj instanceof DELoadingBlock)
			return 3;
		else if (obj instanceof DENoSearchResult)
			return 4;
		else
			//Object obj not found - recheck if class semantics is correct
			return 55;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		// Locale of the current configuration, passed to the week, day and month formatters so
		// labels follow the device language.
		Locale loc = context.getResources().getConfiguration().locale;

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Object obj = getItem(position);

		View currentView = convertView;

		// A recycled view is reused as is, but DENoSearchResult rows are inflated anew on each
		// bind because their layout depends on calendarViewType, which can change between binds.
		if (currentView == null || obj instanceof DENoSearchResult) {
			// -1 marks that no layout matched the entry.
			int rowResource = -1;
			if (obj instanceof DECalendarWeek) {
				rowResource = R.layout.row_calendar_week; 
			} else if (obj instanceof DECalendarDay) {
				rowResource = R.layout.row_calendar_day_new; 
			} else if (obj instanceof DECalendarMonth) {
				rowResource = R.layout.row_calendar_month; 
			} else  if (obj instanceof DELoadingBlock) {
				rowResource = R.layout.row_loading_posts;
			} else if (obj instanceof DENoSearchResult) {
				if ( calendarViewType == DECalendarViewNew.ViewType.SEARCH_RESULTS) {
					rowResource = R.layout.row_calendar_no_search_results;
				} 
				else if ( calendarViewType == DECalendarViewNew.ViewType.FILTER) {
					rowResource = R.layout.row_calendar_no_pending_confirmations;
				}
			}
			if (rowResource != -1)
				currentView = li.inflate(rowResource, parent, false);
			else
				currentView = null;
		}

		// Only week, day and month rows carry data to bind; loading and no-result rows are
		// returned exactly as inflated.
		if (currentView != null) {
			if (obj instanceof DECalendarWeek) {				
				DECalendarWeek calendarWeek = (DECalendarWeek) obj;				
				final DETextView calendarWeekDates = (DETextView)currentView.findViewById(R.id.calendar_week);
				// The week entry formats its own date range for the locale.
				calendarWeekDates.setText(calendarWeek.getFormatedText(loc));
				return currentView;

			} else if (obj instanceof DECalendarDay) {
				// Day rows need the inflater because their event list is rebuilt on each bind.
				fillCalendarDay(context, loc, li, currentView, (DECalendarDay) obj);
				return currentView;
			} else if (obj instanceof DECalendarMonth) {
				fillCalendarMonth(loc, (DECalendarMonth) obj, currentView);
				return currentView;

			}
		}
		return currentView;
	}

	/**
	 * Fills a month header with its localized name and image; both branches set the no-data note,
	 * so a recycled month row does not keep the previous month's note state.
	 */
	private void fillCalendarMonth(Locale loc, DECalendarMonth obj, View mView) {
		final DECalendarMonth calendarMonth = obj;
		final DETextView calendarMonthName = (DETextView)mView.findViewById(R.id.calendar_month);
		calendarMonthName.setText(calendarMonth.getMonthName(loc));
		final ImageView calendarImage = (ImageView)mView.findViewById(R.id.calendar_month_image);
		calendarImage.setImageResource(calendarMonth.getMonthResourceId());
		final DETextView mNoDataMonthText = (DETextView) mView.findViewById(R.id.no_data_month_text);
		if (calendarMonth.hasNoDays()) {
			mNoDataMonthText.setVisibility(View.VISIBLE);
		}
		else {
			mNoDataMonthText.setVisibility(View.GONE);
		}		
	}

	/**
	 * Clears all children from the specified view.
	 * 
	 * @param view ViewGroup
	 */
	private void clearViewChildren(ViewGroup view) {
		// A null view is tolerated and left alone.
		if (view != null) {
			// Removing from the last index down keeps the remaining indices valid while the child
			// count shrinks.
			for (int iChild = (view.getChildCount() - 1); iChild >= 0; --iChild) {
				view.removeViewAt(iChild);
			}
		}
	}

	/**
	 * Calls the confirm event service
	 * @param destination the destination whose confirmation button was clicked
	 * @param confirmationView the confirmation row of that destination
	 * @param acceptOrDecline se o evento foi aceito (true) ou rejeitado (false)
	 */
	private void confirmEvent(DECalendarDestination destination, View confirmationView, boolean acceptOrDecline) {

		DECustomToggleButton confirmDecline;
		DECustomToggleButton confirmAccept;
		ProgressBar confirmProgress;

		confirmDecline = (DECustomToggleButton)confirmationView.findViewById(R.id.decline_button);
		confirmAccept = (DECustomToggleButton)confirmationView.findViewById(R.id.accept_button);
		confirmProgress = (ProgressBar)confirmationView.findViewById(R.id.confirm_progress);

		// The pending status is set before the service starts, so any redraw during the call shows
		// this destination's progress bar through the switch in fillEventConfirmation.
		if (acceptOrDecline) {
			destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.PENDING_CONFIRM);
		} 
		else {
			destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.PENDING_DECLINE);
		}
		// On finish the whole list is redrawn, rebuilding every confirmation row from the
		// destinations' current statuses; the start and cancel callbacks do nothing. The Activity
		// cast requires the row to have been inflated with an Activity context.
		new DECalendarConfirmer(new DEServiceCaller.ServiceCallback() { 

			@Override
			public void onServiceStart(DEServiceCaller task) {
			}

			@Override
			public void onServiceFinish(DEServiceCaller task) {
				notifyDataSetChanged();
			}

			@Override
			public void onServiceCancel(DEServiceCaller task) {
			}

		}, 
		(Activity) confirmationView.getContext(), destination).doExecute();

		// The clicked row switches to the progress bar at once instead of waiting for a redraw.
		confirmProgress.setVisibility(View.VISIBLE);
		confirmAccept.setVisibility(View.GONE);
		confirmDecline.setVisibility(View.GONE);

	}

	/**
	 * Appends one confirmation row per destination of the event to view. The only caller passes
	 * the confirm list of a freshly inflated event view, so it starts empty and rows are not added
	 * twice.
	 */
	private void fillEventConfirmation(LayoutInflater li, ViewGroup view, final DECalendarEvent2 event) {
		DECustomToggleButton confirmDecline;
		DECustomToggleButton confirmAccept;
		ProgressBar confirmProgress;

		for (final DECalendarDestination destination : event.getDestinations()) {
			final View confirmationView = li.inflate(R.layout.row_calendar_event_accept, view, false);			
			confirmationView.setTag(destination);			

			confirmProgress = (ProgressBar)confirmationView.findViewById(R.id.confirm_progress);
			destination.putInView((ImageView)confirmationView.findViewById(R.id.destination_avatar));

			final ImageView checkStatusOK = (ImageView) confirmationView.findViewById(R.id.confirm_status);

			// The status icon shows the done image for CONFIRMED and the not-done image for
			// DECLINED, and is hidden for NEW and the pending states.
			if (destination.getConfirmStatus() == DECalendarDestination.ConfirmStatus.CONFIRMED) {
				checkStatusOK.setVisibility(View.VISIBLE);
				checkStatusOK.setImageResource(R.drawable.ic_done);
			} 
			else {
				if (destination.getConfirmStatus() == DECalendarDestination.ConfirmStatus.DECLINED) {
					checkStatusOK.setVisibility(View.VISIBLE);
					checkStatusOK.setImageResource(R.drawable.ic_not_done);
				} 
				else {
					checkStatusOK.setVisibility(View.GONE);
				}
			}

			final DETextView destinationName = (DETextView)confirmationView.findViewById(R.id.destination_name);
			destinationName.setText(destination.getName());
			confirmDecline = (DECustomToggleButton)confirmationView.findViewById(R.id.decline_button);
			confirmAccept = (DECustomToggleButton)confirmationView.findViewById(R.id.accept_button);

			confirmAccept.setTag(destination);
			confirmDecline.setTag(destination);

			// Both listeners capture this destination and its row, so a click confirms or declines
			// exactly the person shown on that row.
			confirmAccept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmEvent(destination, confirmationView, true);
				}

			});

			confirmDecline.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmEvent(destination, confirmationView, false);
				}

			});

			//Opens or closes entire confirmation frame
			final LinearLayout confirmFrame = (LinearLayout)confirmationView.findViewById(R.id.confirm_frame);
			// The event-level flag shows or hides the confirm frame on every destination row of
			// the event.
			if (event.isConfirmationOpened()) {
				confirmFrame.setVisibility(View.VISIBLE);
			} 
			else {
				confirmFrame.setVisibility(View.GONE);
			}

			//Opens or closes particular destination
			if (destination.isConfirmationOpened()) {

				// NEW leaves both buttons unchecked, CONFIRMED and DECLINED check the matching
				// one, and the two pending states hide both behind the progress bar until the
				// service finishes. When the destination's own flag is off, buttons and progress
				// keep the visibility set by the layout.
				switch (destination.getConfirmStatus()) {
				case NEW:
					confirmAccept.setChecked(false);
					confirmDecline.setChecked(false);
					confirmAccept.setVisibility(View.VISIBLE);
					confirmDecline.setVisibility(View.VISIBLE);
					confirmProgress.setVisibility(View.GONE);
					break;
				case PENDING_CONFIRM:
				case PENDING_DECLINE:
					confirmAccept.setVisibility(View.GONE);
					confirmDecline.setVisibility(View.GONE);
					confirmProgress.setVisibility(View.VISIBLE);
					break;
				case CONFIRMED:
					confirmAccept.setChecked(true);
					confirmDecline.setChecked(false);
					confirmAccept.setVisibility(View.VISIBLE);
					confirmDecline.setVisibility(View.VISIBLE);
					confirmProgress.setVisibility(View.GONE);
					break;
				case DECLINED:
					confirmAccept.setChecked(false);
					confirmDecline.setChecked(true);
					confirmAccept.setVisibility(View.VISIBLE);
					confirmDecline.setVisibility(View.VISIBLE);
					confirmProgress.setVisibility(View.GONE);
					break;
				default:
					break;
				}			
			} 
			//destination.isConfirmationOpened()
			view.addView(confirmationView);
		}
	}

	/**
	 * Used to fill a calendar day with its events.
	 */
	private void fillCalendarDay(final Context context, Locale loc, LayoutInflater li, View view, final DECalendarDay obj) {
		View eventView;

		// The date column shows the short month, the day number and the short weekday for the
		// locale.
		final DETextView dayMonth = (DETextView) view.findViewById(R.id.day_month);
		final DETextView dayNumber = (DETextView) view.findViewById(R.id.day_number);
		final DETextView dayText = (DETextView) view.findViewById(R.id.day_text);

		dayMonth.setText(obj.getShortMonth(loc));
		dayNumber.setText(obj.getDayNum(loc));
		dayText.setText(obj.getShortDay(loc));

		final LinearLayout frame = (LinearLayout) view.findViewById(R.id.day_events);
		// A recycled day row still holds the previous day's event views, so they are removed
		// before this day's events are added.
		clearViewChildren(frame);

		for (final DECalendarEvent2 event: obj.getEvents()) {
			// Event views are never recycled; each one is inflated fresh, so everything set below
			// starts from the layout defaults.
			eventView = li.inflate(R.layout.row_calendar_event_new, frame, false);
			eventView.setTag(event);

			RelativeLayout googleMeetButton = (RelativeLayout) eventView.findViewById(R.id.google_meet_button);
			googleMeetButton.setTag(event);
			// The conference button shows only when the Google Calendar status is exactly the
			// string READY and the conference link is not empty; for example, status READY with an
			// empty link keeps it hidden.
			googleMeetButton.setVisibility( (event.getGoogleCalendarStatus().equals("READY")
							&& !event.getConferenceLink().isEmpty()
							? View.VISIBLE : View.GONE ) );

			googleMeetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The event is read back from the tag set above rather than captured from the
					// loop.
					DECalendarEvent2 INTERNAL_EVENT = (DECalendarEvent2) view.getTag();

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(INTERNAL_EVENT.getConferenceLink()));
					((Activity)context).startActivity(intent);

				}
			});

			// The flag marks events that are new or still await this user's answer.
			eventView.findViewById(R.id.new_event_flag).setVisibility(event.isNew() || event.userShouldAnswer() ? View.VISIBLE : View.GONE);

			// A read confirmation is started each time the row is bound while the event still
			// reports itself as new.
			if (event.isNew()) {
				new DECalendarConfirmRead((Activity)context, event).doExecute();
			}

			final ImageView eventTypeIcon = (ImageView) eventView.findViewById(R.id.event_type_icon);
			event.iconToView(eventTypeIcon);
			final View eventTypeColor = eventView.findViewById(R.id.event_type_color);
			event.colorToView(eventTypeColor);

			final DETextView eventName = (DETextView) eventView.findViewById(R.id.event_name);
			eventName.setText(event.getName());

			final DETextView eventAnswerTill = (DETextView) eventView.findViewById(R.id.event_answer_till);
			// The deadline shows only when the event needs a confirmation and confirmation is
			// open, formatted as the localized label, a colon, a space and the localized due date.
			if (event.isConfirmationRequired() && event.isConfirmationOpened()) {
				eventAnswerTill.setVisibility(View.VISIBLE);
				eventAnswerTill.setText(String.format("%s: %s", 
						context.getResources().getString(R.string.answerTill), event.getConfirmDueDate().getDateFormatLocale(context)));
			} 
			else {
				eventAnswerTill.setVisibility(View.GONE);
			}

			final ImageView calendarAttachment = (ImageView) eventView.findViewById(R.id.calendar_attachment);
			final ProgressBar attachmentProgress = (ProgressBar) eventView.findViewById(R.id.attachment_progress);
			// Events without an attachment hide the icon; the click handler reads the event from
			// the icon's tag.
			calendarAttachment.setVisibility(event.hasAttachment() ? View.VISIBLE : View.GONE);
			event.putInImageView(calendarAttachment);
			calendarAttachment.setTag(event);
			calendarAttachment.setOnClickListener(new View.OnClickListener() {					

				@Override
				public void onClick(View v) {
					// This local event shadows the loop variable and comes from the clicked view's
					// tag.
					final DECalendarEvent2 event = (DECalendarEvent2) v.getTag();
					//download and show the attachment
					final DEAttachmentDownloadAndView task = new DEAttachmentDownloadAndView((Activity)context,
							                                                   event.getMimeType(), 
							                                                   event.getMediaURL(), 
							                                                   event.getIdMedia(), 
							                                                   "EventImage");
					// While downloading, the icon gives way to the progress bar, and both are
					// swapped back when the download finishes.
					task.setListener(new DEAttachmentDownloadAndView.Listener () {

						@Override
						public void onStartDownload() {
							calendarAttachment.setVisibility(View.GONE);
							attachmentProgress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onFinishDownload() {
							calendarAttachment.setVisibility(View.VISIBLE);
							attachmentProgress.setVisibility(View.GONE);							
						}

					});
					task.doExecute();
				}
			});

			final DETextView eventDescription = (DETextView) eventView.findViewById(R.id.event_description);
			String description = event.getDescription();
			// Besides null and empty values, the literal text null is treated as a missing
			// description and hides the field.
			if (description != null && 
					!description.isEmpty() && 
					!description.equals("null") ) {

				eventDescription.setVisibility(View.VISIBLE);
				eventDescription.setText(description);

			} 
			else {
				eventDescription.setVisibility(View.GONE);
			}

			final DETextView eventLocation = (DETextView) eventView.findViewById(R.id.event_location);
			String location = event.getLocation();
			// Location follows the same rule as the description, including the literal text null.
			if (location != null && !location.isEmpty() && !location.equals("null")) {
				eventLocation.setVisibility(View.VISIBLE);
				eventLocation.setText(location);
			} 
			else {
				eventLocation.setVisibility(View.GONE);
			}

			final DETextView eventHour = (DETextView) eventView.findViewById(R.id.event_hour);
			// All-day events show no time range; other events show the from label, start time,
			// till label and finish time separated by single spaces.
			if (event.isAllDay()) {
				eventHour.setVisibility(View.GONE);
			} else {
				eventHour.setVisibility(View.VISIBLE);
				eventHour.setText(String.format("%s %s %s %s", 
						context.getString(R.string.time_from), event.getStartTime().toString(), 
						context.getString(R.string.time_till), event.getFinishTime().toString()));
			}
			final LinearLayout mInnerLayoutConfirm = (LinearLayout) eventView.findViewById(R.id.confirm_list);
			// The confirm list belongs to the event view inflated above, so it is empty when
			// confirmation rows are added.
			fillEventConfirmation(li, mInnerLayoutConfirm, event);

			frame.addView(eventView);
		}
	}

	//End method fillCalendarDay

	/**
	 * @param calendarViewType the calendarViewType to set
	 */
	public void setCalendarViewType(DECalendarViewNew.ViewType calendarViewType) {
		// Takes effect on the next bind, since DENoSearchResult rows, the only ones that read it,
		// are re-inflated each time.
		this.calendarViewType = calendarViewType;
	}

	/**
	 * @return the calendarViewType
	 */
	public DECalendarViewNew.ViewType getCalendarViewType() {
		return calendarViewType;
	}

}
