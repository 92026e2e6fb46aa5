package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DECalendarEvent2;
import com.zalrato.parents.models.DECalendarEventList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Adapter para gerenciar itens da grade dos dias de um mes de um calendario
 * 
 */
public class DECalendarAdapterNew extends BaseAdapter {

	/**
	 * Interface usada para escutar as movimentacoes de mes e de dia.
	 * 
	 */
	public static interface DEDateChangeListener {
		/**
		 * Eh chamado quando ha mudanca de dia corrente
		 * 
		 * @param currentDate
		 *            a nova data
		 */
		public void onCurrentDateChanged(DEDate currentDate);

		/**
		 * Eh chamado quando ha mudanca de mes
		 * 
		 * @param displayDate
		 *            a nova data.
		 */
		public void onDisplayDateChanged(DEDate displayDate);
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 gives how many
	 * cells come before day 1 in a grid that starts on Sunday (0 to 6). The same offset turns
	 * those leading cells into day numbers of the previous month.
	 */
	private static final int DAY_OFFSET = 1;

	/**
	 * Indexed by month from 0 (January) to 11 (December). February is stored as 28, and
	 * buildMonthDaysList adds the leap day. An index outside 0..11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int[] DAYS_OF_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Representa um dia do calendario.
	 * 
	 */
	public class CalendarDay {

		public static final int TYPE_HEADER = 0;
		public static final int TYPE_DAY = 1;
		public static final int TYPE_INVALID = 2;

		private String value;
		/**
		 * Defaults to 0, so the single-argument constructor makes a TYPE_HEADER cell.
		 */
		private int dayType = 0;

		public CalendarDay(String header) {
			this.value = header;
		}

		public CalendarDay(int dayType, String value) {
			this.dayType = dayType;
			this.value = value;
		}

		/**
		 * Retorna uma representacao em String do dia
		 * 
		 * @return Uma representacao em String do dia
		 */
		public final String getValue() {
			return this.value;
		}

		/**
		 * Resgata a data relacionada ao dia
		 * 
		 * @return Uma data valida, ou null se o item nao for um dia do mes
		 */
		public final DEDate getDate() {
			// Copies the displayed month and year and replaces only the day. Header and invalid
			// cells return null. For TYPE_DAY, the value must parse as an integer.
			DEDate date = null;
			if (dayType == TYPE_DAY) {
				date = new DEDate(displayDate.toCalendar());
				date.setDay(Integer.valueOf(value));
			}
			return date;
		}

		/**
		 * Muda o valor representativo do dia
		 * 
		 * @param value
		 *            a representacao em String do dia
		 */
		public final void setValue(String value) {
			this.value = value;
		}

		public final ArrayList<DECalendarEvent2> getEvents() {
			// Stays null when the cell has no date, no event list is set, or the list has nothing
			// for that date.
			ArrayList<DECalendarEvent2> events = null;
			final DEDate date = getDate();

			if ((null != date) && (null != eventList)
					&& (null != eventList.getEventsOnDate(date))) {
				events = eventList.getEventsOnDate(date);
			}
			return events;
		}
		
		public final ArrayList<DECalendarEvent2> getSchoolEvents() {
			return null;
		}

		/**
		 * Returns 0 instead of null, so getView can compare the result directly.
		 */
		public final Integer getNumEvents() {
			final ArrayList<DECalendarEvent2> events = this.getEvents();
			int evNum = (null != events) ? events.size() : 0;
			
			final ArrayList<DECalendarEvent2> schoolEvents = this.getSchoolEvents();
			if ((null != schoolEvents) && (schoolEvents != events)) {
				evNum += schoolEvents.size();
			}
			
			return evNum;
		}

		public int getDayType() {
			return dayType;
		}

		public void setDayType(int dayType) {
			this.dayType = dayType;
		}

	}

	private DEDateChangeListener dateChangeListener = null;

	private final Context context;
	private final List<CalendarDay> list;

	/**
	 * The constructor and setCurrentDate leave displayDate on day 1. nextMonth and prevMonth
	 * change only its month and year.
	 */
	private DEDate displayDate = new DEDate();
	private DEDate currentDate = new DEDate();

	private DECalendarEventList eventList = null;

	/**
	 * Instancia um adapter.
	 * 
	 * @param context
	 *            o contexto a ser utilizado
	 */
	public DECalendarAdapterNew(Context context) {
		this.context = context;
		this.list = new ArrayList<CalendarDay>();

		// Inicializa o mes sendo exibido como o mes corrente.
		displayDate.setDay(1);

		// Builds the grid right away, so the adapter has items before any month change.
		buildMonthDaysList();
	}

