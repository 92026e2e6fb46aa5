package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DECalendarConfirmation;
import com.zalrato.parents.models.DECalendarEvent;
import com.zalrato.parents.models.DECalendarEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class DECalendarAdapter extends BaseAdapter {
	public interface DEDateChangeListener {
		public void onCurrentDateChanged(DEDate newDate);
		public void onDisplayDateChanged(DEDate newDate);
	}
	
	public class CalendarDay {
		public int getDayType() {
			return dayType;
		}
		public void setDayType(int aValue) {
			dayType = aValue;
		}

		private int dayType = TYPE_HEADER_DEFAULT;
		public static final int TYPE_HEADER_DEFAULT = 0;
		public static final int TYPE_HEADER_WEEKEND = 1;
		public static final int TYPE_DAY_DEFAULT = 2;
		public static final int TYPE_DAY_WEEKEND = 3;
		public static final int TYPE_DAY_EMPTY = 4;
		
		public CalendarDay(int aDayType, String aValue) {
			dayType = aDayType;
			value = aValue;
		}
		
		public CalendarDay(String aValue) {
			dayType = TYPE_HEADER_DEFAULT;
			value = aValue;
			isWeekend = false;
		}

		public CalendarDay(String aValue, Boolean isWeekend) {
			dayType = isWeekend ? TYPE_HEADER_WEEKEND : TYPE_HEADER_DEFAULT;
			value = aValue;
			this.isWeekend = isWeekend;
		}

		public CalendarDay(String aValue, GregorianCalendar date) {
			value = aValue;
			isWeekend = (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) || (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
			if (isWeekend())
				dayType = TYPE_DAY_WEEKEND;
			else
				dayType = TYPE_DAY_DEFAULT;
		}
		
		private String value = "";
		private Boolean isWeekend = false;
		
		public final String getValue() {
			return value;
		}

		public final DEDate getDate() {
			if (dayType != TYPE_DAY_DEFAULT && dayType != TYPE_DAY_WEEKEND)
				return null;
			
			DEDate date = new DEDate(displayDate.toCalendar());
			
			date.setDay(Integer.valueOf(value));
			
			return date;
		}
		
		public final void setValue(String value) {
			this.value = value;
		}

		public final ArrayList<DECalendarEvent> getEvents() {
			DEDate date = getDate();
			if (date != null && eventList != null)
				return eventList.getEventsOnDate(date);
			
			return null;
		}

		public final Integer getNumEventsTotal() {
			ArrayList<DECalendarEvent> events = getEvents();
			if (events == null)
				return 0;
			
			return events.size();
		}

		public final Integer getNumEventsUnread() {
			Integer total = 0;
			ArrayList<DECalendarEvent> events = getEvents();
			if (events != null)
				for (DECalendarEvent item : events) {
					total += item.getUnreadNotification();
				}
			return total;
		}
		
		public Boolean isWeekend() {
			return isWeekend;
		}
	}
	

	private final int[] DAYS_OF_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30,31, 30, 31 }; // Standard number of days per month
	
	private static final int DAY_OFFSET = 1; 		            // Days which month may be offset from first 
	private final Context context;
	private final List<CalendarDay> list; 		            // Header and day cells of the calendar grid

	private DEDateChangeListener dateChangeListener = null;
	private DEDate displayDate = new DEDate();
	private DEDate currentDate = new DEDate();
	private DECalendarEvents eventList = null;
	
	public DECalendarAdapter(Context context) {
		super();
		this.context = context;
		this.list = new ArrayList<CalendarDay>();
		this.displayDate.setDay(1);
		
		buildMonthDaysList();
	}

	public void selectDayByPosition(int position) {
		if (position < 0 || position >= list.size())
			return;

		CalendarDay item = list.get(position);
		if (item.getDayType() == CalendarDay.TYPE_DAY_DEFAULT || item.getDayType() == CalendarDay.TYPE_DAY_WEEKEND) { 
			currentDate.setDay(Integer.valueOf(item.getValue()));	
			currentDate.setMonth(displayDate.getMonth());
			currentDate.setYear(displayDate.getYear());

			if (dateChangeListener != null)
				dateChangeListener.onCurrentDateChanged(currentDate);

			this.notifyDataSetChanged();
		}
	}
	


	
	public int getNumberOfDaysOfMonth(int month){
	    return DAYS_OF_MONTH[month];
	}
	
	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public CalendarDay getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	private void buildMonthDaysList(){
		int month = displayDate.getMonth();
		int monthMinusFebLeapYear = month+1;
		int year = displayDate.getYear();
		
		list.clear();
		
	    int daysInMonth = getNumberOfDaysOfMonth(month);
	    
	    GregorianCalendar cal = new GregorianCalendar(year, month, 1);
	    
	    int daysInPrevMonth = 0;
	    
	    if(month == 11){
	        daysInPrevMonth = getNumberOfDaysOfMonth(month - 1);
	    } else if ( month == 0 ){
	        daysInPrevMonth = getNumberOfDaysOfMonth(11);
	    } else {
	        daysInPrevMonth = getNumberOfDaysOfMonth(month - 1);
	    }
	    
	    int offset = cal.get(GregorianCalendar.DAY_OF_WEEK) - DAY_OFFSET;

        if (cal.isLeapYear(cal.get(Calendar.YEAR))) {
	    	if (monthMinusFebLeapYear == 2 )
	    		++daysInMonth;
	    	else if (monthMinusFebLeapYear == 3)
	    		++daysInPrevMonth;
	    }
	    
	    list.add(new CalendarDay(context.getString(R.string.sunday), true));
	    list.add(new CalendarDay(context.getString(R.string.monday)));
	    list.add(new CalendarDay(context.getString(R.string.tuesday)));
	    list.add(new CalendarDay(context.getString(R.string.wednesday)));
	    list.add(new CalendarDay(context.getString(R.string.thursday)));
	    list.add(new CalendarDay(context.getString(R.string.friday)));
	    list.add(new CalendarDay(context.getString(R.string.saturday), true));
	    
	    for(int i = 0; i < offset; i++){
	    	list.add(new CalendarDay(CalendarDay.TYPE_DAY_EMPTY, String.valueOf((daysInPrevMonth-offset) + i + 1 )));
	    }
	    
	    for(int i = 1; i <= daysInMonth; i++)
	    {
	    	CalendarDay day = new CalendarDay(String.valueOf(i), cal);
	    	list.add( day );
	    	cal.add(Calendar.DATE, DAY_OFFSET);
	    }

	    // The remainder is re-evaluated on every pass, which pads the last week to full length
	    for(int i = 0; i < list.size() % 7; i++){
	    	list.add(new CalendarDay(CalendarDay.TYPE_DAY_EMPTY, String.valueOf(i + 1)));
	    }
	}
	
	@Override 
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getDayType();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarDay day = list.get(position);
		Integer layoutId = 0;

		if (convertView != null && convertView.getTag() != null)
			layoutId = (Integer)convertView.getTag();
		
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (day.getDayType() == CalendarDay.TYPE_HEADER_DEFAULT || day.getDayType() == CalendarDay.TYPE_HEADER_WEEKEND) { 
			if (day.getDayType() == CalendarDay.TYPE_HEADER_DEFAULT) {
				if (!layoutId.equals(R.layout.row_calendar_header_deafult)) {
					convertView = vi.inflate(R.layout.row_calendar_header_deafult, parent, false);
					convertView.setTag(R.layout.row_calendar_header_deafult);
				}
			} else if (!layoutId.equals(R.layout.row_calendar_header_weekend)) {
				convertView = vi.inflate(R.layout.row_calendar_header_weekend, parent, false);
				convertView.setTag(R.layout.row_calendar_header_weekend);
			}

			TextView headerDay = (TextView) convertView.findViewById(R.id.textViewDay);
			headerDay.setText(day.getValue());
			return convertView;
		} else if (day.getDayType() == CalendarDay.TYPE_DAY_DEFAULT || day.getDayType() == CalendarDay.TYPE_DAY_WEEKEND) {
			if (Integer.valueOf(day.getValue()).intValue() == currentDate.getDay() && displayDate.getMonth() == currentDate.getMonth() && displayDate.getYear() == currentDate.getYear()) {
				if (!layoutId.equals(R.layout.row_calendar_day_selected)) {
					convertView = vi.inflate(R.layout.row_calendar_day_selected, parent, false);
					convertView.setTag(R.layout.row_calendar_day_selected);
				}
			} else if (day.isWeekend) {
				if (!layoutId.equals(R.layout.row_calendar_day_weekend)) {
					convertView = vi.inflate(R.layout.row_calendar_day_weekend, parent, false);
					convertView.setTag(R.layout.row_calendar_day_weekend);
				}
			} else {
				if (!layoutId.equals(R.layout.row_calendar_day_default)) {
					convertView = vi.inflate(R.layout.row_calendar_day_default, parent, false);
					convertView.setTag(R.layout.row_calendar_day_default);
				}
			}
		} else {
			if (!layoutId.equals(R.layout.row_calendar_day_empty)) {
				convertView = vi.inflate(R.layout.row_calendar_day_empty, parent, false);
				convertView.setTag(R.layout.row_calendar_day_empty);
			}
			return convertView;
		}
		
		TextView gridDay = (TextView) convertView.findViewById(R.id.textViewDay);
		gridDay.setText(day.getValue());


		View eventsUnread = convertView.findViewById(R.id.viewEventsUnread);
		View eventsTotal = convertView.findViewById(R.id.viewEvents);
		if (eventsUnread != null)
			eventsUnread.setVisibility(View.GONE);
		if (eventsTotal != null) 
			eventsTotal.setVisibility(View.GONE);
		
		
		Boolean isPastDay = Integer.valueOf(day.getDate().toString()).intValue() < Integer.valueOf(new DEDate().toString())
				.intValue(); 
			
		if (day.getNumEventsUnread() > 0 && !isPastDay && eventsUnread != null)
			eventsUnread.setVisibility(View.VISIBLE);
		else if (day.getNumEventsTotal() > 0 && eventsTotal != null)
			eventsTotal.setVisibility(View.VISIBLE);
		
		View viewToday = convertView.findViewById(R.id.viewToday);
		if (viewToday != null) {
			if (day.getDate().toString().equals(new DEDate().toString()))
				viewToday.setVisibility(View.VISIBLE);
			else
				viewToday.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	public DEDateChangeListener getDateChangeListener() {
		return dateChangeListener;
	}

	public void setDateChangeListener(DEDateChangeListener dateChangeListener) {
		this.dateChangeListener = dateChangeListener;
	}
	
	public DEDate getCurrentDate() {
		return currentDate;
	}
	
	public void setCurrentDate(DEDate value) {
		if (currentDate.toString().equals(value)) 
			return;

		currentDate = value;
		
		if (currentDate.getMonth() == displayDate.getMonth() && currentDate.getYear() == displayDate.getYear()) 
			this.notifyDataSetChanged();
		else { 
			Calendar calendar = currentDate.toCalendar();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			setDisplayDate(new DEDate(calendar));
		}
		
		if (dateChangeListener != null)
			dateChangeListener.onCurrentDateChanged(currentDate);
	}
	
	public DEDate getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(DEDate value) {
		if (displayDate.toString().equals(value)) 
			return;
		
		displayDate = value;
		
		buildMonthDaysList();
		
		this.notifyDataSetChanged();

		if (dateChangeListener != null)
			dateChangeListener.onDisplayDateChanged(displayDate);
	}

	
	public void nextMonth() {
		if(displayDate.getMonth() + 1 >= 12){
			displayDate.setMonth(0);
			displayDate.setYear(displayDate.getYear() + 1);
	     }else{
	    	 displayDate.setMonth(displayDate.getMonth() + 1);
	     }
		
		doUpdateCurrentDate();

		setDisplayDate(displayDate);
		if (dateChangeListener != null)
			dateChangeListener.onCurrentDateChanged(currentDate);
	}
	
	public void prevMonth() {
		int newMonth = displayDate.getMonth() - 1;
		
		if(newMonth >= 0){
			if (newMonth < 0 )
				newMonth = 0;
			
			displayDate.setMonth(newMonth);
	     }else{
	    	 displayDate.setMonth(11);
	    	 displayDate.setYear(displayDate.getYear() - 1);
	     }

		doUpdateCurrentDate();

		setDisplayDate(displayDate);

		if (dateChangeListener != null)
			dateChangeListener.onCurrentDateChanged(currentDate);
	}

	private void doUpdateCurrentDate() {
		DEDate today = new DEDate();
		if (displayDate.getMonth() == today.getMonth() && displayDate.getYear() == today.getYear())
			currentDate = today;
		else {
			currentDate = displayDate;
			currentDate.setDay(1);
		}
	}

	
	public DECalendarEvents getEventList() {
		return eventList;
	}


	public void setEventList(DECalendarEvents eventList) {
		this.eventList = eventList;
		this.notifyDataSetChanged();
	}

	public DECalendarEvent setCurrentEventRead(Long idStudent, Long idEvent, Boolean isConfirmed) throws Exception{
    	ArrayList<DECalendarEvent> eventList = this.eventList.getEventsOnDate(this.getCurrentDate()); 
    	DECalendarEvent event = null;
    	
    	if (eventList != null) {
    		eventFor: for (int i=0; i<eventList.size(); i++) {
    			event = eventList.get(i);
    			if (event.getIdEvent().equals(idEvent)) {
        			for (DECalendarConfirmation confirmation : event.getConfirmationList()) {
    					if (confirmation.getIdStudent().equals(idStudent)) {
        					confirmation.setIsNew(false);
        					confirmation.setIsConfirmed(isConfirmed);
        					break eventFor; //exit loops	
    					}
    				}
        			break;
    			}
			}
    	}
    	
    	this.notifyDataSetChanged();

    	return event;
	
	}
}