	/**
	 * Seta uma data de acordo com a posicao especificada.
	 * 
	 * @param position
	 *            a posicao do item
	 */
	public void selectDayByPosition(int position) {
		// Out-of-range positions and header or invalid cells are ignored. No listener call and no
		// redraw happen for them.
		if ((position >= 0) && (position < this.list.size())) {
			CalendarDay day = this.list.get(position);
			if (day.getDayType() == CalendarDay.TYPE_DAY) {
				// Changes currentDate in place. The listener receives the same object the adapter
				// keeps.
				this.currentDate.setDay(Integer.valueOf(day.getValue()));
				this.currentDate.setMonth(this.displayDate.getMonth());
				this.currentDate.setYear(this.displayDate.getYear());

				if (null != dateChangeListener) {
					dateChangeListener.onCurrentDateChanged(this.currentDate);
				}

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Retorna quantos dias um mes tem.
	 * 
	 * @param month
	 *            o mes
	 * @return o numero de dias
	 */
	public int getNumberOfDaysOfMonth(int month) {
		return DAYS_OF_MONTH[month];
	}

	@Override
	public CalendarDay getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Monta a lista de dias por mes
	 */
	private void buildMonthDaysList() {

		// Obtem o mes e o ano exibidos
		int month = displayDate.getMonth();
		// One-based copy of the month, so 2 is February and 3 is March.
		int helpMonth = (month + 1);
		int year = displayDate.getYear();

		list.clear();

		int numberOfDays = getNumberOfDaysOfMonth(month);
		int numberOfDaysLastMonth = 0;

		GregorianCalendar cal = new GregorianCalendar(year, month, 1);

		// Obtem o numero de dias do mes anterior

		if (month == 11) {
			numberOfDaysLastMonth = getNumberOfDaysOfMonth(month - 1);
		} else if (month == 0) {
			numberOfDaysLastMonth = getNumberOfDaysOfMonth(11);
		} else {
			numberOfDaysLastMonth = getNumberOfDaysOfMonth(month - 1);
		}

		// Obtem o dia da semana do primeiro dia do mes
		int firstDayOfTheWeek = cal.get(GregorianCalendar.DAY_OF_WEEK) - DECalendarAdapterNew.DAY_OFFSET;

		// Verifica se o ano eh bissexto, para validar se o mes eh fevereiro ou
		// marco, e adicionar os dias correpondentes
		if (cal.isLeapYear(cal.get(GregorianCalendar.YEAR))) {
			if (helpMonth == 2) {
				++numberOfDays;
			} else if (helpMonth == 3) {
				++numberOfDaysLastMonth;
			}
		}
		// Adiciona os cabecalhos
		list.add(new CalendarDay(context.getString(R.string.sunday)));
		list.add(new CalendarDay(context.getString(R.string.monday)));
		list.add(new CalendarDay(context.getString(R.string.tuesday)));
		list.add(new CalendarDay(context.getString(R.string.wednesday)));
		list.add(new CalendarDay(context.getString(R.string.thursday)));
		list.add(new CalendarDay(context.getString(R.string.friday)));
		list.add(new CalendarDay(context.getString(R.string.saturday)));

		// Seta os mes anterior
		for (int i = 0; i < firstDayOfTheWeek; i++) {
			// Example: March 2024 starts on a Friday, so there are 5 leading cells. February has
			// 29 days, which gives 29 - 5 + 1 + i, showing 25 to 29.
			list.add(new CalendarDay(CalendarDay.TYPE_INVALID, String.valueOf(
					(numberOfDaysLastMonth - firstDayOfTheWeek) + DECalendarAdapterNew.DAY_OFFSET + i)));
		}

		// Seta o mes corrente
		for (int i = 1; i <= numberOfDays; i++) {
			CalendarDay day = new CalendarDay(CalendarDay.TYPE_DAY, String.valueOf(i));
			list.add(day);
		}

		// Seta o proximo mes, completando a ultima semana
		for (int i = 0; i < (list.size() % 7); i++) {
			list.add(new CalendarDay(CalendarDay.TYPE_INVALID, String.valueOf(i + 1)));
		}
	}

	/**
	 * Obtem a cor de acordo com o contexto desejado
	 * 
	 * @param cor
	 *            a cor desejada
	 * @param context
	 *            o contexto
	 * @return a cor.
	 */
	private int getColor(int cor, Context context) {
		// Resources.getColor(int, Theme) needs API level 23 or higher.
		return context.getResources().getColor(cor, context.getTheme());
	}

	@Override
	public View getView(int position, View view, android.view.ViewGroup vg) {

		CalendarDay calDay = list.get(position);

		// Verifica se eh a primeira vez do item a ser renderizado ou nao
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (calDay.getDayType() == CalendarDay.TYPE_HEADER) {
				view = vi.inflate(R.layout.row_calendar_header, vg, false);
			} else {
				view = vi.inflate(R.layout.row_calendar_day, vg, false);
			}
		}

		// Both row layouts must contain textViewDay.
		TextView tv = ((TextView) view.findViewById(R.id.textViewDay));

		tv.setText(calDay.getValue());

		switch (calDay.getDayType()) {
			case CalendarDay.TYPE_DAY:
				final Context cont = tv.getContext();

				tv.setVisibility(View.VISIBLE);

				// Highlights a day only when the displayed month and year are the selected date's
				// own.
				if ((Integer.valueOf(calDay.getValue()) == currentDate.getDay())
						&& (displayDate.getMonth() == currentDate.getMonth())
						&& (displayDate.getYear() == currentDate.getYear())) {
					tv.setTextColor(this.getColor(R.color.system_font_light, cont));
					tv.setBackgroundResource(R.drawable.round_calendar_day_shape);
				} else {
					tv.setTextColor(this.getColor(R.color.system_font_dark, cont));
					// Clears the background left over on a recycled view that was highlighted
					// before.
					tv.setBackgroundResource(0);
				}
				break;
			case CalendarDay.TYPE_HEADER:
				tv.setVisibility(View.VISIBLE);
				break;
			case CalendarDay.TYPE_INVALID:
				view.setBackgroundResource(0);
				// INVISIBLE keeps the cell's space, so the seven columns stay aligned.
				tv.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}

		// Exibe o indicador de eventos somente nos dias que possuem eventos
		View v = view.findViewById(R.id.viewEvents);

		// findViewById returns null when the inflated layout has no viewEvents.
		if ((v != null)) {
			v.setVisibility(((calDay.getNumEvents() == 0) ? View.INVISIBLE : View.VISIBLE));
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		final CalendarDay day = this.getItem(position);

		// Returns 0 for headers and 1 for every other cell. Both values must stay below
		// getViewTypeCount.
		return ((null != day) && (day.getDayType() != CalendarDay.TYPE_HEADER)) ? 1 : 0;
	};

	/**
	 * Retorna o listener
	 * 
	 * @return o listener
	 */
	public DEDateChangeListener getDateChangeListener() {
		return dateChangeListener;
	}

	/**
	 * Seta um listener para ouvir as mudancas de datas
	 * 
	 * @param dateChangeListener
	 *            o listener
	 */
	public void setDateChangeListener(DEDateChangeListener dateChangeListener) {
		this.dateChangeListener = dateChangeListener;
	}

	/**
	 * Obtem a data corrente, a data selecionada.
	 * 
	 * @return a data corrente
	 */
	public DEDate getCurrentDate() {
		return currentDate;
	}

	/**
	 * Seta a data corrente, a data que ira ser selecionada.
	 * 
	 * @param currentDate
	 *            a data corrente
	 */
	public void setCurrentDate(DEDate currentDate) {
		// Keeps the caller's object. Later day selections change it in place.
		this.currentDate = currentDate;
		// A date in another month moves the grid to that month on day 1. setDisplayDate already
		// notifies, so only the else branch needs to.
		if ((currentDate.getMonth() != displayDate.getMonth())
				|| (currentDate.getYear() != displayDate.getYear())) {
			final Calendar cal = currentDate.toCalendar();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			setDisplayDate(new DEDate(cal));
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Obtem a data utilizada para exibicao.
	 * 
	 * @return a data exibida
	 */
	public DEDate getDisplayDate() {
		return displayDate;
	}

	/**
	 * Seta a data que ira ser exibida.
	 * 
	 * @param displayDate
	 *            a data que ira ser exibida.
	 */
	public void setDisplayDate(DEDate displayDate) {
		this.displayDate = displayDate;
		// The grid is rebuilt before the listener is told, so the listener sees the new items.
		buildMonthDaysList();
		notifyDataSetChanged();

		if (null != dateChangeListener) {
			dateChangeListener.onDisplayDateChanged(displayDate);
		}
	}

	/**
	 * Exibe o proximo mes.
	 */
	public void nextMonth() {
		// December moves to January of the next year.
		if (displayDate.getMonth() + 1 >= 12) {
			// ano seguinte
			displayDate.setMonth(0);
			displayDate.setYear(displayDate.getYear() + 1);
		} else {
			// proximo mes do ano
			displayDate.setMonth(displayDate.getMonth() + 1);
		}

		setDisplayDate(displayDate);
	}

	/**
	 * Exibe o mes anterior.
	 */
	public void prevMonth() {
		if (displayDate.getMonth() - 1 >= 0) {
			int m = displayDate.getMonth() - 1;
			displayDate.setMonth(m < 0 ? 0 : m);
		} else {
			displayDate.setMonth(11);
			displayDate.setYear(displayDate.getYear() - 1);
		}

		setDisplayDate(displayDate);
	}

	public DECalendarEventList getEventList() {
		return eventList;
	}

	public void setEventList(DECalendarEventList eventList) {
		this.eventList = eventList;
		notifyDataSetChanged();
	}

}
